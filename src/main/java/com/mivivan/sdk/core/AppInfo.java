package com.mivivan.sdk.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Key/value view of the /game/init data plus host-set Turnstile overrides. Thread-safe; string
 * readers return "" for absent keys, never null.
 */
public final class AppInfo {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    // Host-provided Turnstile settings (setTurnstile); they win over the init data.
    private final Map<String, String> turnstile = new ConcurrentHashMap<>();

    public String get(String key) { return get(key, ""); }

    public String get(String key, String def) {
        String v = key == null ? null : values.get(key);
        return v != null ? v : def;
    }

    public boolean contains(String key) { return key != null && values.containsKey(key); }

    /** "1" or "true" (any case) count as on. */
    public boolean isEnabled(String key) { return truthy(get(key)); }

    public void put(String key, String value) {
        if (key == null) return;
        if (value == null) values.remove(key); else values.put(key, value);
    }

    public void remove(String... keys) {
        for (String k : keys) if (k != null) values.remove(k);
    }

    /**
     * Merges every key of data: values are stored as text (objects and arrays as their JSON
     * text); a JSON null removes the key, as if it had not been sent.
     */
    public void apply(JSONObject data) {
        if (data == null) return;
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = data.opt(k);
            put(k, v == null || v == JSONObject.NULL ? null : String.valueOf(v));
        }
    }

    /** name may be given with or without the "turnstile_" prefix, e.g. "site_key". */
    public void setTurnstile(String name, String value) {
        if (name == null) return;
        String key = name.startsWith("turnstile_") ? name : "turnstile_" + name;
        if (value == null) turnstile.remove(key); else turnstile.put(key, value);
    }

    private String turnstileValue(String key) {
        String v = turnstile.get(key);
        return v != null ? v : get(key);
    }

    public boolean turnstileEnabled() { return truthy(turnstileValue("turnstile_enabled")); }

    /** "managed" when none is set, the same default RiskChallenge gives a missing mode. */
    public String turnstileMode() {
        String mode = turnstileValue("turnstile_mode").trim();
        return mode.isEmpty() ? "managed" : mode;
    }

    public String turnstileSiteKey() { return turnstileValue("turnstile_site_key"); }

    public boolean floatBar() { return isEnabled("float_bar"); }
    public boolean accountNotice() { return isEnabled("account_notice"); }
    public String appGroupId() { return get("app_group_id"); }
    public String appName() { return get("app_name"); }
    public String googleClientId() { return get("google_client_id"); }
    public String supportEmail() { return get("support_email"); }
    public String realNameSwitch() { return get("real_name_switch"); }
    public String yxdcoinSwitch() { return get("yxdcoin_switch"); }

    private static boolean truthy(String v) {
        String s = v == null ? "" : v.trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
