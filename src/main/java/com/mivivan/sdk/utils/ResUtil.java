package com.mivivan.sdk.utils;

import android.content.Context;

/**
 * Resource look-ups by name in the app's own package. A missing resource gives 0 (ids) or ""
 * (text).
 */
public final class ResUtil {
    private ResUtil() { }

    private static int id(Context c, String name, String type) {
        return c == null ? 0 : c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    public static String stringValue(Context c, String name) {
        int id = id(c, name, "string");
        return id == 0 ? "" : c.getString(id);
    }

    public static int drawable(Context c, String name) {
        return id(c, name, "drawable");
    }

    public static int mipmap(Context c, String name) {
        return id(c, name, "mipmap");
    }
}
