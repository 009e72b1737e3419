package com.mivivan.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.utils.prefs.SpUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers: request signing, body encryption, call guards, device and package facts. None
 * of them throws; a failure is logged and answered with an empty value.
 */
public final class SdkUtil {
    private static final String CLASS_NAME = "SdkUtil";
    /** A second call within this window is a double call. */
    private static final long DOUBLE_CALL_MS = 1000;

    private static long lastCallAt;
    private static long lastDeleteCallAt;

    private SdkUtil() { }

    /**
     * Lower-case hex MD5 of "k1=v1&k2=v2&...&key=<key>" over the params in key order; an existing
     * "sign" entry is not part of the input.
     */
    public static String generateMd5(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(e.getKey())) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "md5 failed: " + e);
            return "";
        }
    }

    /** AES of plain, as Base64 text. "" on failure. */
    public static String encrypt(String key, String plain) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "encrypt failed: " + e);
            return "";
        }
    }

    /** Inverse of encrypt. "" on failure, e.g. a wrong key. */
    public static String decrypt(String key, String cipherText) {
        try {
            byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
            return new String(out, StandardCharsets.UTF_8);
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "decrypt failed: " + e);
            return "";
        }
    }

    /** AES/ECB/PKCS5Padding; the key's UTF-8 bytes are padded with zeros or cut to 16. */
    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] raw = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(raw, "AES"));
        return c;
    }

    /**
     * Login / recharge guard: true when the previous accepted call was less than 1 s ago. Uses
     * the monotonic clock (a wall-clock change must not block calls); 0 means no earlier call,
     * since that clock may start near 0.
     */
    public static synchronized boolean isDoubleCall() {
        long now = SystemClock.elapsedRealtime();
        if (lastCallAt != 0 && now - lastCallAt < DOUBLE_CALL_MS) {
            return true;
        }
        lastCallAt = now;
        return false;
    }

    /** The same guard for deleteAccount, with its own timestamp. */
    public static synchronized boolean isDoubleDeleteCall() {
        long now = SystemClock.elapsedRealtime();
        if (lastDeleteCallAt != 0 && now - lastDeleteCallAt < DOUBLE_CALL_MS) {
            return true;
        }
        lastDeleteCallAt = now;
        return false;
    }

    /** Whether both times fall on the same calendar day in the device time zone. */
    public static boolean isSameDay(long millisA, long millisB) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(millisA);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(millisB);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The application's meta-data value for key, or null. */
    public static Object readMetaDataFromApplication(Context c, String key) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.get(key);
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "read meta-data " + key + " failed: " + e);
            return null;
        }
    }

    /** ANDROID_ID, or "" when there is none. */
    public static String getDeviceID(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A random UUID made on first use and kept in the SDK preferences. */
    public static synchronized String getUuid(Context c) {
        String uuid = SpUtil.getString(c, "yxd_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SpUtil.setString(c, "yxd_uuid", uuid);
        }
        return uuid;
    }

    /** The installed versionName; "0" when unknown, so AppUpdate can still compare it. */
    public static String getAppLocalVersion(Context c) {
        try {
            String name = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            return TextUtils.isEmpty(name) ? "0" : name;
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "versionName unavailable: " + e);
            return "0";
        }
    }

    public static boolean isIntentAvailable(Context c, Intent i) {
        return !c.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Gives the application context the activity's locale, so text the SDK resolves through the
     * application context (I18n, toasts) is in the language the game shows.
     */
    @SuppressWarnings("deprecation")
    public static void initLocalLanguage(Activity a) {
        if (a == null) {
            return;
        }
        Resources res = a.getApplicationContext().getResources();
        Configuration conf = new Configuration(res.getConfiguration());
        conf.setLocale(a.getResources().getConfiguration().locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
        YxdLog.LogInfo(CLASS_NAME, "language: " + conf.locale);
    }

    public static void showNetErr(Context c) {
        SdkToast.show(ResUtil.stringValue(c, "yxd_net_error"));
    }

    public static void showToast(String msg) {
        SdkToast.show(msg);
    }
}
