/*
 * Normalizes email input by trimming, NFKC and lower-casing, validates it, and keeps the last
 * valid login email per storage scope in Prefs. Reading and saving both pass through the same
 * normalize and isValid steps.
 */
package com.mivivan.sdk.session;

import com.mivivan.sdk.core.Prefs;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 邮箱规则 —— 邮箱的归一化、格式校验与上次登录邮箱的回填存储。
 */
public final class EmailRules {

  /** {@code EMAIL_MAX_LENGTH}：邮箱输入允许的最长长度。 */
  public static final int EMAIL_MAX_LENGTH = 254;

  private static final String LAST_EMAIL_PREFIX = "gwpass.lastLoginEmail";

  private static final Pattern EMAIL =
      Pattern.compile("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$");

  private EmailRules() {}

  /** 去首尾、NFKC、小写。 */
  public static String normalize(String email) {
    String s = email == null ? "" : email.trim();
    try {
      s = Normalizer.normalize(s, Normalizer.Form.NFKC);
    } catch (Exception ignored) {
      // NFKC 失败时直接用原串，不中断
    }
    // Locale.ROOT keeps lower-casing independent of the device language.
    return s.toLowerCase(Locale.ROOT);
  }

  /** 校验：归一化后最短 5 位（如 a@b.c）、长度 ≤ {@link #EMAIL_MAX_LENGTH}、格式。 */
  public static boolean isValid(String email) {
    String n = normalize(email);
    if (n.length() < 5 || n.length() > EMAIL_MAX_LENGTH) {
      return false;
    }
    return EMAIL.matcher(n).matches();
  }

  private static String lastEmailKey() {
    return LAST_EMAIL_PREFIX + "." + DeviceAccounts.storageScope();
  }

  /** 输入框回填上一次成功邮箱登录的账号。 */
  public static String readLastLoginEmail() {
    // A stored value that no longer validates reads back as "" instead of being offered.
    String email = normalize(Prefs.get(lastEmailKey(), ""));
    return isValid(email) ? email : "";
  }

  /**
   * 邮箱登录成功后刷新回填值；格式无效时不破坏现有值并返回 false。
   */
  public static boolean saveLastLoginEmail(String email) {
    String normalized = normalize(email);
    if (!isValid(normalized)) {
      return false;
    }
    Prefs.put(lastEmailKey(), normalized);
    return true;
  }
}
