/*
 * Gives static access to one lazily created PreferencesHelper bound to the
 * "YxdSDKSharedPreferences" file. Each accessor first asks getHelper for it. If none exists yet
 * and the context is null, setters return false and getters return the caller's default instead of
 * throwing. Once built, the helper is reused for all later calls whatever context is passed, so
 * the first non-null context decides which Context backs the file. setGAID and getGAID store and
 * read a single string under key "AID".
 */
package com.mivivan.sdk.utils.prefs;

import android.content.Context;
import android.text.TextUtils;

public class SpUtil {
    private static PreferencesHelper helper;

    public static void setGAID(Context application, String password) {
        SpUtil.setString(application, "AID", password);
    }

    public static String getGAID(Context context) {
        // Passing null as the default means a missing or empty stored value both come back as
        // null.
        String string = SpUtil.getString(context, "AID", null);
        return string;
    }

    public static boolean setBoolean(Context context, String key, Boolean value) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return false;
        }
        // The Boolean is unboxed here, so a null value throws NullPointerException.
        return helper.setBoolean(key, value);
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        if (SpUtil.getHelper(context) == null) {
            return defaultValue;
        }
        return SpUtil.getHelper(context).getBoolean(key, defaultValue);
    }

    public static boolean setInt(Context context, String key, int value) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return false;
        }
        return helper.setInt(key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return defaultValue;
        }
        return helper.getInt(key, defaultValue);
    }

    public static boolean setLong(Context context, String key, long value) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return false;
        }
        return helper.setLong(key, value);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return defaultValue;
        }
        return helper.getLong(key, defaultValue);
    }

    public static boolean remove(Context context, String key) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return false;
        }
        return helper.removeKey(key);
    }

    public static boolean setString(Context context, String key, String value) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return false;
        }
        return helper.setString(key, value);
    }

    public static String getString(Context context, String key, String defaultValue) {
        PreferencesHelper helper = SpUtil.getHelper(context);
        if (helper == null) {
            return defaultValue;
        }
        String tmp = helper.getString(key, defaultValue);
        // TextUtils.isEmpty treats null and "" alike, so an empty stored value also yields the
        // default. For example, a stored "" with default "x" returns "x", while a stored "a"
        // returns "a".
        return TextUtils.isEmpty(tmp) ? defaultValue : tmp;
    }

    /**
     * The context is only consulted until the first helper exists. For example, getHelper(null)
     * returns null before any non-null call, but returns the cached helper after one.
     */
    private static PreferencesHelper getHelper(Context context) {
        if (helper == null) {
            if (context == null) {
                return null;
            }
            // The file name is fixed, so every SpUtil call reads and writes the same preferences
            // file.
            helper = new PreferencesHelper(context, "YxdSDKSharedPreferences");
        }
        return helper;
    }
}
