/*
 * Wraps one private SharedPreferences file, named by the caller and opened once in the
 * constructor, with typed get and set pairs for String, boolean, float, int and long, plus key
 * removal and a full dump. Every write opens a fresh editor and commits at once, returning
 * commit's success flag. Reads return the caller's default when the key is absent.
 */
package com.mivivan.sdk.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class PreferencesHelper {
    private SharedPreferences preferences;
    private Context context;
    private String name;

    public PreferencesHelper(Context context, String name) {
        this.context = context;
        this.name = name;
        // The file is looked up once here, and every later read and write goes through this field.
        // Calling getPerferences again opens the same named file but does not replace the field.
        preferences = getPerferences();
    }

    public SharedPreferences getPerferences() {
        SharedPreferences pre = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return pre;
    }

    public boolean setString(String key, String value) {
        // commit() writes synchronously on the calling thread and returns false if the write
        // fails. The same holds for every setter below.
        return preferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        // A key that was stored under another type makes this throw ClassCastException rather than
        // return the default. The other getters behave the same way.
        return preferences.getString(key, defaultValue);
    }

    public boolean setBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean setFloat(String key, float value) {
        return preferences.edit().putFloat(key, value).commit();
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public boolean setInt(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public boolean setLong(String key, long value) {
        return preferences.edit().putLong(key, value).commit();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public boolean removeKey(String key) {
        return preferences.edit().remove(key).commit();
    }

    public Map<String, ?> getAll() {
        // Treat the returned map as read-only, since SharedPreferences does not keep edits made to
        // it in sync with the file.
        return preferences.getAll();
    }
}
