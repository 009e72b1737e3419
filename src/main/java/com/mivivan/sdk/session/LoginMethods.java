package com.mivivan.sdk.session;

import com.mivivan.sdk.core.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves the ordered login-method list from the init_check "login_methods"
 * override and the per-provider switches. Pure logic.
 */
public final class LoginMethods {

    private LoginMethods() {}

    /** i18n key lookup for provider display names. */
    public interface Text { String get(String key); }

    /**
     * One resolved entry; order is its 1-based rank after filtering and sorting, so the first
     * entry has order 1.
     */
    public static final class Method {
        public final String  name;    // "email" | ... | "guest"
        public final boolean primary; // true = shown as primary button on login_methods
        public final int     order;   // 1-based position in the resolved list

        Method(String name, boolean primary, int order) {
            this.name = name;
            this.primary = primary;
            this.order = order;
        }
    }

    // CONFIG: ordered declaration; [provider, enabling switch (null = always on), primary].
    private static final Object[][] CONFIG = {
        /* 0 */ { "google",   "login_google",  true },
        /* 1 */ { "email",    null,                         true },
        /* 2 */ { "account",  null,                         false },
        /* 3 */ { "guest",    "login_guest",  false },
        /* 4 */ { "mobile",   null,        false },
        /* 5 */ { "wechat",   "login_wechat",  false },
        /* 6 */ { "facebook", "login_facebook",   true },
        /* 7 */ { "discord",  "login_discord",  false },
    };

    // provider -> advertised init_check keys. Array because facebook ships
    // two key variants (facebook_app / facebook_web); wechat is advertised as weixin.
    private static final Map<String, String[]> SERVER_KEYS =
        new HashMap<>();
    static {
        // apple and twitter have keys here but no CONFIG row, so order() never returns them;
        // registerAllowed can still match them.
        SERVER_KEYS.put("account",  new String[]{ "account_login" });
        SERVER_KEYS.put("email",    new String[]{ "email_login" });
        SERVER_KEYS.put("mobile",   new String[]{ "mobile_login" });
        SERVER_KEYS.put("guest",    new String[]{ "guest_login" });
        SERVER_KEYS.put("google",   new String[]{ "google_login" });
        SERVER_KEYS.put("apple",    new String[]{ "apple_login" });
        SERVER_KEYS.put("facebook", new String[]{ "facebook_app", "facebook_web" });
        SERVER_KEYS.put("twitter",  new String[]{ "twitter_login" });
        SERVER_KEYS.put("discord",  new String[]{ "discord_login" });
        SERVER_KEYS.put("wechat",   new String[]{ "weixin_login" });
    }

    /** Trimmed, non-empty keys of a init_check string field, or null when the server sent none. */
    private static List<String> serverKeyList(AppInfo appInfo, String field) {
        // An omitted field yields null, which callers read as no override; a present but blank
        // field yields an empty list, which selects nothing. Example: " google_login,
        // ,email_login" gives [google_login, email_login].
        if (appInfo == null || !appInfo.contains(field)) return null;
        List<String> out = new ArrayList<>();
        for (String part : appInfo.get(field).split(",")) {
            String k = part.trim();
            if (!k.isEmpty()) out.add(k);
        }
        return out;
    }

    /**
     * Order-free view of serverKeyList for membership tests; keeps the null-versus-empty
     * distinction.
     */
    private static Set<String> serverKeys(AppInfo appInfo, String field) {
        List<String> keys = serverKeyList(appInfo, field);
        return keys == null ? null : new HashSet<>(keys);
    }

    // Earliest position of any of the provider's server keys in the list, -1 if none.
    private static int serverIndexOf(String provider, List<String> methods) {
        // A provider without SERVER_KEYS never matches and ranks -1.
        String[] keys = SERVER_KEYS.get(provider);
        if (keys == null) return -1;
        int best = -1;
        for (String key : keys) {
            int i = methods.indexOf(key);
            // The smallest index wins: for "facebook_web,email_login,facebook_app" facebook ranks
            // 0.
            if (i >= 0 && (best < 0 || i < best)) best = i;
        }
        return best;
    }

    private static boolean matches(String provider, Set<String> advertised) {
        String[] keys = SERVER_KEYS.get(provider);
        if (keys == null) return false;
        for (String key : keys) {
            if (advertised.contains(key)) return true;
        }
        return false;
    }

    // When the init_check advertises register_methods, registration is allowed
    // only for providers whose server key is listed; a missing field allows all.
    public static boolean registerAllowed(AppInfo appInfo, String provider) {
        // The provider is normalized first, so "Email_Password" is checked against email_login.
        Set<String> keys = serverKeys(appInfo, "register_methods");
        return keys == null || matches(normalize(provider), keys);
    }

    /**
     * Resolve the ordered methods for an AppInfo:
     *  - login_methods present → selection is the CONFIG providers whose keys
     *    the server lists (via SERVER_KEYS), sorted by the position of each
     *    provider's first listed key. The local enabling switch is not applied.
     *  - otherwise → CONFIG with the enabling switch (null switch = always on).
     */
    public static List<Method> order(AppInfo appInfo) {
        // The list keeps positions for sorting and the set answers membership; both are null when
        // login_methods is absent.
        List<String> server = serverKeyList(appInfo, "login_methods");
        Set<String> serverSet = server == null ? null : new HashSet<>(server);

        List<Object[]> selected = new ArrayList<>();
        for (Object[] cfg : CONFIG) {
            String provider = (String) cfg[0];
            String enablingSwitch = (String) cfg[1];
            boolean pick;
            // With an override only the server keys decide, so a disabled local switch cannot hide
            // a provider the server lists.
            if (serverSet != null) {
                pick = matches(provider, serverSet);
            } else {
                pick = enablingSwitch == null
                    || (appInfo != null && appInfo.isEnabled(enablingSwitch));
            }
            if (pick) selected.add(cfg);
        }
        // Every provider selected here matched a server key, so both indexes are non-negative and
        // the subtraction cannot overflow. Example: "facebook_web,email_login,google_login" gives
        // facebook, email, google.
        if (server != null) {
            Collections.sort(selected, (a, b) -> {
                int ia = serverIndexOf((String) a[0], server);
                int ib = serverIndexOf((String) b[0], server);
                return ia - ib;
            });
        }
        // Without an override the CONFIG order stands; order counts only selected providers, so a
        // skipped provider leaves no gap.
        List<Method> result = new ArrayList<>();
        int i = 0;
        for (Object[] cfg : selected) {
            i++;
            // The primary flag always comes from CONFIG, whatever the server sends.
            result.add(new Method((String) cfg[0], (Boolean) cfg[2], i));
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on Method.name; the name is not normalized here.
     */
    public static boolean contains(List<Method> methods, String name) {
        if (methods == null) return false;
        for (Method m : methods) {
            if (m.name.equals(name)) return true;
        }
        return false;
    }

    /** normalizeMethodName: lowercases, maps email_password → email. */
    public static String normalize(String method) {
        // null becomes "", which displayName returns unchanged.
        String m = (method == null) ? "" : method.toLowerCase();
        if ("email_password".equals(m)) return "email";
        return m;
    }

    // guest / account / email / mobile are localized via "provider.<name>"
    // keys; the other providers use fixed brand names.
    public static String displayName(String method, Text text) {
        String m = normalize(method);
        if (m.isEmpty()) return "";
        switch (m) {
            case "guest":    // i18n
            case "account":
            case "email":
            case "mobile": {
                if (text != null) {
                    String key = "provider." + m;
                    String v = text.get(key);
                    String s = (v == null) ? "" : v.trim();
                    // A blank result, or the key itself, counts as no translation and falls back
                    // to the normalized name.
                    if (!s.isEmpty() && !s.equals(key)) return s;
                }
                return m;
            }
            case "google":   return "Google";
            case "apple":    return "Apple";
            case "facebook": return "Facebook";
            case "twitter":  return "X (Twitter)";
            case "discord":  return "Discord";
            case "wechat":   return "WeChat";
            // Unknown providers show their normalized name, e.g. "ABC" shows "abc".
            default:         return m;
        }
    }
}
