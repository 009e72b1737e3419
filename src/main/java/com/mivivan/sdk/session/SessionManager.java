/*
 * Keeps one process-wide signed-in User, stores it in Prefs, and decides whether each login,
 * refresh, quick-login or resumed session result is applied or discarded. The user record is
 * stored under a per-user scoped key, and a per-app pointer records which user to reload;
 * ensureLoaded reads both lazily once an app id exists. Every network login path ends in
 * landOnMain, which runs saveLoginResult on the main thread while the worker thread waits on a
 * latch. LoginEpoch and PaymentGeneration counters, bumped by login, logout and account switches,
 * let results that were in flight during an identity change be discarded as STATUS_STALE.
 */
package com.mivivan.sdk.session;

import android.text.TextUtils;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.net.Auth;
import com.mivivan.sdk.nft.NftLauncher;
import com.mivivan.sdk.utils.YxdLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class SessionManager {
    private static final String TAG = "Session";
    /**
     * Base key for auto-login consent; autoLoginKey adds the app id and, when one is known, the
     * user id.
     */
    private static final String AUTO_LOGIN_STORAGE_KEY = "gwpass.autoLogin";
    /**
     * Base key for the pointer record; pointerKey appends "_" and the app id, so each app
     * remembers its own current user.
     */
    private static final String CURRENT_USER_POINTER = "yxd_current_user";
    private static final int QUICK_LOGIN_TIMEOUT = 30_000;
    /**
     * Status made up locally, never by the server, for results discarded or refused before
     * landing; callers can test for it to tell a lost race from a server failure.
     */
    public static final int STATUS_STALE = -2;
    /**
     * Two entries, so a quick login makes at most three requests: attempt 0 sleeps 2000 before
     * retrying, attempt 1 sleeps 4000, and attempt 2 stops.
     */
    private static final long[] AUTO_LOGIN_RETRY_DELAYS = {2000L, 4000L};
    private static final SessionManager INSTANCE = new SessionManager();

    /**
     * Host hook for login completion; notifyLoginSuccess calls it once with code 0, "success" and
     * the public user view.
     */
    public interface HostLoginCallback {
        void onResult(int code, String msg, JSONObject payload);
    }

    /**
     * Thrown by saveLoginResult for an invalid or outdated result; landOnMain turns it into a
     * STATUS_STALE response.
     */
    public static final class StaleLoginException extends Exception {
        public StaleLoginException(String message) { super(message); }
    }

    private final User user = new User();
    private final LoginUiState ui = new LoginUiState();
    /**
     * Maps a refresh token to its in-flight refresh; every access, including the task's own
     * removal, synchronizes on the map itself.
     */
    private final Map<String, Future<Boolean>> refreshing = new HashMap<>();
    /**
     * Set before load runs, so a load that fails or finds nothing is not retried on later calls.
     */
    private boolean loaded;
    private HostLoginCallback callbackHandler;
    private Runnable logoutHandler;
    /**
     * With pendingSwitchSessionId, written by endSessionForAccountSwitch and read and cleared by
     * finishAccountSwitchLogout after the next landed login.
     */
    private String pendingSwitchUserId = "";
    private String pendingSwitchSessionId = "";
    /**
     * Previous user id when saveLoginResult replaced one user with another; consumeIdentityChange
     * reads it once and clears it.
     */
    private String identityChangedFrom = "";
    private JSONObject roleContext = new JSONObject();

    private SessionManager() {}

    public static SessionManager get() { return INSTANCE; }
    /**
     * The one accessor that triggers the lazy load; scopedKey, save and the login paths read the
     * field directly, so they see an empty user until something has loaded it.
     */
    public User user() { ensureLoaded(); return user; }
    public LoginUiState ui() { return ui; }
    public boolean logged() { return user().logged(); }

    private String appId() { return Sdk.get().appId(); }

    /**
     * With app id "a1" the key is "yxd_current_user_a1"; with no app id the bare prefix is used.
     */
    private String pointerKey() {
        String app = appId();
        return TextUtils.isEmpty(app) ? CURRENT_USER_POINTER : CURRENT_USER_POINTER + "_" + app;
    }

    public String scopedKey(String suffix) {
        return scopeKey(user.appGroupId(), appId(), user.userId(), suffix);
    }

    /** Pure formatter for the per-user storage namespace */
    public static String scopeKey(String appGroupId, String appId, String userId, String suffix) {
        // Example: group null, app "g:1", user " 42 ", suffix "order:" gives
        // "yxd:g_1:g_1:42:order:". The suffix is not passed through seg, so its trailing colon
        // survives and invalidatePaymentIdentity can use the key as a prefix.
        String app = seg(appId);
        String group = seg(appGroupId);
        if (TextUtils.isEmpty(group)) group = app;
        String uid = seg(userId);
        // Returns "" when the app, user or suffix is missing; every caller treats "" as "no scope"
        // and skips the read or write.
        if (TextUtils.isEmpty(app) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(suffix)) return "";
        return "yxd:" + group + ":" + app + ":" + uid + ":" + suffix;
    }

    /**
     * Trims and swaps ':' for '_' so that a value cannot add segments to the colon-separated key.
     */
    private static String seg(String s) { return s == null ? "" : s.trim().replace(':', '_'); }

    private String userStorageKey(String groupId, String userId) {
        return scopeKey(groupId, appId(), userId, "user");
    }

    public synchronized void ensureLoaded() {
        // Returns without setting loaded while the app id is empty, so calls made before init
        // still load later.
        if (loaded || TextUtils.isEmpty(appId())) return;
        loaded = true;
        load();
    }

    public void load() {
        try {
            JSONObject pointer = Prefs.getJson(pointerKey());
            // A missing pointer or pointer without a user id leaves the in-memory user untouched
            // rather than clearing it.
            if (pointer == null || TextUtils.isEmpty(pointer.optString("user_id"))) return;
            String key = userStorageKey(pointer.optString("app_group_id", ""),
                    pointer.optString("user_id"));
            JSONObject raw = TextUtils.isEmpty(key) ? null : Prefs.getJson(key);
            if (raw == null || TextUtils.isEmpty(raw.optString("user_id"))) return;
            // Clearing first keeps fields of a previously held user from surviving the merge.
            user.clear(); user.merge(raw);
            // Restore the stored credential explicitly; absent => unchanged
            if (raw.has("password")) user.put("password", raw.optString("password"));
            mirrorLegacy();
        } catch (Exception e) { YxdLog.LogErr(TAG, "load user failed: " + e); }
    }

    public void save() {
        try {
            // An empty user removes only the pointer; the per-user record stays until resetUser
            // deletes it.
            if (user.isEmpty()) { Prefs.remove(pointerKey()); return; }
            String key = userStorageKey(user.appGroupId(), user.userId());
            if (TextUtils.isEmpty(key)) return;
            Prefs.putJson(key, user.toJson());
            // The pointer is written after the user record, so it does not name a user whose
            // record was never stored.
            Prefs.putJson(pointerKey(), new JSONObject()
                    .put("user_id", user.userId())
                    .put("app_group_id", user.appGroupId()));
            mirrorLegacy();
        } catch (Exception e) { YxdLog.LogErr(TAG, "save user failed: " + e); }
    }

    /** Compatibility mirror only; runtime reads User. */
    private void mirrorLegacy() {
        // Rebuilds the global map from scratch, storing every field as a string except
        // refresh_token, and syncs the global login flag.
        SDKGlobal.userInfo.clear();
        JSONObject raw = user.toJson();
        Iterator<String> it = raw.keys();
        while (it.hasNext()) { String k = it.next(); SDKGlobal.userInfo.put(k, raw.optString(k, "")); }
        SDKGlobal.userInfo.remove("refresh_token");
        SDKGlobal.loginStatus = user.logged();
    }

    // ---- Scoping -----------------------------------------------------
    public Identity currentIdentity() {
        // landOnMain compares this identity's key() before and after a request to detect an
        // identity change in between.
        return new Identity(appId(), user.userId(), user.sessionId(), PaymentGeneration.current());
    }

    public String identityKey() { return currentIdentity().key(); }

    public Auth captureAuth() {
        // Snapshot of credentials, taken before local state is cleared so a server request can
        // still use them afterwards.
        return new Auth(appId(), Sdk.get().signingKey(), user.token(),
                user.sessionId(), user.userId(), LoginEpoch.current());
    }

    public boolean hasUsableRefreshSession() {
        // An expiry of 0 or less becomes 0 through absoluteMillis, so a missing refresh expiry
        // never counts as usable.
        return !TextUtils.isEmpty(user.sessionId()) && !TextUtils.isEmpty(user.refreshToken())
                && absoluteMillis(user.refreshExpireIn()) > System.currentTimeMillis();
    }

    public boolean hasUsableLocalSession() {
        // A local session needs a session id, a device id and an access expiry still in the
        // future.
        return !TextUtils.isEmpty(user.sessionId()) && !TextUtils.isEmpty(user.deviceId())
                && absoluteMillis(user.expireIn()) > System.currentTimeMillis();
    }

    // ---- Auto-login consent and safe local preferences -------------------
    private String autoLoginKey(String userId) {
        // Example: app "a1" and user "7" give "gwpass.autoLogin.a1.7"; with no app and no user it
        // is "gwpass.autoLogin.default".
        String app = TextUtils.isEmpty(appId()) ? "default" : appId();
        String uid = TextUtils.isEmpty(userId) ? user.userId() : userId;
        return TextUtils.isEmpty(uid) ? AUTO_LOGIN_STORAGE_KEY + "." + app
                : AUTO_LOGIN_STORAGE_KEY + "." + app + "." + uid;
    }

    /**
     * Checks the per-user key, then the per-app key, then the bare legacy key; only the stored
     * value "0" disables, and absence everywhere means enabled.
     */
    public boolean autoLoginEnabled(String userId) {
        String value = Prefs.get(autoLoginKey(userId));
        if (value != null) return !"0".equals(value);

        String appValue = Prefs.get(AUTO_LOGIN_STORAGE_KEY + "."
                + (TextUtils.isEmpty(appId()) ? "default" : appId()));
        if (appValue != null) return !"0".equals(appValue);

        String legacy = Prefs.get(AUTO_LOGIN_STORAGE_KEY);
        return legacy == null || !"0".equals(legacy);
    }

    public boolean autoLoginEnabled() { return autoLoginEnabled(null); }

    public void setAutoLogin(boolean enabled, String userId) {
        Prefs.put(autoLoginKey(userId), enabled ? "1" : "0");
        // Disabling also forgets the vaulted device session; enabling stores nothing, as
        // saveLoginResult vaults on the next landed login.
        if (!enabled) DeviceSessions.forget(TextUtils.isEmpty(userId) ? user.userId() : userId);
    }

    private String loginTypeKey(String stem) {
        return !TextUtils.isEmpty(appId()) ? stem + "_" + appId() : stem;
    }

    public String lastLoginType() {
        return Prefs.get(loginTypeKey("last_login_type"), "");
    }

    public void saveLastLoginType(String type) {
        if (TextUtils.isEmpty(type)) return;
        Prefs.put(loginTypeKey("last_login_type"), type);
        // Also writes the unscoped "login_type", which logoutLocal removes; the app-scoped
        // last_login_type survives logout.
        Prefs.put("login_type", type);
    }

    public String lastPayProvider() {
        // Scoped per user, so it reads "" while no user id is known.
        String key = scopedKey("last_provider");
        return TextUtils.isEmpty(key) ? "" : Prefs.get(key, "");
    }

    public void saveLastPayProvider(String provider) {
        String key = scopedKey("last_provider");
        if (TextUtils.isEmpty(key)) return;
        // An empty provider deletes the stored value instead of storing "".
        if (TextUtils.isEmpty(provider)) Prefs.remove(key);
        else Prefs.put(key, provider);
    }

    // ---- Role context -------------------------------------------------
    public JSONObject roleContext() { return roleContext; }

    public boolean setRoleContext(JSONObject source) {
        if (source == null) return false;
        String serverId = source.optString("server_id", "").trim();
        String roleId = source.optString("role_id", "").trim();
        // Needs an app id, a signed-in user and non-blank server and role ids; otherwise the
        // previous context is kept and false returned.
        if (TextUtils.isEmpty(appId()) || user.isEmpty()
                || TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) return false;
        try {
            // Replaces the whole object, so readers holding the old one from roleContext() are
            // unaffected.
            roleContext = new JSONObject()
                    .put("appId", appId())
                    .put("userId", user.userId())
                    .put("serverId", serverId)
                    .put("roleId", roleId)
                    .put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) { }
        return true;
    }

    public void clearRoleContext() {
        roleContext = new JSONObject();
        // Clearing the role also clears the NFT launcher state.
        NftLauncher.get().clear();
    }

    // ---- Host callbacks -----------------------------------------------
    public void setCallbackHandler(HostLoginCallback handler) { callbackHandler = handler; }
    public boolean hasCallbackHandler() { return callbackHandler != null; }
    public void setLogoutHandler(Runnable handler) { logoutHandler = handler; }

    public void notifyHostIdentityChanged() {
        // The handler is posted to the main thread; it serves both logout and identity-change
        // notices.
        Runnable handler = logoutHandler;
        if (handler != null) Sdk.get().runOnMain(handler);
    }

    public JSONObject publicViewForHost(User source) {
        // publicView of the given user, or of the current one when null; the two switches are
        // added on top, and if either throws the view is returned without them.
        JSONObject view = (source == null ? user : source).publicView();
        try {
            view.put("real_name_switch", Sdk.get().appInfo().realNameSwitch());
            view.put("yxdcoin_switch", Sdk.get().appInfo().yxdcoinSwitch());
        } catch (Exception ignored) { }
        return view;
    }

    // =====================================================================
    // Authoritative login-result landing.
    // =====================================================================
    public User saveLoginResult(JSONObject data, SaveOptions options) throws StaleLoginException {
        // Validates the response, rejects it if the epoch moved, fixes the login method and
        // expiries, resets local state on an identity switch, merges and saves, advances the
        // epoch, updates device vaults and login-type preference, then notifies the host unless
        // deferred.
        ensureLoaded();
        SaveOptions opt = options == null ? new SaveOptions() : options;
        // Both yxdtoken and user_id must be present, otherwise the result is rejected before
        // anything is touched.
        if (data == null || TextUtils.isEmpty(data.optString("yxdtoken"))
                || TextUtils.isEmpty(data.optString("user_id"))) {
            throw new StaleLoginException("invalid V1.1 login response");
        }
        // The epoch was captured before the request; a newer login or logout
        // in between discards this result.
        if (opt.epoch >= 0 && LoginEpoch.stale(opt.epoch)) {
            // A negative epoch in the options skips this check entirely.
            PaymentGeneration.reportSecurityEvent("login_result_stale", opt.source);
            throw new StaleLoginException("login result discarded: identity changed while the request was in flight");
        }
        // Empty, "quick" and "refresh" say nothing about how the user first signed in, so they can
        // be overwritten below.
        String incomingMethod = data.optString("login_method", "");
        boolean genericMethod = TextUtils.isEmpty(incomingMethod)
                || "quick".equals(incomingMethod)
                || "refresh".equals(incomingMethod);
        // Example: stored user "5" with method "wechat" gets a refresh result saying "refresh";
        // the data is rewritten to "wechat". For a different user, opt.method is used instead if
        // set.
        if (opt.preserveMethod && genericMethod) {
            boolean sameUser = user.userId().equals(data.optString("user_id"));
            try {
                if (sameUser && !TextUtils.isEmpty(user.loginMethod())) {
                    data.put("login_method", user.loginMethod());
                } else if (!TextUtils.isEmpty(opt.method)) {
                    data.put("login_method", opt.method);
                }
            } catch (Exception ignored) { }
        }
        try {
            // Stores expiries as absolute milliseconds, e.g. 2_000_000_000 becomes
            // 2_000_000_000_000, so the usable-session checks compare against
            // System.currentTimeMillis().
            data.put("expire_in", absoluteMillis(data.optLong("expire_in", 0L)));
            data.put("refresh_expire_in",
                    absoluteMillis(data.optLong("refresh_expire_in", 0L)));
        } catch (Exception ignored) { }
        // Each flag is false when nothing is held locally, so a first login never counts as a
        // switch.
        boolean userChanged = !user.isEmpty() && !user.userId().equals(data.optString("user_id"));
        boolean sessionChanged = !TextUtils.isEmpty(user.sessionId())
                && !user.sessionId().equals(data.optString("session_id", ""));
        if (userChanged) {
            identityChangedFrom = user.userId();
        }
        // resetUser runs before merging, so the old user's id still scopes the keys it deletes.
        if (userChanged || sessionChanged) {
            // Identity switch: drop the old user's local and scoped payment state.
            resetUser("login_result");
        } else if (!user.isEmpty() && !user.userId().equals(data.optString("user_id"))) {
            invalidatePaymentIdentity("user_switch");
        }
        // Server text is decoded before the merge, so the user holds decoded values.
        ServerText.decodeFields(data);
        user.merge(data);
        // Falls back to the SDK's device id only when neither the stored user nor the response
        // provided one.
        if (TextUtils.isEmpty(user.deviceId())) user.put("device_id", Sdk.get().deviceId());
        // A visitor login with a password stores it; a non-visitor result with is_guest 0 erases
        // any stored one; otherwise it is unchanged.
        if (opt.visitor && !TextUtils.isEmpty(opt.password)) {
            user.put("password", opt.password);
        } else if (!opt.visitor && data.has("is_guest")
                && data.optInt("is_guest", 0) == 0) {
            user.put("password", "");
        }
        // Saved before the epoch bump, so the persisted user is already written when older
        // in-flight results start being rejected.
        save();
        // Every successfully landed login (including refresh) advances the
        // epoch so older in-flight results are discarded.
        LoginEpoch.bump();
        // DeviceAccounts receives the merged user as well as the raw data and options.
        DeviceAccounts.remember(data, user, opt);
        // The vault follows the current consent: an enabled user is remembered, a disabled one
        // forgotten.
        if (autoLoginEnabled(user.userId())) DeviceSessions.remember(user);
        else DeviceSessions.forget(user.userId());
        // Refresh/quick must not rewrite the user's login-type preference.
        if (!opt.preserveMethod || userChanged) {
            // Prefers the caller's method, then the response's, then "account".
            saveLastLoginType(!TextUtils.isEmpty(opt.method) ? opt.method
                    : !TextUtils.isEmpty(data.optString("login_method"))
                        ? data.optString("login_method") : "account");
        }
        // Clears the session check, error and pending cancellation left by the login UI.
        ui.userSessionCheck = false;
        ui.error = "";
        ui.pendingCancellation = null;
        // refreshOnce sets deferCallback, so a background refresh neither consumes nor fires the
        // host's login callback.
        if (!opt.deferCallback) notifyLoginSuccess(user);
        return user;
    }

    private String consumeIdentityChange() {
        String from = identityChangedFrom;
        identityChangedFrom = "";
        return from;
    }

    public void notifyLoginSuccess(User account) {
        // The UI switch marker is cleared on every landed login, whether or not it was set.
        String pendingSwitch = ui.switchFromUserId;
        ui.switchFromUserId = "";
        // Runs first because a finished switch already notified the host; in that case the
        // identity-change notice below is skipped.
        boolean switchLogoutFinished = finishAccountSwitchLogout(account.userId());
        String changedFrom = consumeIdentityChange();
        // A finished account switch has already notified the host.
        if (!switchLogoutFinished && !TextUtils.isEmpty(changedFrom)
                && !changedFrom.equals(account.userId())) {
            notifyHostIdentityChanged();
        }
        // Reads the handler into a local, so the posted lambda keeps it after the field is set to
        // null.
        HostLoginCallback target = callbackHandler;
        if (target == null) return;
        // Single-shot: the handler is cleared before it is invoked
        callbackHandler = null;
        // The view is built now, not when the main thread runs, so it reflects the user at landing
        // time.
        JSONObject view = publicViewForHost(account);
        Sdk.get().runOnMain(() -> target.onResult(0, "success", view));
    }

    // ---- Logout -------------------------------------------------------
    /** Drops the current user's scoped payment state and bumps the payment generation */
    public void invalidatePaymentIdentity(String reason) {
        // Suffixes ending in ':' are used as prefixes, e.g. "yxd:g:a:42:order:" removes every
        // order entry of user 42; the others are single keys.
        for (String suffix : new String[]{"order:", "checkout:", "last_provider", "checkout-open"}) {
            String key = scopedKey(suffix);
            if (!TextUtils.isEmpty(key)) {
                if (suffix.endsWith(":")) Prefs.removeWithPrefix(key); else Prefs.remove(key);
            }
        }
        // The generation is bumped even when no user is held and no key was removed.
        PaymentGeneration.bump(reason == null ? "identity_changed" : reason);
    }

    public void resetUser(String reason) {
        // Must run before user.clear(), since the scoped keys are built from the current user id.
        invalidatePaymentIdentity(reason == null ? "reset_user" : reason);
        clearRoleContext();
        try {
            String userKey = userStorageKey(user.appGroupId(), user.userId());
            if (!TextUtils.isEmpty(userKey)) Prefs.remove(userKey);
            JSONObject pointer = Prefs.getJson(pointerKey());
            // The pointer is removed only when it is missing or points at this user; a pointer
            // naming another user is left in place.
            if (pointer == null || pointer.optString("user_id", "").equals(user.userId())) {
                Prefs.remove(pointerKey());
            }
        } catch (Exception e) { YxdLog.LogErr(TAG, "reset user failed: " + e); }
        user.clear();
        mirrorLegacy();
    }

    public void clearLoginRuntimeState(boolean keepCallbackHandler) {
        ui.userSessionCheck = false;
        ui.manualLoginConfirmed = false;
        // A floatShow of -1 is kept; any other value is reset to 0.
        if (ui.floatShow > -1) ui.floatShow = 0;
        // Passing true keeps the host's pending login callback across the clear.
        if (!keepCallbackHandler) callbackHandler = null;
    }

    /** Single local-clear implementation; no network. */
    public void logoutLocal(boolean suppressHostNotification, boolean keepCallbackHandler) {
        // Also cleared by clearLoginRuntimeState below; this sets it before resetUser runs.
        ui.manualLoginConfirmed = false;
        resetUser("logout");
        clearLoginRuntimeState(keepCallbackHandler);
        Prefs.remove("login_type");
        // Passing true lets callers clear state without the host's logout handler running.
        if (!suppressHostNotification) notifyHostIdentityChanged();
    }

    /** Clears local state, then revokes the session on the server; `onDone` runs after the request completes */
    public void logoutCurrentSession(Runnable onDone) {
        // Loads first so the captured credentials are the persisted ones, not an empty,
        // never-loaded user.
        ensureLoaded();
        // Captured before logoutLocal empties the user; the server request below uses only this
        // snapshot.
        Auth auth = captureAuth();
        if (!TextUtils.isEmpty(auth.userId)) DeviceSessions.forget(auth.userId);
        logoutLocal(false, false);
        // With neither a session id nor a token there is nothing to revoke, so onDone runs at
        // once.
        if (TextUtils.isEmpty(auth.sessionId) && TextUtils.isEmpty(auth.token)) {
            if (onDone != null) onDone.run();
            return;
        }
        ApiClient.post("/user/logout")
                .param("session_id", auth.sessionId)
                .auth(auth)
                .skipRefreshRetry()
                .execute(response -> {
                    // onDone runs whether the server call succeeded or failed.
                    if (onDone != null) onDone.run();
                });
    }

    public void endSessionForAccountSwitch() {
        // The user is not cleared here; these ids wait for the next landed login, which decides in
        // finishAccountSwitchLogout whether the switch happened.
        pendingSwitchUserId = user.userId();
        pendingSwitchSessionId = user.sessionId();
        invalidatePaymentIdentity("account_switch");
        clearRoleContext();
    }

    public boolean finishAccountSwitchLogout(String currentUserId) {
        // Both pending ids are cleared before any check, so each switch is handled at most once.
        String previousUserId = pendingSwitchUserId;
        String previousSessionId = pendingSwitchSessionId;
        pendingSwitchUserId = "";
        pendingSwitchSessionId = "";
        // Returns false without revoking when no switch was pending or the same user signed in
        // again.
        if (TextUtils.isEmpty(previousUserId)
                || previousUserId.equals(currentUserId == null ? "" : currentUserId)) return false;
        notifyHostIdentityChanged();
        DeviceSessions.forget(previousUserId);
        if (!TextUtils.isEmpty(previousSessionId)) {
            // Revokes the previous session without an auth snapshot; a failure is only logged.
            ApiClient.post("/user/logout")
                    .param("session_id", previousSessionId)
                    .skipRefreshRetry()
                    .execute(response -> {
                        if (!response.ok()) {
                            YxdLog.LogInfo(TAG, "switch: revoke previous session failed " + response);
                        }
                    });
        }
        return true;
    }

    public void abandonAccountSwitchLogout() {
        // Drops the pending switch so the next landed login neither notifies the host nor revokes
        // the old session.
        pendingSwitchUserId = "";
        pendingSwitchSessionId = "";
    }

    // =====================================================================
    // Coalesced refresh-login: concurrent callers with the same key share
    // one request and wait for its result.
    // =====================================================================
    public boolean refreshOnce(String refreshToken) {
        Future<Boolean> future;
        // Callers passing the same refresh token share one future; the task's finally must take
        // this lock, so its removal can only run after the put below.
        synchronized (refreshing) {
            future = refreshing.get(refreshToken);
            if (future == null) {
                future = Sdk.get().io().submit(() -> {
                    try {
                        // Preserves the login method and defers the host callback; the epoch is
                        // read when the task starts.
                        ApiResponse response = refreshLoginSync(SaveOptions.preserve(LoginEpoch.current()).defer());
                        return response != null && response.ok();
                    } finally {
                        synchronized (refreshing) { refreshing.remove(refreshToken); }
                    }
                });
                refreshing.put(refreshToken, future);
            }
        }
        // Any failure while waiting, including interruption, is reported as false.
        try { return future.get(); } catch (Exception e) { return false; }
    }

    public ApiResponse refreshLoginSync(SaveOptions options) {
        // No network call is made when the refresh session is missing or expired.
        if (!hasUsableRefreshSession()) {
            ApiResponse missing = new ApiResponse();
            missing.status = STATUS_STALE;
            missing.message = "refresh session missing";
            return missing;
        }
        // Snapshot used by landOnMain to reject a result if the identity changed during the
        // request.
        Identity before = currentIdentity();
        // A negative or absent epoch falls back to the current one.
        int startedEpoch = options != null && options.epoch >= 0 ? options.epoch : LoginEpoch.current();
        ApiResponse response = ApiClient.post("/user/login/refresh")
                .param("session_id", before.sessionId)
                .param("refresh_token", user.refreshToken())
                .skipAccessToken()
                .skipRefreshRetry()
                .executeSync();
        // Server failures are returned as they are, without landing.
        if (!response.ok()) return response;
        return landOnMain(response, before, startedEpoch, options, "refresh");
    }

    public void refreshLogin(SaveOptions options, LoginResultCallback callback) {
        Sdk.get().runOnIo(() -> {
            ApiResponse response = refreshLoginSync(options);
            Sdk.get().runOnMain(() -> {
                // The callback runs on the main thread and reads the user as landed.
                if (response.ok()) callback.onSuccess(user);
                else callback.onFailure(response);
            });
        });
    }

    /** Applies a login response on the main thread only if the identity has not changed since `before` */
    private ApiResponse landOnMain(ApiResponse response, Identity before, int startedEpoch,
                                   SaveOptions options, String source) {
        // One-element array so the main-thread lambda can replace the returned response.
        ApiResponse[] result = {response};
        CountDownLatch latch = new CountDownLatch(1);
        // The calling thread blocks on the latch until this block finishes.
        Sdk.get().runOnMain(() -> {
            try {
                JSONObject data = response.dataOrEmpty();
                // An identity change while the request was in flight discards the result.
                if (before != null && !identityKey().equals(before.key())) {
                    PaymentGeneration.reportSecurityEvent(source + "_identity_changed", "response");
                    throw new StaleLoginException("result discarded: identity changed");
                }
                // The response must belong to the same user and session it was requested for
                if (before != null
                        && (!data.optString("user_id", "").equals(before.userId)
                        || !data.optString("session_id", "").equals(before.sessionId))) {
                    // Reached when the server answered for a different user or session than the
                    // one captured in before.
                    PaymentGeneration.reportSecurityEvent(source + "_family_mismatch", "response");
                    throw new StaleLoginException("result discarded: session family mismatch");
                }
                // The caller's options object is modified: its epoch and source are overwritten
                // with this request's values.
                SaveOptions localOptions = options == null ? SaveOptions.preserve(startedEpoch) : options;
                localOptions.epoch = startedEpoch;
                localOptions.source = source;
                saveLoginResult(data, localOptions);
            } catch (StaleLoginException e) {
                ApiResponse stale = new ApiResponse();
                stale.status = STATUS_STALE;
                stale.message = e.getMessage();
                result[0] = stale;
            } finally {
                // Counted down in finally, so the waiting thread is released on exceptions too.
                latch.countDown();
            }
        });
        try { latch.await(); } catch (InterruptedException ignored) { }
        return result[0];
    }

    // ---- Quick-login --------------------------------------------------
    public void quickLogin(int startedEpoch, LoginResultCallback callback) {
        Sdk.get().runOnIo(() -> {
            // Starts at attempt 0, allowing the full retry schedule.
            ApiResponse response = quickLoginAttempt(startedEpoch, 0);
            Sdk.get().runOnMain(() -> {
                if (response.ok()) callback.onSuccess(user);
                else callback.onFailure(response);
            });
        });
    }

    private ApiResponse quickLoginAttempt(int startedEpoch, int attempt) {
        currentIdentity();
        // The provider sent is the stored login method, and the device id falls back to the SDK's.
        ApiResponse response = ApiClient.post("/user/login/quick")
                .param("provider", user.loginMethod())
                .param("session_id", user.sessionId())
                .param("device_id", TextUtils.isEmpty(user.deviceId())
                        ? Sdk.get().deviceId() : user.deviceId())
                .timeout(QUICK_LOGIN_TIMEOUT)
                .retryOnNetworkError(1)
                .skipRefreshRetry()
                .executeSync();
        // Checked after the request; a login or logout in the meantime makes any answer, success
        // or failure, stale.
        if (LoginEpoch.stale(startedEpoch)) {
            ApiResponse stale = new ApiResponse();
            stale.status = STATUS_STALE;
            stale.message = "identity changed";
            return stale;
        }
        // Passes no before snapshot, so only the epoch check in saveLoginResult guards this
        // landing.
        if (response.ok()) return landOnMain(response, null, startedEpoch, SaveOptions.preserve(startedEpoch), "quick");
        // A failed quick login falls back to the refresh session when it is still usable.
        if (hasUsableRefreshSession()) {
            // Falls back to the refresh session; a success or stale result ends here, any other
            // failure goes on to the retry check.
            response = refreshLoginSync(SaveOptions.preserve(startedEpoch));
            if (response.ok() || response.status == STATUS_STALE) return response;
        }
        // Retries only transient failures, sleeping per attempt; a sleep interrupt is ignored.
        if (LoginFailure.isTransient(response) && attempt < AUTO_LOGIN_RETRY_DELAYS.length) {
            try { Thread.sleep(AUTO_LOGIN_RETRY_DELAYS[attempt]); }
            catch (InterruptedException ignored) { }
            // Rechecked after sleeping so a retry never starts once the epoch has moved.
            if (LoginEpoch.stale(startedEpoch)) return response;
            return quickLoginAttempt(startedEpoch, attempt + 1);
        }
        return response;
    }

    // ---- Device account vault -------------------------------------------
    public boolean canResumeDeviceSession(String userId) {
        // Requires both a vaulted entry and auto-login consent for that user.
        return DeviceSessions.get(userId) != null && autoLoginEnabled(userId);
    }

    /** Refresh a previously authorized account without retyping credentials */
    public void resumeDeviceSession(String userId, SaveOptions options, LoginResultCallback callback) {
        DeviceSessions.Entry vaulted = DeviceSessions.get(userId);
        // Fails at once, on the caller's thread, with STATUS_STALE and no request.
        if (vaulted == null || !autoLoginEnabled(userId)) {
            ApiResponse missing = new ApiResponse();
            missing.status = STATUS_STALE;
            missing.message = "device session missing";
            callback.onFailure(missing);
            return;
        }
        // The epoch is fixed before the request so landing can reject results overtaken by another
        // login.
        int startedEpoch = options != null && options.epoch >= 0
                ? options.epoch : LoginEpoch.current();
        Sdk.get().runOnIo(() -> {
            ApiResponse response = ApiClient.post("/user/login/refresh")
                    .param("session_id", vaulted.sessionId)
                    .param("refresh_token", vaulted.refreshToken)
                    .skipAccessToken()
                    .skipRefreshRetry()
                    .executeSync();
            if (response.ok()) {
                JSONObject data = response.dataOrEmpty();
                // Lands only if the server answered for the vaulted user and session.
                if (data.optString("user_id", "").equals(userId)
                        && data.optString("session_id", "").equals(vaulted.sessionId)) {
                    response = landOnMain(response, null, startedEpoch,
                            options == null ? new SaveOptions() : options, "resume");
                } else {
                    PaymentGeneration.reportSecurityEvent("resume_family_mismatch", "response");
                    response = new ApiResponse();
                    response.status = STATUS_STALE;
                    response.message = "resume result discarded: session family mismatch";
                }
            } else if (!LoginFailure.isTransient(response) && !LoginEpoch.stale(startedEpoch)) {
                // Forgets the vault only if it still holds the same session and token, so a newer
                // entry saved meanwhile is kept.
                DeviceSessions.Entry latest = DeviceSessions.get(userId);
                if (latest != null && latest.sessionId.equals(vaulted.sessionId)
                        && latest.refreshToken.equals(vaulted.refreshToken)) {
                    DeviceSessions.forget(userId);
                }
            }
            // Final copy so the main-thread lambda can capture it.
            ApiResponse done = response;
            Sdk.get().runOnMain(() -> {
                if (done.ok()) callback.onSuccess(user);
                else callback.onFailure(done);
            });
        });
    }

    /** Advance UI ownership at a login-flow boundary and return its generation */
    public int beginLoginFlow(String startScreen) {
        // Bumping the epoch makes every login result started before this flow stale.
        LoginEpoch.bump();
        // The returned generation lets screens check with isCurrentLoginFlow that they still own
        // the UI.
        ui.generation++;
        ui.screen = startScreen == null ? "login_methods" : startScreen;
        ui.error = "";
        return ui.generation;
    }

    public boolean isCurrentLoginFlow(int generation) { return generation == ui.generation; }

    /** Routes the login UI to the screen for a normalized failure and returns that screen */
    public String enterLoginFromFailure(ApiResponse raw, boolean keepUser) {
        LoginFailure failure = LoginFailure.normalize(raw);
        String route = failure.kind;
        // Empty and provider_failed kinds both go back to the login methods screen.
        if (TextUtils.isEmpty(route) || "provider_failed".equals(route)) {
            route = "login_methods";
        }
        // With keepUser false the stored user and scoped payment state are erased before routing.
        if (!keepUser) resetUser("login_failure");
        ui.generation++;
        ui.screen = route;
        ui.error = failure.message;
        ui.failureDetails = failure.details;
        ui.traceId = failure.traceId;
        // Only that status keeps the failure details as a pending cancellation; any other clears
        // it.
        ui.pendingCancellation = failure.status == 51010
                ? failure.details : null;
        return route;
    }

    /** Records the account deletion and logs out locally */
    public void applyAccountDeletion(JSONObject data) {
        // Recorded before logoutLocal, which still sees the deleted user here.
        AccountCancellations.remember(data, user);
        logoutLocal(false, false);
        // Set after logoutLocal so the cancellation and screen are not changed again by the
        // logout.
        ui.pendingCancellation = null;
        ui.screen = "login_methods";
    }

    /** Server-refreshed fields only; authority is replaced by saveLoginResult */
    public void updateUser(JSONObject patch) {
        if (patch == null) return;
        // The patch itself is modified: token, session and expiry fields are removed so only
        // saveLoginResult can change them.
        patch.remove("yxdtoken");
        patch.remove("refresh_token");
        patch.remove("session_id");
        patch.remove("expire_in");
        patch.remove("refresh_expire_in");
        ServerText.decodeFields(patch);
        user.merge(patch);
        save();
    }

    public static long absoluteMillis(long value) {
        // Zero or negative means no expiry and gives 0. Values below 100_000_000_000 are taken as
        // seconds, e.g. 1_500_000_000 becomes 1_500_000_000_000; larger values are kept as
        // milliseconds.
        if (value <= 0) return 0L;
        return value < 100_000_000_000L ? value * 1000L : value;
    }
}
