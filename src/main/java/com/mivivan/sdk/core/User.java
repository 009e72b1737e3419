/*
 * Keeps a user's profile as a private JSON object keyed by server field names, filled through
 * fromJson, merge and put. Reads go through get and getLong, which turn absent or JSON null values
 * into "" or 0. The named accessors wrap those two readers for fixed keys. toJson and publicView
 * return copies, while identities can return the stored array itself.
 */
package com.mivivan.sdk.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User {

    /**
     * Single store for every field; clear empties it in place rather than replacing it, so the
     * final reference never changes.
     */
    private final JSONObject data = new JSONObject();

    public static User fromJson(JSONObject json) {
        User u = new User();
        if (json != null) u.merge(json);
        return u;
    }

    public void merge(JSONObject json) {
        if (json == null) return;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // The password key is never copied in through merge, so it can only appear if put
            // stores it directly.
            if ("password".equals(k)) continue;
            // A value the JSON library rejects, such as a non-finite number, is skipped and the
            // other keys are still copied.
            try { data.put(k, json.opt(k)); } catch (JSONException ignored) {}
        }
    }

    public void put(String key, Object value) {
        // Null becomes JSONObject.NULL, so the key stays in the object, yet get returns "" and has
        // returns false for it.
        try { data.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException ignored) {}
    }

    public String get(String key) {
        Object v = data.opt(key);
        if (v == null || v == JSONObject.NULL) return "";
        return String.valueOf(v);
    }

    public long getLong(String key) {
        Object v = data.opt(key);
        if (v == null || v == JSONObject.NULL) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        // Text values are parsed as doubles and then truncated: "12.7" gives 12, while "abc" or
        // "true" fail to parse and give 0.
        try { return (long) Double.parseDouble(String.valueOf(v)); }
        catch (Exception e) { return 0L; }
    }

    public boolean has(String key) { return data.has(key) && !data.isNull(key); }

    public void clear() {
        // The keys are copied into a list first, so the removals don't change the map while its
        // own key iterator is still walking it.
        Iterator<String> keys = data.keys();
        List<String> remove = new ArrayList<>();
        while (keys.hasNext()) remove.add(keys.next());
        for (String k : remove) data.remove(k);
    }

    /**
     * Emptiness depends only on user_id, so a user that has a token but no user_id still counts as
     * empty.
     */
    public boolean isEmpty() { return TextUtils.isEmpty(userId()); }

    public String userId()    { return get("user_id"); }
    public String account()   { return get("account"); }
    public String nickName()  { return get("nick_name"); }
    public String email()     { return get("email"); }
    public String mobile()    { return get("mobile"); }
    public String token()     { return get("yxdtoken"); }
    public String sessionId() { return get("session_id"); }
    public String refreshToken() { return get("refresh_token"); }
    public String deviceId()  { return get("device_id"); }
    public String appGroupId() { return get("app_group_id"); }
    public String loginMethod() { return get("login_method"); }
    public String zfmode()    { return get("zfmode"); }
    public String currency()  { return get("currency"); }
    public String createdTime() { return get("created_time"); }
    public String realNameStatus() { return get("real_name_status"); }

    public long expireIn()        { return getLong("expire_in"); }
    public long refreshExpireIn() { return getLong("refresh_expire_in"); }

    public int accountCancelStatus() { return (int) getLong("account_cancel_status"); }
    public long accountCancelDueTime() { return getLong("account_cancel_due_time"); }

    /** Tri-state: null when is_guest is absent or null. */
    public Integer isGuestFlag() {
        if (!has("is_guest")) return null;
        // A value of 1 or "1" gives 1, while a non-numeric text such as "true" gives 0 through
        // getLong.
        return (int) getLong("is_guest");
    }

    public JSONArray identities() {
        // When the stored value is an array, the live array is returned and changes to it change
        // the user. Otherwise a fresh empty array is returned and nothing is stored.
        JSONArray arr = data.optJSONArray("identities");
        return arr == null ? new JSONArray() : arr;
    }

    public void setIdentities(JSONArray arr) { put("identities", arr == null ? new JSONArray() : arr); }

    public boolean logged() {
        // Needs a non-empty yxdtoken, and the current epoch milliseconds must not exceed
        // expire_in. A missing expire_in reads as 0, so the result is false.
        if (TextUtils.isEmpty(token())) return false;
        return System.currentTimeMillis() <= expireIn();
    }

    public JSONObject toJson() {
        // Serialising and re-parsing produces a separate object, so callers can edit the result
        // without touching this user.
        try { return new JSONObject(data.toString()); }
        catch (JSONException e) { return new JSONObject(); }
    }

    /** Public view — strip secrets. */
    public JSONObject publicView() {
        // Keys are stripped from the copy made by toJson, so the stored data still keeps them.
        JSONObject out = toJson();
        out.remove("refresh_token");
        out.remove("refresh_expire_in");
        out.remove("password");
        return out;
    }

    public String displayName() {
        // Each candidate is trimmed before the test: a nick_name of "  " falls through to account,
        // then email, and finally the untrimmed user_id, which may itself be "".
        String n = nickName().trim();
        if (!TextUtils.isEmpty(n)) return n;
        String a = account().trim();
        if (!TextUtils.isEmpty(a)) return a;
        String e = email().trim();
        if (!TextUtils.isEmpty(e)) return e;
        return userId();
    }
}
