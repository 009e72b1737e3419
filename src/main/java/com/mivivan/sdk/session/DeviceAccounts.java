/*
 * Keeps a per-scope list of identities that have signed in on this device, stored as one JSON
 * array in Prefs under a key built from a fixed prefix and storageScope(). Every read goes through
 * list(), which drops entries that fail DeviceAccount.valid() and sorts them by lastActiveAt,
 * newest first. Every change (remember, forget, restore) builds a full new list from list() and
 * hands it to write(), which deletes the key when the list is empty. remember() derives provider,
 * account, email, display name and avatar from a login result, falling back to a User snapshot and
 * to the previous entry.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备账号目录 —— 本设备上保存过的登录身份清单。
 *
 * <p>目录按存储范围（app_group_id，回退 appId）隔离，保存 user_id、显示名、account、邮箱、
 * 头像、provider、last_active_at 等可展示/可重新登录的身份字段。</p>
 */
public final class DeviceAccounts {

    /**
     * Key prefix; storageKey() appends "." and the scope, giving prefix + ".default" when neither
     * an app group id nor an app id is set.
     */
    private static final String STORAGE_PREFIX = "gwpass.deviceAccounts.v1";

    /** 已知登录方式。 */
    private static final List<String> PROVIDERS = Arrays.asList(
            "account", "guest", "mobile", "email", "wechat", "google", "apple", "facebook", "discord");
    /**
     * Method names that describe a session step rather than a sign-in; meaningfulMethod() turns
     * them into "" so remember() falls back to other sources.
     */
    private static final List<String> SESSION_OPERATIONS = Arrays.asList("refresh", "quick");

    private DeviceAccounts() {}

    /**
     * Exact, case-sensitive match against PROVIDERS; an alias such as "visitor" returns false here
     * even though normalizeProvider() maps it to "guest".
     */
    public static boolean isKnownProvider(String provider) {
        return provider != null && PROVIDERS.contains(provider);
    }

    /**
     * Null, blank, "refresh" and "quick" all become "", which remember() reads as "no method
     * known"; for example " Email " becomes "email".
     */
    public static String meaningfulMethod(String method) {
        String normalized = method == null ? "" : method.toLowerCase().trim();
        if (normalized.isEmpty() || SESSION_OPERATIONS.contains(normalized)) {
            // refresh/quick 属会话操作，不视为登录方式。
            return "";
        }
        return normalized;
    }

    /** 把 method/provider 别名收敛到一组标准值；未知的回退 account。 */
    public static String normalizeProvider(String provider) {
        // The input is lower-cased but not trimmed, so " google" is not found in PROVIDERS and
        // ends up as "account".
        String raw = TextUtils.isEmpty(provider) ? "account" : provider.toLowerCase();
        if ("visitor".equals(raw)) {
            return "guest";
        }
        if ("mail".equals(raw)) {
            return "email";
        }
        if ("email_password".equals(raw)) {
            return "email";
        }
        // Any value outside PROVIDERS, such as "twitter", also becomes "account".
        return PROVIDERS.contains(raw) ? raw : "account";
    }

    /**
     * The same scope is used by the DeviceSessions and EmailRules keys: the app group id when set,
     * else the app id, else the literal "default".
     */
    public static String storageScope() {
        String appGroupId = Sdk.get().appInfo().appGroupId();
        if (!TextUtils.isEmpty(appGroupId)) {
            return appGroupId;
        }
        String appId = Sdk.get().appId();
        return TextUtils.isEmpty(appId) ? "default" : appId;
    }

    private static String storageKey() {
        return STORAGE_PREFIX + "." + storageScope();
    }

    /**
     * Returns normalized providers in identity order, skipping non-object items and items without
     * a provider; duplicates are kept, and a null array gives an empty list.
     */
    private static List<String> boundProviders(JSONArray identities) {
        List<String> providers = new ArrayList<>();
        if (identities == null) {
            return providers;
        }
        for (int i = 0; i < identities.length(); i++) {
            JSONObject item = identities.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String provider = item.optString("provider", "");
            if (!TextUtils.isEmpty(provider)) {
                providers.add(normalizeProvider(provider));
            }
        }
        return providers;
    }

    private static String preferredProvider(List<String> providers) {
        // 优先返回非 account/guest 的方式，否则取第一个。
        for (String provider : providers) {
            if (!"account".equals(provider) && !"guest".equals(provider)) {
                return provider;
            }
        }
        // With ["account", "google"] the loop returns "google"; with ["guest", "account"] nothing
        // qualifies, so the first item "guest" is returned; an empty list gives "".
        return providers.isEmpty() ? "" : providers.get(0);
    }

    /**
     * Only the first identity whose normalized provider matches is used: its account, or its name
     * when the account is empty. No match or a null array gives "".
     */
    private static String identityAccount(JSONArray identities, String provider) {
        if (identities == null) {
            return "";
        }
        for (int i = 0; i < identities.length(); i++) {
            JSONObject item = identities.optJSONObject(i);
            if (item == null || !normalizeProvider(item.optString("provider")).equals(provider)) {
                continue;
            }
            String account = item.optString("account", "");
            return TextUtils.isEmpty(account) ? item.optString("name", "") : account;
        }
        return "";
    }

    private static String emailAccount(JSONArray identities, String provider, String account) {
        String emailIdentity = identityAccount(identities, "email");
        if (!TextUtils.isEmpty(emailIdentity)) {
            return emailIdentity;
        }
        if ("email".equals(provider) && account != null && account.contains("@")) {
            return account;
        }
        return "";
    }

    /** 目录快照，按最近活跃降序。 */
    public static List<DeviceAccount> list() {
        // Storage is read on every call, so each caller gets a fresh list; a missing key gives an
        // empty list, and items that fromJson returns as null or that fail valid() are dropped.
        List<DeviceAccount> result = new ArrayList<>();
        JSONArray array = Prefs.getArray(storageKey());
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            DeviceAccount acc = DeviceAccount.fromJson(array.optJSONObject(i));
            if (acc != null && acc.valid()) {
                result.add(acc);
            }
        }
        // Collections.sort is stable, so entries with equal lastActiveAt keep their stored order.
        Collections.sort(result, (a, b) -> Long.compare(b.lastActiveAt, a.lastActiveAt));
        return result;
    }

    /** 可切换的账号：目录中除游客外的全部账号。 */
    public static List<DeviceAccount> listSwitchable() {
        // Keeps the order of list(); only entries whose stored provider is exactly "guest" are
        // removed.
        List<DeviceAccount> result = new ArrayList<>();
        for (DeviceAccount account : list()) {
            if (!"guest".equals(account.provider)) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * An empty or null id returns null without reading storage; otherwise this is a linear scan of
     * list().
     */
    public static DeviceAccount find(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }
        for (DeviceAccount acc : list()) {
            if (userId.equals(acc.userId)) {
                return acc;
            }
        }
        return null;
    }

    /**
     * An empty list removes the key instead of storing "[]", so an emptied directory and one never
     * written read back the same.
     */
    private static void write(List<DeviceAccount> accounts) {
        if (accounts.isEmpty()) {
            Prefs.remove(storageKey());
            return;
        }
        JSONArray array = new JSONArray();
        for (DeviceAccount acc : accounts) {
            array.put(acc.toJson());
        }
        Prefs.putArray(storageKey(), array);
    }

    /** 登录成功时记住账号；同 user_id 合并去重并移到最前。 */
    public static void remember(JSONObject loginResult, User snapshot, SaveOptions options) {
        if (loginResult == null) {
            return;
        }
        String userId = loginResult.optString("user_id", "");
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        // Read before the new entry is built, so its provider can serve as the last fallback
        // below.
        DeviceAccount previous = find(userId);
        // If both the result and the snapshot lack identities this stays null, which every helper
        // treats as no identities.
        JSONArray identities = loginResult.optJSONArray("identities");
        if (identities == null && snapshot != null) {
            identities = snapshot.identities();
        }
        List<String> providers = boundProviders(identities);
        // Method precedence is options.method, then login_method, then the snapshot's login
        // method, each filtered by meaningfulMethod().
        String method = options != null ? meaningfulMethod(options.method) : "";
        if (method.isEmpty()) {
            method = meaningfulMethod(loginResult.optString("login_method", ""));
        }
        if (method.isEmpty() && snapshot != null) {
            method = meaningfulMethod(snapshot.loginMethod());
        }
        String provider = method.isEmpty() ? "" : normalizeProvider(method);
        // 本轮方式须在已绑定身份中，否则按身份集选择。
        String attemptedProvider = !provider.isEmpty() && providers.contains(provider) ? provider : "";
        // Example: method "email" with bound identities [account, google] is not bound, so
        // preferredProvider picks "google"; with no identities it stays "" and provider keeps the
        // normalized method.
        if (attemptedProvider.isEmpty()) {
            attemptedProvider = preferredProvider(providers);
        }
        if (!attemptedProvider.isEmpty()) {
            provider = attemptedProvider;
        }
        // The previous entry's provider applies only when there is neither a method nor any bound
        // identity, and after that normalizeProvider("") gives "account".
        if (provider.isEmpty() && previous != null) {
            provider = previous.provider;
        }
        if (provider.isEmpty()) {
            provider = normalizeProvider("");
        }
        // Account precedence is options.account, then the identity account for the chosen
        // provider, then the result's account, then the snapshot's; it can still end up empty.
        String account;
        if (options != null && !TextUtils.isEmpty(options.account)) {
            account = options.account;
        } else {
            account = identityAccount(identities, provider);
        }
        if (TextUtils.isEmpty(account)) {
            account = loginResult.optString("account", "");
        }
        if (TextUtils.isEmpty(account) && snapshot != null) {
            account = snapshot.account();
        }

        DeviceAccount entry = new DeviceAccount();
        entry.userId = userId;
        // The chain ends at userId, which is known to be non-empty here, so displayName is never
        // empty.
        String decodedNickName = ServerText.decode(loginResult.optString("nick_name", ""));
        entry.displayName = !TextUtils.isEmpty(decodedNickName) ? decodedNickName
                : (!TextUtils.isEmpty(loginResult.optString("account", "")) ? loginResult.optString("account")
                : (!TextUtils.isEmpty(account) ? account : userId));
        entry.account = account == null ? "" : account;
        entry.email = emailAccount(identities, provider, account);
        // The first non-empty avatar field wins, in this order; if all are empty the value is "".
        entry.avatarUrl = firstNonEmpty(loginResult.optString("avatar_url", ""),
                loginResult.optString("avatarUrl", ""),
                loginResult.optString("head_img", ""),
                loginResult.optString("headimgurl", ""),
                loginResult.optString("picture", ""));
        entry.provider = provider;
        // The current time makes this entry sort first in list().
        entry.lastActiveAt = System.currentTimeMillis();

        // 移除同 user_id，再插到头部（最近使用优先）。
        List<DeviceAccount> next = new ArrayList<>();
        next.add(entry);
        // list() has already dropped invalid entries, so this rewrite also purges them from
        // storage.
        for (DeviceAccount acc : list()) {
            if (!acc.userId.equals(entry.userId)) {
                next.add(acc);
            }
        }
        write(next);
    }

    /** 当前用户尚未在目录中时，把其快照写入一次。 */
    public static void rememberCurrent(User currentUser) {
        // Writes only when the user is not yet listed, so an existing entry keeps its position and
        // lastActiveAt.
        if (currentUser == null || currentUser.isEmpty()) {
            return;
        }
        if (find(currentUser.userId()) != null) {
            return;
        }
        SaveOptions options = new SaveOptions();
        options.method = currentUser.loginMethod();
        options.account = currentUser.account();
        // The user's own JSON serves as the login result, and the same user as the snapshot
        // supplies identities and method if that JSON lacks them.
        remember(currentUser.toJson(), currentUser, options);
    }

    /**
     * A null or unknown id removes nothing but still rewrites the list, which drops invalid stored
     * entries.
     */
    public static void forget(String userId) {
        List<DeviceAccount> next = new ArrayList<>();
        for (DeviceAccount acc : list()) {
            if (!acc.userId.equals(userId)) {
                next.add(acc);
            }
        }
        write(next);
    }

    /** 把账号副本放回目录头部，替换同 user_id 的条目。 */
    public static void restore(DeviceAccount account) {
        if (account == null || !account.valid()) {
            return;
        }
        List<DeviceAccount> next = new ArrayList<>();
        // Placed at the head but with its own lastActiveAt, so list() re-sorts it by that time and
        // it comes first only if it is the newest.
        next.add(account.copy());
        for (DeviceAccount acc : list()) {
            if (!acc.userId.equals(account.userId)) {
                next.add(acc);
            }
        }
        write(next);
    }

    /**
     * A whitespace-only value is not empty to TextUtils, so it is chosen and comes back trimmed to
     * "".
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return "";
    }
}
