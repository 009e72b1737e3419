package com.mivivan.sdk.i18n;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.utils.YxdLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves SDK user-facing text from string resources. Keys are sanitized and
 * prefixed (yl_ for login, yp_ for pay); a missing resource falls back to the
 * given default. {key} placeholders are filled from alternating key/value args.
 */
public final class I18n {
    private I18n() {}

    private static final String LOGIN_PREFIX = "yl_";
    private static final String PAY_PREFIX = "yp_";

    // Resource-id cache (one getIdentifier per key).
    private static final Map<String, Integer> CACHE = new HashMap<>();

    /** Application context of the running SDK. */
    private static Context ctx() {
        return Sdk.get().context();
    }

    /**
     * This returns 0 when the resource is absent or getIdentifier throws.
     */
    private static int id(Context c, String key) {
        Integer cached = CACHE.get(key);
        if (cached != null) return cached;
        int resId = 0;
        try {
            resId = c.getResources().getIdentifier(key, "string", c.getPackageName());
        } catch (Exception ignored) {}
        CACHE.put(key, resId);
        return resId;
    }

    /**
     * t and pay pass the unprefixed key as the fallback, so missing text shows the raw key.
     */
    private static String raw(Context c, String key, String fallback) {
        if (c == null) return fallback;
        int resId = id(c, key);
        if (resId == 0) {
            // Log missing keys and use the fallback.
            YxdLog.LogInfo("I18n", "missing string " + key);
            return fallback;
        }
        try {
            return c.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            return fallback;
        }
    }

    /** Localized login string, {key} fill. */
    public static String t(String key, Object... args) {
        return t(ctx(), key, args);
    }

    public static String t(Context c, String key, Object... args) {
        // A null key returns "" here because sanitize would dereference it.
        if (key == null) return "";
        // Fill placeholders first, then apply the brand.
        return Brand.text(fill(raw(c, LOGIN_PREFIX + sanitize(key), key), args));
    }

    /** Whether a localized login string exists. */
    public static boolean hasLogin(String key) {
        Context c = ctx();
        // Unlike t, this needs a non-null key.
        return c != null && id(c, LOGIN_PREFIX + sanitize(key)) != 0;
    }

    /** Localized pay string, {key} fill. */
    public static String pay(String key, Object... args) {
        return pay(ctx(), key, args);
    }

    public static String pay(Context c, String key, Object... args) {
        if (key == null) return "";
        return fill(raw(c, PAY_PREFIX + sanitize(key), key), args);
    }

    /** String resource looked up by its exact name, or "" if missing. */
    public static String legacy(String key) {
        // The key is used exactly as given, with no prefix and no sanitizing.
        return raw(ctx(), key, "");
    }

    /** ymt.bill.usd → "ymt_bill_usd". */
    private static String sanitize(String key) {
        // Distinct keys can collide here: "a.b" and "a-b" both become "a_b".
        return key.replace('.', '_').replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * Replaces each {key} in s with its value, taking args as alternating
     * key/value pairs; a null value becomes "".
     */
    public static String fill(String s, Object... args) {
        if (s == null) return "";
        // A trailing odd argument is ignored, and placeholders without a pair stay in place. For
        // example, fill("Pay {amt}", "amt", 5) gives "Pay 5".
        if (args == null || args.length < 2) return s;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String k = String.valueOf(args[i]);
            Object v = args[i + 1];
            // Pairs are applied in order, so a value that contains "{x}" can be filled by a later
            // pair.
            s = s.replace("{" + k + "}", v == null ? "" : String.valueOf(v));
        }
        return s;
    }

    /** "" if null or empty, otherwise s. */
    public static String orEmpty(String s) {
        return TextUtils.isEmpty(s) ? "" : s;
    }
}
