/*
 * Holds one saved login for the device account list and converts it to and from JSON with
 * snake_case keys.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.core.ServerText;

import org.json.JSONException;
import org.json.JSONObject;

/** 设备上保存的一次登录记录。 */
public final class DeviceAccount {

    /**
     * The defaults match those fromJson uses when a key is missing.
     */
    public String userId = "";
    public String displayName = "";
    public String account = "";
    public String email = "";
    public String avatarUrl = "";
    public String provider = "account";
    public long lastActiveAt;

    public boolean valid() {
        // fromJson does no checking, so callers rely on this to filter records.
        return !TextUtils.isEmpty(userId) && DeviceAccounts.isKnownProvider(provider) && lastActiveAt > 0;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("user_id", userId);
            o.put("display_name", displayName);
            o.put("account", account);
            o.put("email", email);
            o.put("avatar_url", avatarUrl);
            o.put("provider", provider);
            o.put("last_active_at", lastActiveAt);
        } catch (JSONException ignored) {}
        return o;
    }

    /**
     * Returns null only for null input.
     */
    public static DeviceAccount fromJson(JSONObject o) {
        if (o == null) return null;
        DeviceAccount a = new DeviceAccount();
        a.userId = o.optString("user_id", "");
        // Only the display name goes through ServerText.decode; toJson writes it back as held.
        a.displayName = ServerText.decode(o.optString("display_name", ""));
        a.account = o.optString("account", "");
        a.email = o.optString("email", "");
        a.avatarUrl = o.optString("avatar_url", "");
        a.provider = o.optString("provider", "account");
        a.lastActiveAt = o.optLong("last_active_at", 0);
        return a;
    }

    /**
     * Copies by a JSON round trip, so the display name passes through ServerText.decode again.
     */
    public DeviceAccount copy() { return fromJson(toJson()); }

    /** 列表展示名：昵称 > 邮箱 > 账号 > userId。 */
    public String label() {
        if (!TextUtils.isEmpty(displayName)) return displayName;
        if (!TextUtils.isEmpty(email)) return email;
        if (!TextUtils.isEmpty(account)) return account;
        return userId;
    }
}
