/*
 * Decides from a User's guest flag or identities whether it is a guest, and builds a fallback
 * display name; isCurrentGuest() applies the same check to SessionManager's current user.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.core.User;

import org.json.JSONArray;
import org.json.JSONObject;

/** 从 {@link User} 判定游客身份与显示名的静态工具。 */
public final class GuestAccount {

  private GuestAccount() {}

  /**
   * 通过 {@code guest_flag} 或 {@code identities[].provider} 判定 {@code user} 是否为游客。
   * {@code guest_flag == 1} 即游客。无显式标志时，只有当*每个*身份 provider 都是游客
   * 时，才回退为游客（空数组不算），以免把已绑定身份的账号误判为游客。
   */
  public static boolean isGuest(User user) {
    if (user == null || user.isEmpty()) {
      return false;
    }
    // An explicit flag wins over identities: any value other than 1, including 0, means not a
    // guest.
    Integer flag = user.isGuestFlag();
    if (flag != null) {
      return flag == 1;
    }
    JSONArray identities = user.identities();
    if (identities.length() == 0) {
      return false;
    }
    for (int i = 0; i < identities.length(); i++) {
      JSONObject identity = identities.optJSONObject(i);
      // A null item counts as a non-guest provider and so makes the result false; "visitor" is
      // accepted alongside "guest".
      String provider = identity == null ? "" : identity.optString("provider", "").toLowerCase();
      if (!"guest".equals(provider) && !"visitor".equals(provider)) {
        return false;
      }
    }
    return true;
  }

  /** 判定当前登录用户是否为游客。 */
  public static boolean isCurrentGuest() {
    return isGuest(SessionManager.get().user());
  }

  /**
   * 游客显示名：{@code nick_name} → {@code account} → {@code Guest_XXXX}（取 uid
   * 的最后 4 位、大写）。
   */
  public static String displayName(User user) {
    if (user == null) {
      return "Guest";
    }
    String nick = user.nickName().trim();
    if (!TextUtils.isEmpty(nick)) {
      return nick;
    }
    String account = user.account().trim();
    if (!TextUtils.isEmpty(account)) {
      return account;
    }
    String userId = user.userId();
    // Example: userId "abc12def" gives "Guest_2DEF"; ids of four characters or fewer are used
    // whole, so an empty id gives "Guest_".
    String suffix = userId.length() > 4 ? userId.substring(userId.length() - 4) : userId;
    return "Guest_" + suffix.toUpperCase();
  }
}
