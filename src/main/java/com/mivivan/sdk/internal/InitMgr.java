/*
 * Runs SDK initialization as a singleton state machine. initSdk stores the activity and app
 * credentials, then calls initializeLoginApp. That method rejects a missing appId or bad host
 * config, returns at once when the current appId is already initialized, and otherwise queues
 * callbacks so only one /game/init request is outstanding. request retries once through the backup
 * host on a network error. finish merges the response into app info, checks login methods and a
 * possible forced update, sets global flags and providers, then notifies every queued callback
 * with the same outcome.
 */
package com.mivivan.sdk.internal;

import android.text.TextUtils;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.utils.SdkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 初始化状态机。
 *
 * <ul>
 *   <li>同步执行初始化 —— setApp、initLocalLanguage、ensureLoaded、请求 <b>{@code /game/init}</b>，
 *       成功后再初始化 Facebook / Google 登录提供方，并初始化后台 (充值映射 / Firebase / FBDeepLink)。</li>
 *   <li>已初始化 (appId 匹配) 则立即回调成功；初始化中则并发请求时排队。</li>
 *   <li>成功后 {@code SDKGlobal.initState = true}。</li>
 * </ul>
 */
public final class InitMgr {

    private static final String CLASS_NAME = "InitMgr";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still share
     * one instance.
     */
    private static InitMgr instance;

    public interface InitCallback {
        void onReady();
        void onFailed(String reason);
    }

    private InitMgr() { }

    public static synchronized InitMgr getInstance() {
        if (instance == null) {
            instance = new InitMgr();
        }
        return instance;
    }

    /**
     * AppId of the last successful init, or empty when not initialized; isInitialized compares it
     * with the current appId, so switching appId makes the SDK report uninitialized without
     * calling invalidate.
     */
    private String initializedAppId = "";
    /**
     * True from the moment a caller starts a request until finish drains the queue; read and
     * written only while holding the waiting list's lock.
     */
    private boolean inFlight;
    /**
     * Callbacks waiting on the outstanding request; null callbacks are never added, so finish can
     * call every entry without a null check.
     */
    private final List<InitCallback> waiting = new ArrayList<>();

    // ============ 宿主完整初始化 ============

    /** 保存供 FB/Google provider init 及更新检查用的 Activity。 */
    private android.app.Activity activity;

    /** 已注册的下载完成广播接收器及其注册所用的 Context。 */
    private com.mivivan.sdk.utils.ApkReceiver apkReceiver;
    /**
     * The Context used for registration is kept so unregistering goes through the same Context
     * that registered the receiver.
     */
    private android.content.Context apkReceiverContext;

    /**
     * 宿主初始化：请求登录核心初始化，再跑后台初始化。
     */
    public void initSdk(android.app.Activity act, String appId, String key,
                        String deviceId, boolean apkUpdate) {
        // Stored for initProviders and isUpdate; isUpdate skips the update check when this is
        // null.
        this.activity = act;
        SDKGlobal.APK_UPDATE = apkUpdate;
        Sdk.get().attachActivity(act);

        Sdk.get().setApp(appId, key);
        SdkUtil.initLocalLanguage(act);
        SessionManager.get().ensureLoaded();

        // 成功/失败回调用 YxdSdkImpl 公开的共享入口
        initializeLoginApp(new InitMgr.InitCallback() {
            @Override
            public void onReady() {
                YxdSdkImpl.getInstance().onInitSuccess("init success (sdk 1.1.3, kernel v1.1)");
            }

            @Override
            public void onFailed(String reason) {
                YxdSdkImpl.getInstance().onInitFail("初始化失败(" + reason + ")");
            }
        });

        // 充值映射 / 数据统计 / Firebase / FBDeepLink
        com.mivivan.sdk.pay.RechargeMgr.getInstance().init(act);
        // These background inits are called right after initializeLoginApp, independent of whether
        // its callback reports success or failure.
        com.mivivan.sdk.datastatistic.DataStatisticMgr.getInstance().init(act);
        com.mivivan.sdk.push.FirebaseMessage.init(act);
        com.mivivan.sdk.ads.FBDeepLink.getInstance().deferredDeepLinking(act);
        // Google 渠道 UTM 上报
        com.mivivan.sdk.ads.GoogleDdl.getInstance().onCreate(act);
        com.mivivan.sdk.ads.GoogleUtm.getInstance();
        com.mivivan.sdk.ads.GoogleUtm.googleCollectAndUpload(act);
    }

    // ============ 初始化 ============

    /** 是否已初始化 (针对当前 {@code Sdk.get().appId()})。 */
    public boolean isInitialized() {
        // Example: initializedAppId "A" and current appId "B" gives false, so the next
        // initializeLoginApp sends a new request.
        return !TextUtils.isEmpty(initializedAppId) && initializedAppId.equals(Sdk.get().appId());
    }

    /** 让已初始化标记失效 (如换了 appId)。 */
    public void invalidate() {
        // After this, the next initializeLoginApp call skips the already-initialized shortcut and
        // requests /game/init again.
        initializedAppId = "";
    }

    /**
     * 请求 {@code /game/init}，成功后初始化 Facebook / Google 登录提供方。
     */
    public void initializeLoginApp(final InitCallback cb) {
        // The early checks run in order: missing appId, host config error, then already
        // initialized; each one answers the callback directly and never touches the queue or
        // inFlight.
        if (TextUtils.isEmpty(Sdk.get().appId())) {
            if (cb != null) {
                cb.onFailed("app_id is required");
            }
            return;
        }
        // 校验宿主配置，有误则直接失败
        String configError = com.mivivan.sdk.internal.YxdSdkImpl.getInstance().hostConfigError();
        if (configError != null) {
            com.mivivan.sdk.utils.YxdLog.LogErr(CLASS_NAME, configError);
            if (cb != null) {
                cb.onFailed(configError);
            }
            return;
        }
        if (isInitialized()) {
            if (cb != null) {
                cb.onReady();
            }
            return;
        }
        // Example: two calls arrive while nothing is in flight; the first sets inFlight and sends
        // the request, the second is only appended, and finish notifies both.
        synchronized (waiting) {
            if (cb != null) {
                waiting.add(cb);
            }
            if (inFlight) {
                return;
            }
            inFlight = true;
        }
        // Only the caller that actually starts the request resets the UI status, so queued callers
        // do not overwrite it.
        SessionManager.get().ui().initStatus = "loading";
        SessionManager.get().ui().initError = "";

        request(false);
    }

    /** 执行 {@code /game/init}；网络失败时用备用主机重试一次。 */
    private void request(boolean isRetry) {
        // retryOnNetworkError(1) is the client's own retry; the callback below adds one more
        // attempt on the backup host on top of it.
        ApiClient.post("/game/init")
            .param("platform", "android")
            .param("device_id", Sdk.get().deviceId())
            // init 不带 access_token
            .skipAccessToken()
            // init 失败不走刷新 token 重试
            .skipRefreshRetry()
            .retryOnNetworkError(1)
            .execute(resp -> {
                // 网络失败 -> 用备用主机重试一次
                if (resp.isNetworkError() && !isRetry
                        && !com.mivivan.sdk.internal.YxdSdkImpl.getInstance()
                                .isUseSecondUrlTag()
                        && com.mivivan.sdk.internal.YxdSdkImpl.getInstance().hasSecondHost()) {
                    // The retry needs a network error, a first attempt, a backup host not yet in
                    // use and a configured backup host. Setting the tag before retrying keeps
                    // later inits on the backup host, and isRetry=true stops a loop.
                    com.mivivan.sdk.internal.YxdSdkImpl.getInstance().setUseSecondUrlTag(true);
                    com.mivivan.sdk.utils.YxdLog.LogInfo(CLASS_NAME,
                            "init failed, retrying with the backup host");
                    request(true);
                    return;
                }
                // inFlight stays true during the backup retry, so callers arriving meanwhile keep
                // queuing and are answered by this single finish.
                finish(resp);
            });
    }

    private void finish(ApiResponse resp) {
        // A null error means success; each failure branch sets the text that every queued callback
        // receives.
        String error = null;
        if (resp.ok() && resp.data != null) {
            JSONObject dataJson = resp.data;
            // 先清除旧的 terms_url/privacy_url，再由 init 响应重新下发
            Sdk.get().appInfo().remove("terms_url", "privacy_url");
            // 合并 init 响应
            Sdk.get().appInfo().apply(dataJson);

            // device_id 由 init 下发，若响应里没有则保留本地的 deviceId
            Sdk.get().appInfo().put("device_id",
                    dataJson.optString("device_id", Sdk.get().deviceId()));

            // 使用 init 响应的 brand 设置全局 brand
            com.mivivan.sdk.core.Brand.apply(dataJson.optString("brand", "onegws"));

            // A successful response still counts as failure when the merged app info enables no
            // login method.
            if (LoginMethods.order(Sdk.get().appInfo()).isEmpty()) {
                error = "no login method enabled";
            }
        } else {
            if (resp.isNetworkError()) {
                error = "network error";
            } else {
                // Falls back to a generic reason when the server message is empty.
                error = TextUtils.isEmpty(resp.message) ? "init failed" : resp.message;
            }
        }

        // init 成功后检查更新 (需要更新则拦截后续流程)
        if (error == null && isUpdate()) {
            // The update check runs only when init otherwise succeeded; starting an update reports
            // failure, so initializedAppId stays empty and the next call requests again.
            error = "app update required";
        }

        if (error == null) {
            // Recording the appId makes later initializeLoginApp calls for this appId answer
            // onReady immediately.
            initializedAppId = Sdk.get().appId();
            SDKGlobal.initState = true;
            SessionManager.get().ui().initStatus = "ready";
            SessionManager.get().ui().initError = "";

            // 登录核心初始化完成后再初始化 Facebook / Google 登录提供方
            initProviders();

            // Google / Facebook 登录开关由 init 响应应用到 Sdk.get().appInfo() 后再读
            SDKGlobal.LOGIN_GOOGLE_VALUE = Sdk.get().appInfo().get("login_google");
            SDKGlobal.LOGIN_FACEBOOK_VALUE = Sdk.get().appInfo().get("login_facebook");

            // init 响应下发的悬浮按钮开关 -> SDKGlobal.showFloatBar
            SDKGlobal.showFloatBar = Sdk.get().appInfo().floatBar();
        } else {
            // Cleared on failure, so even an appId that was initialized before must run init
            // again.
            initializedAppId = "";
            SessionManager.get().ui().initStatus = "error";
            SessionManager.get().ui().initError = error;
        }

        List<InitCallback> pending;
        // The queue is copied and cleared under the lock, and callbacks run outside it. A callback
        // that calls initializeLoginApp again therefore sees inFlight=false and can start a fresh
        // request.
        synchronized (waiting) {
            pending = new ArrayList<>(waiting);
            waiting.clear();
            inFlight = false;
        }
        for (InitCallback cb : pending) {
            if (error == null) {
                cb.onReady();
            } else {
                cb.onFailed(error);
            }
        }
    }

    /** 初始化 Facebook / Google 登录提供方 (init 成功后调用)。 */
    private void initProviders() {
        // Falls back to the Sdk's attached activity when initSdk did not store one.
        android.app.Activity act = activity != null ? activity : Sdk.get().activity();
        if (act == null) {
            return; // 无可用 Activity 时跳过
        }
        try {
            // 按后台下发的 login_facebook/login_google 开关条件初始化
            if (Sdk.get().appInfo().isEnabled("login_facebook")) {
                com.mivivan.sdk.login.FacebookLogin.getInstance().init(act);
            }
            if (Sdk.get().appInfo().isEnabled("login_google")) {
                com.mivivan.sdk.login.GoogleLogin.getInstance().init(act);
            }
        } catch (Exception e) {
            // provider 初始化失败不影响已成立的初始化状态，仅记录日志
            com.mivivan.sdk.utils.YxdLog.LogErr(CLASS_NAME, "provider init failed: " + e);
        }
    }

    /** 注销已注册的下载完成广播接收器。 */
    private void unregisterApkReceiver() {
        if (apkReceiver != null) {
            try {
                // Unregisters through the Context that registered the receiver; the
                // IllegalArgumentException case covers a receiver that is already gone.
                apkReceiverContext.unregisterReceiver(apkReceiver);
            } catch (IllegalArgumentException ignored) {
                // 已被注销
            }
            apkReceiver = null;
            apkReceiverContext = null;
        }
    }

    /**
     * 更新检查：据 init 响应 {@code update_version} 检查更新，有更新则注册
     * {@code ApkReceiver} 下载完成广播，并按 {@code url_type} 调用 {@code AppUpdate.updateApk}。
     * 发起更新时返回 true 拦截初始化。
     */
    private boolean isUpdate() {
        // The update check is skipped when updating is disabled by the host or no activity was
        // stored.
        if (!SDKGlobal.APK_UPDATE || activity == null) {
            return false;
        }
        String sdkVersionName = Sdk.get().appInfo().get("update_version");
        if (!com.mivivan.sdk.utils.AppUpdate.checkUpdate(activity, sdkVersionName)) {
            return false; // 无更新
        }
        // 订阅下载完成广播 -> 触发安装
        com.mivivan.sdk.utils.ApkReceiver receiver =
                new com.mivivan.sdk.utils.ApkReceiver();
        android.content.IntentFilter filter = new android.content.IntentFilter(
                android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Any previous receiver is dropped first, so at most one download receiver is held at a
        // time.
        unregisterApkReceiver();
        // Android 13+ 显式声明接收器导出标志
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(receiver, filter, android.content.Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        apkReceiver = receiver;
        apkReceiverContext = activity;
        String typeString = Sdk.get().appInfo().get("url_type");
        // Without url_type no download is started, so the new registration is undone and init
        // continues normally.
        if (TextUtils.isEmpty(typeString)) {
            unregisterApkReceiver();
            return false;
        }
        try {
            // Example: url_type "abc" makes parseInt throw, so the receiver is unregistered and
            // false is returned, letting init succeed. Any updateApk exception does the same.
            com.mivivan.sdk.utils.AppUpdate.updateApk(
                    Sdk.get().appInfo().get("update_url"),
                    Integer.parseInt(typeString));
            // Returning true blocks init with "app update required" while the receiver stays
            // registered to handle the download-complete broadcast.
            return true;
        } catch (Exception e) {
            unregisterApkReceiver();
            return false;
        }
    }
}
