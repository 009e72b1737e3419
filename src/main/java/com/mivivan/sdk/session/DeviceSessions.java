/*
 * Stores refresh credentials per user id as one JSON object in Prefs, keyed by the same scope as
 * DeviceAccounts. Each writer reads the whole map with readAll(), changes one user's slot and
 * writes it back with writeAll(), which deletes the key once the map is empty. get() removes any
 * entry it finds unusable, so expiry is enforced lazily on read. restore() refuses unusable
 * entries, while remember() stores whatever expiry the User reports.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备会话存储 —— 按存储范围保存各账号的 session_id / refresh_token / refresh_expire_in。
 *
 * <p>值为以 user_id 为键的映射，每条为
 * {session_id, refresh_token, refresh_expire_in, saved_at}；读取时过期条目即被移除。</p>
 */
public final class DeviceSessions {

    private static final String STORAGE_PREFIX = "gwpass.deviceSessions.v1";

    private DeviceSessions() {}

    /** 一条设备会话凭据。 */
    public static final class Entry {
        public String sessionId = "";
        public String refreshToken = "";
        /**
         * usable() compares this with System.currentTimeMillis(), so it is an absolute time in
         * milliseconds, not a duration; 0 from a missing field counts as expired.
         */
        public long refreshExpireIn;
        public long savedAt;

        /** 凭据齐全且 refresh_token 未过期即可用。 */
        public boolean usable() {
            return !TextUtils.isEmpty(sessionId)
                    && !TextUtils.isEmpty(refreshToken)
                    && refreshExpireIn > System.currentTimeMillis();
        }

        /**
         * Key names must match fromJson(); data stored under other names reads back as empty and
         * unusable.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("session_id", sessionId);
                o.put("refresh_token", refreshToken);
                o.put("refresh_expire_in", refreshExpireIn);
                o.put("saved_at", savedAt);
            } catch (JSONException ignored) { }
            return o;
        }

        /**
         * Missing fields read as "" or 0, giving an entry that usable() rejects.
         */
        static Entry fromJson(JSONObject o) {
            if (o == null) {
                return null;
            }
            Entry e = new Entry();
            e.sessionId = o.optString("session_id", "");
            e.refreshToken = o.optString("refresh_token", "");
            e.refreshExpireIn = o.optLong("refresh_expire_in", 0);
            e.savedAt = o.optLong("saved_at", 0);
            return e;
        }
    }

    /** 存储键后缀：与设备账号目录相同的存储范围。 */
    private static String storageKey() {
        String scope = DeviceAccounts.storageScope();
        return STORAGE_PREFIX + "." + scope;
    }

    /** 取本范围下全部设备会话（user_id → entry）的原始映射；空若无。 */
    private static JSONObject readAll() {
        // A null from Prefs becomes an empty map, so callers can put and remove without null
        // checks.
        JSONObject all = Prefs.getJson(storageKey());
        return all != null ? all : new JSONObject();
    }

    private static void writeAll(JSONObject all) {
        if (all == null || all.length() == 0) {
            Prefs.remove(storageKey());
        } else {
            Prefs.putJson(storageKey(), all);
        }
    }

    /** 保存（或覆盖）某账号的设备会话；缺少 session_id 或 refresh_token 时不保存。 */
    public static void remember(User user) {
        if (user == null || user.isEmpty()) {
            return;
        }
        String userId = user.userId();
        String sessionId = user.sessionId();
        String refreshToken = user.refreshToken();
        // When either value is missing nothing is written, and any entry already stored for this
        // user is left as it was.
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(refreshToken)) {
            return;
        }
        Entry e = new Entry();
        e.sessionId = sessionId;
        e.refreshToken = refreshToken;
        // Taken as the User reports it without a check, so an already expired value is stored and
        // later removed by get().
        e.refreshExpireIn = user.refreshExpireIn();
        e.savedAt = System.currentTimeMillis();

        JSONObject all = readAll();
        try {
            // Replaces any earlier entry for the same user id.
            all.put(userId, e.toJson());
        } catch (JSONException ignored) { }
        writeAll(all);
    }

    /**
     * 取某账号的设备会话；不存在或已不可用时返回 null，并删除不可用的本地条目。
     */
    public static Entry get(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        JSONObject all = readAll();
        Entry e = Entry.fromJson(all.optJSONObject(userId));
        if (e == null) {
            return null;
        }
        if (!e.usable()) {
            // 懒清理：不可用的凭据读到即删。
            all.remove(userId);
            // A single read can therefore change storage; if the removed entry was the last one,
            // the key is deleted.
            writeAll(all);
            return null;
        }
        return e;
    }

    /** 清理某账号的设备会话。 */
    public static void forget(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        JSONObject all = readAll();
        // Skips the write when there is nothing to remove.
        if (!all.has(userId)) {
            return;
        }
        all.remove(userId);
        writeAll(all);
    }

    /** 写回某账号的凭据；仅当凭据仍可用时生效。 */
    public static void restore(String userId, Entry entry) {
        // Unlike remember(), this keeps the entry's own savedAt instead of stamping the current
        // time.
        if (TextUtils.isEmpty(userId) || entry == null || !entry.usable()) {
            return;
        }
        JSONObject all = readAll();
        try { all.put(userId, entry.toJson()); } catch (JSONException ignored) { }
        writeAll(all);
    }

    /** 清空本范围下所有设备会话。 */
    public static void clear() {
        // Removes only the current scope's key; other scopes are untouched.
        writeAll(null);
    }
}
