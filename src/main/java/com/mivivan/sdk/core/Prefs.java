package com.mivivan.sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SDK key/value storage in one SharedPreferences file of Sdk.get().context(). Before any context
 * is attached, reads answer "absent" and writes are dropped.
 */
public final class Prefs {

    private static final String FILE = "yxd_sdk_prefs";

    private Prefs() { }

    private static SharedPreferences sp() {
        Context c = Sdk.get().context();
        return c == null ? null : c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** Stored string, or null when absent. */
    public static String get(String key) { return get(key, null); }

    public static String get(String key, String def) {
        SharedPreferences sp = sp();
        return sp == null ? def : sp.getString(key, def);
    }

    public static void put(String key, String value) {
        SharedPreferences sp = sp();
        if (sp != null) sp.edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        SharedPreferences sp = sp();
        if (sp != null) sp.edit().remove(key).apply();
    }

    /** Removes every key that starts with prefix. */
    public static void removeWithPrefix(String prefix) {
        SharedPreferences sp = sp();
        if (sp == null || prefix == null) return;
        List<String> keys = new ArrayList<>();
        for (String k : sp.getAll().keySet()) if (k.startsWith(prefix)) keys.add(k);
        SharedPreferences.Editor e = sp.edit();
        for (String k : keys) e.remove(k);
        e.apply();
    }

    /** Stored JSON object, or null when absent or unparseable. */
    public static JSONObject getJson(String key) {
        String raw = get(key);
        if (raw == null) return null;
        try { return new JSONObject(raw); } catch (Exception e) { return null; }
    }

    public static void putJson(String key, JSONObject value) {
        if (value == null) remove(key); else put(key, value.toString());
    }

    /** Stored JSON array, or null when absent or unparseable. */
    public static JSONArray getArray(String key) {
        String raw = get(key);
        if (raw == null) return null;
        try { return new JSONArray(raw); } catch (Exception e) { return null; }
    }

    public static void putArray(String key, JSONArray value) {
        if (value == null) remove(key); else put(key, value.toString());
    }
}
