/*
 * Keeps a list of accounts with a pending cancellation as one JSON array in Prefs, under a key
 * scoped by DeviceAccounts.storageScope(). remember builds an entry from a User, puts it first and
 * drops that user's older entry; clear removes a user; list reads the entries. valid() runs on
 * every read and write, so entries past their due time disappear lazily, and an empty list removes
 * the key.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 设备本地保存的注销待处理状态，默认 15 天后到期，按 DeviceAccounts.storageScope() 隔离。 */
public final class AccountCancellations {

    /** 15 天（毫秒）。 */
    private static final long CANCELLATION_WINDOW = 15L * 24L * 60L * 60L * 1000L;
    private static final String STORAGE_PREFIX = "gwpass.accountCancellations.v1";

    private AccountCancellations() {}

    private static String storageKey() {
        return STORAGE_PREFIX + "." + DeviceAccounts.storageScope();
    }

    public static List<JSONObject> list() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray arr = Prefs.getArray(storageKey());
        // A missing array yields an empty list. Items that fail valid(), expired ones included,
        // are skipped here but stay stored until the next write.
        if (arr == null) return result;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (valid(item)) result.add(item);
        }
        return result;
    }

    private static void write(List<JSONObject> items) {
        JSONArray arr = new JSONArray();
        for (JSONObject item : items) if (valid(item)) arr.put(item);
        // An empty result deletes the key instead of storing [].
        if (arr.length() == 0) Prefs.remove(storageKey());
        else Prefs.putArray(storageKey(), arr);
    }

    private static boolean valid(JSONObject object) {
        if (object == null) return false;
        String userId = object.optString("user_id", "");
        JSONArray identities = object.optJSONArray("identities");
        // The due time is normalized first, so a value stored in seconds such as 1_700_000_000 is
        // compared as 1_700_000_000_000 ms; a missing value becomes 0 and fails the check.
        long due = dueTimeMillis(object.optLong("account_cancel_due_time", 0));
        return !TextUtils.isEmpty(userId) && identities != null && identities.length() > 0
                && due > System.currentTimeMillis();
    }

    private static String normalizeProvider(String value) {
        // Empty input becomes 'account'; other values are lowercased with the default locale, and
        // two aliases are mapped.
        String p = TextUtils.isEmpty(value) ? "account" : value.toLowerCase();
        if ("visitor".equals(p)) return "guest";
        if ("mail".equals(p)) return "email";
        return p;
    }

    private static JSONArray currentIdentities(User user) {
        JSONArray out = new JSONArray();
        List<String> keys = new ArrayList<>();
        JSONArray raw = user.identities();
        for (int i = 0; i < raw.length(); i++) {
            JSONObject item = raw.optJSONObject(i);
            if (item == null) continue;
            String account = item.optString("account", "");
            if (TextUtils.isEmpty(account)) account = item.optString("name", "");
            append(out, keys, item.optString("provider", ""), account);
        }
        // An identity without 'account' falls back to its 'name'. The login identity is added
        // last, using account, then email, then mobile.
        String loginAccount = !TextUtils.isEmpty(user.account()) ? user.account()
                : !TextUtils.isEmpty(user.email()) ? user.email() : user.mobile();
        append(out, keys, user.loginMethod(), loginAccount);
        return out;
    }

    private static void append(JSONArray out, List<String> keys, String providerRaw, String accountRaw) {
        String provider = normalizeProvider(providerRaw);
        String account = accountRaw == null ? "" : accountRaw.trim();
        if ("email".equals(provider)) account = account.toLowerCase(Locale.ROOT);
        if (TextUtils.isEmpty(provider) || TextUtils.isEmpty(account)) return;
        String key = provider + "|" + account;
        if (keys.contains(key)) return;
        keys.add(key);
        try { out.put(new JSONObject().put("provider", provider).put("account", account)); }
        catch (JSONException ignored) {}
    }

    /**
     * 本地登记注销状态。{@code existing} 中的 account_cancel_time / account_cancel_due_time
     * 缺省或为 0 时回落为"现在"和"+15天"。写入时清理过期项，按 user_id 去重后头插。
     */
    public static JSONObject remember(JSONObject existing, User user) {
        if (user == null || user.isEmpty()) return null;
        // Example: an existing cancel time of 1_700_000_000 with no due time gives a due time of
        // 1_700_000_000_000 + 1_296_000_000 (15 days in ms); the cancel time itself is stored as
        // given.
        long cancelTime = existing != null ? existing.optLong("account_cancel_time", 0) : 0;
        if (cancelTime <= 0) cancelTime = System.currentTimeMillis();
        long dueTime = existing != null ? existing.optLong("account_cancel_due_time", 0) : 0;
        if (dueTime <= 0) dueTime = dueTimeMillis(cancelTime) + CANCELLATION_WINDOW;

        JSONObject entry = new JSONObject();
        try {
            entry.put("user_id", user.userId());
            String displayName = user.nickName();
            if (TextUtils.isEmpty(displayName)) displayName = user.account();
            if (TextUtils.isEmpty(displayName)) displayName = user.email();
            entry.put("display_name", TextUtils.isEmpty(displayName) ? user.userId() : displayName);
            entry.put("account_cancel_time", cancelTime);
            entry.put("account_cancel_due_time", dueTime);
            entry.put("identities", currentIdentities(user));
        } catch (JSONException e) {
            return null;
        }
        // Returns null without writing when the user has no usable identity or the given due time
        // has already passed.
        if (!valid(entry)) return null;

        List<JSONObject> items = new ArrayList<>();
        items.add(entry);
        // list() has already dropped expired entries, so they are not carried over.
        for (JSONObject old : list()) {
            if (!user.userId().equals(old.optString("user_id"))) items.add(old);
        }
        write(items);
        return entry;
    }

    /** 移除指定 userId 保存过的注销记录。 */
    public static void clear(String userId) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject old : list()) {
            // A null userId matches nothing, so every valid entry is kept and the write only
            // prunes expired ones.
            if (!old.optString("user_id").equals(userId)) items.add(old);
        }
        write(items);
    }

    /** 归一为毫秒：小于 10^11 视为秒级 epoch，乘 1000。 */
    public static long dueTimeMillis(long value) {
        // Zero or negative means unset and gives 0.
        if (value <= 0) return 0;
        return value < 100_000_000_000L ? value * 1000L : value;
    }
}
