/*
 * Singleton facade that the host app drives, passing each call on to the login, recharge, share,
 * statistics and session managers and sending their results back to the host. The order of setup
 * matters: applicationOnCreate loads the asset config and attaches the application, onCreate
 * records the activity, and only then can initialize hand off to InitMgr. Login, recharge and bind
 * calls store the caller's callback in a single slot field. The managers later answer through the
 * on…Result/on…Success/on…Fail methods, which read that slot, so a newer call replaces the
 * callback that an earlier call would have been answered on. Activity lifecycle methods fan out to
 * the attached IActivityCallback list and to the managers.
 */
package com.mivivan.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKConstant;
import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.datastatistic.DataStatisticMgr;
import com.mivivan.sdk.listeners.IActivityCallback;
import com.mivivan.sdk.listeners.IBindCallback;
import com.mivivan.sdk.listeners.ILoginCallback;
import com.mivivan.sdk.listeners.INativeShareCallBack;
import com.mivivan.sdk.listeners.IPayCallback;
import com.mivivan.sdk.listeners.ISDKListener;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.model.LoginUserInfo;
import com.mivivan.sdk.model.SdkConfig;
import com.mivivan.sdk.nft.NftLauncher;
import com.mivivan.sdk.pay.HostedCheckoutDialog;
import com.mivivan.sdk.pay.RechargeMgr;
import com.mivivan.sdk.pay.SDKPayInfo;
import com.mivivan.sdk.push.NotificationMgr;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.share.NativeShareInfo;
import com.mivivan.sdk.share.ShareMgr;
import com.mivivan.sdk.ui.LoadingOverlay;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.pay.CheckoutSheetDialog;
import com.mivivan.sdk.utils.FileUtils;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.UiUtils;
import com.mivivan.sdk.utils.YxdLog;

import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * SDK 内部业务入口实现（非对外 API）。
 */
public final class YxdSdkImpl {

    /**
     * Tag passed to YxdLog.LogInfo by this class.
     */
    private static final String CLASS_NAME = "YxdSdkImpl";

    /**
     * Created lazily by getInstance, which is synchronized on the class so that two threads racing
     * the first call get the same object.
     */
    private static YxdSdkImpl instance;

    // Each lifecycle loop walks a snapshot, so attaching a callback from another thread or from
    // inside a callback cannot break a loop that is running.
    private final List<IActivityCallback> mActivityCallbacks = new CopyOnWriteArrayList<>();

    public static synchronized YxdSdkImpl getInstance() {
        if (instance == null) {
            instance = new YxdSdkImpl();
        }
        return instance;
    }

    private YxdSdkImpl() {
    }

    /**
     * Set only by onCreate; getContext falls back to the Sdk's activity while this is null.
     */
    private Activity context;
    private ISDKListener mSdkListener;
    private ILoginCallback loginCallback;
    /**
     * Replaced by each recharge call except the busy case there. The pay result methods re-read it
     * on the main thread, so a result goes to whichever callback holds the slot when the posted
     * task runs.
     */
    private IPayCallback payCallback;
    private IBindCallback bindCallback;
    /**
     * getHost switches to the second host only when this is true and a non-empty second host is
     * configured.
     */
    private boolean useSecondUrlTag;
    private SdkConfig sdkConfig;

    private String adType;

    /**
     * Holds at most 32 waiting tasks. ThreadPoolExecutor adds threads beyond the 4 core threads
     * only once this queue is full, up to 64 threads. After that, submissions are rejected by the
     * default policy, which throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(32);

    /**
     * The counter is shared by all threads of the pool, so threads are named "AsyncTask #1",
     * "AsyncTask #2" and so on in creation order.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Static, so one pool serves the whole process; threads above the core count end after 30 idle
     * seconds.
     */
    public static final ThreadPoolExecutor threadPoolExecutor =
            new ThreadPoolExecutor(4, 64, 30, TimeUnit.SECONDS, workQueue, sThreadFactory);

    /**
     * May still return null when neither onCreate nor the Sdk has supplied an activity, which
     * initialize checks for.
     */
    public Activity getContext() {
        return context != null ? context : Sdk.get().activity();
    }

    /**
     * The contains check keeps one registration per callback, so no lifecycle event reaches it
     * twice; null is ignored.
     */
    public void attachActivityCallback(IActivityCallback callback) {
        if (callback != null && !mActivityCallbacks.contains(callback)) {
            mActivityCallbacks.add(callback);
        }
    }

    /**
     * A null listener is replaced by a no-op, so every later mSdkListener call has a target, but
     * results are then lost.
     */
    public void initialize(String appId, String appKey, String goodList, boolean isDebug, ISDKListener callback) {
        if (callback == null) {
            YxdLog.LogErr("initialize: listener is null, init/logout results will not be delivered");
            callback = new ISDKListener() {
                @Override
                public void initResult(int code, String message) {
                }

                @Override
                public void logoutResult(int type, String msg) {
                }
            };
        }
        // Without an activity it reports code 10004 and returns before storing the listener. Later
        // onInitFail or onInitSuccess calls therefore reach whatever listener was stored earlier,
        // if any.
        if (getContext() == null) {
            YxdLog.LogErr("initialize: call onCreate(Activity) before initialize");
            callback.initResult(10004, "call onCreate(Activity) before initialize");
            return;
        }
        // The listener is stored before InitMgr starts, so results reported through this class
        // have a target. NftLauncher shares it. A session identity change is reported to the host
        // as a logout with message "identity changed".
        mSdkListener = callback;
        NftLauncher.get().setListener(mSdkListener);
        SessionManager.get().setLogoutHandler(() -> onLogoutSuccess("identity changed"));
        final String bundleId = appId;
        final String serverSignatureKey = appKey;
        final String bunldlePid = goodList;
        final boolean logReport = isDebug;
        InitMgr.getInstance().initSdk(getContext(), bundleId, serverSignatureKey, bunldlePid, logReport);
    }

    public void login(ILoginCallback callback) {
        loginCallback = callback;
        // Calling login before initialization is only logged; the login still proceeds.
        if (!SDKGlobal.initState && !InitMgr.getInstance().isInitialized()) {
            YxdLog.LogErr("login called before initialization");
        }
        LoginMgr.getInstance().login();
    }

    public void switchAccount() {
        LoginMgr.getInstance().switchAccount();
    }

    public void deleteAccount(String token) {
        LoginMgr.getInstance().deleteAccount(token);
    }

    public void hideFloat() {
        LoginMgr.getInstance().hideFloatByHost();
    }

    public void recharge(Context context, SDKPayInfo info, IPayCallback callback) {
        // While a direct store purchase is running, a call with a different callback does not take
        // over the slot, so the running purchase still reports to its original callback. The new
        // caller gets busyReply as a failure on the main thread, or nothing if that reply is null.
        // A call with the same callback passes through to RechargeMgr.
        if (callback != payCallback && RechargeMgr.getInstance().directStorePurchaseInFlight()) {
            final String reply = RechargeMgr.getInstance().busyReply(info);
            YxdLog.LogInfo(CLASS_NAME,
                    "商店购买进行中（无收银台），本次 recharge 不换回调槽，reply=" + reply);
            if (reply != null && callback != null) {
                runOnMainThread(() -> callback.onPayFail(reply));
            }
            return;
        }
        payCallback = callback;
        RechargeMgr.getInstance().recharge(context, info);
    }

    public void preloadProduct(JSONObject extend, List<String> goodsIds, List<String> subsIds) {
        RechargeMgr.getInstance().preloadProduct(extend, goodsIds, subsIds);
    }

    public void loadSysSubscribe() {
        runOnMainThread(() -> RechargeMgr.getInstance().loadSysSubscribe());
    }

    public void openNft(final Activity activity) {
        NftLauncher.get().openHub(activity);
    }

    public void uploadEvent(String parameter) {
        DataStatisticMgr.getInstance().uploadEvent(parameter);
        // Only a valid JSON object string also becomes the session role context; other strings are
        // still uploaded, and the parse error is ignored.
        try {
            SessionManager.get().setRoleContext(new JSONObject(parameter));
        } catch (Exception ignore) {
        }
    }

    public void shareNative(Activity activity, NativeShareInfo shareInfo, INativeShareCallBack callBack) {
        runOnMainThread(() -> ShareMgr.getInstance().shareNative(activity, shareInfo, callBack));
    }

    public void showPlayStoreScoreUi(Activity activity) {
        runOnMainThread(() -> UiUtils.showPlayStoreScoreUi(activity));
    }

    public void sendLocalNotification(Activity activity, int time, String title, String message) {
        runOnMainThread(() -> NotificationMgr.getInstance().sendNotification(activity, time, title, message));
    }

    public void showWebView(Activity activity, String url, String title) {
        runOnMainThread(() -> HostedCheckoutDialog.open(activity, url, title, null));
    }

    public void onExit() {
        YxdLog.LogInfo(CLASS_NAME, "onExit");
    }

    public void showBindView(Activity activity) {
        LoginMgr.getInstance().openAccountCenter("guestBind");
    }

    public void getBindList(Context context, IBindCallback callback) {
        bindCallback = callback;
        // The result comes back through onBindListResult, which answers the callback stored on the
        // line above.
        LoginMgr.getInstance().getBindList(this::onBindListResult);
    }

    public void bindAccount(Context context, int type, IBindCallback callback) {
        bindCallback = callback;
        LoginMgr.getInstance().openAccountCenter("guestBind");
        // The callback is answered right after the account center opens, so it reports that the
        // view opened, not the outcome of a bind. For example, type 3 gives
        // {"opened":true,"platId":3}.
        try {
            JSONObject r = new JSONObject().put("opened", true).put("platId", type);
            onBindResult(r);
        } catch (Exception ignore) {
        }
    }

    public void setTurnstileInfo(String key, String value) {
        Sdk.get().appInfo().setTurnstile(key, value);
    }

    public void applicationOnCreate(Application app) {
        // Must run before anything that reads sdkConfig. When the config is marked encrypted, the
        // stored key is decrypted with SDKConstant.AES_KEY and kept under "yxd_encrypt_key".
        sdkConfig = FileUtils.getSdkConfig(app, "appinfo.properties");
        if (sdkConfig.isEncrypt()) {
            sdkConfig.put("yxd_encrypt_key", SdkUtil.decrypt(SDKConstant.AES_KEY, sdkConfig.getEncryptKey()));
        }
        Sdk.get().attachApplication(app, sdkConfig);
        DataStatisticMgr.getInstance().applicationOnCreate(app);
        // Overlay visibility changes are forwarded to LoginMgr.
        OverlayDialog.setOverlayListener(visible -> LoginMgr.getInstance().onOverlaysChanged(visible));
    }

    public String getHost() {
        // hasSecondHost also does the null check for the first branch. If the flag is on but no
        // second host is set, the primary host is used. If no config is loaded, the result is "".
        if (useSecondUrlTag && hasSecondHost()) {
            return sdkConfig.getSecondHost();
        } else {
            return sdkConfig != null ? sdkConfig.getHost() : "";
        }
    }

    public boolean hasSecondHost() {
        return sdkConfig != null && !TextUtils.isEmpty(sdkConfig.getSecondHost());
    }

    /**
     * 校验 assets 中 SDK_HOST 基址；非法时返回说明，合法为 {@code null}。
     */
    public String hostConfigError() {
        String host = sdkConfig != null ? sdkConfig.getHost() : "";
        if (TextUtils.isEmpty(host)) {
            return "SDK_HOST is required in assets/appinfo.properties";
        }
        String lower = host.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return "SDK_HOST must start with https:// (" + host + ")";
        }
        return null;
    }

    public boolean isEncrypt() {
        return sdkConfig != null && sdkConfig.isEncrypt();
    }

    public SdkConfig getSdkConfig() {
        // Returns a new empty config while none is loaded, so callers get a non-null value;
        // changes made to it are not kept.
        return sdkConfig != null ? sdkConfig : new SdkConfig();
    }

    public void onCreate(Activity activity) {
        // Must run before initialize, which needs this activity through getContext.
        context = activity;
        Sdk.get().attachActivity(activity);
        DataStatisticMgr.getInstance().onCreate(activity);
    }

    public void onStart() {
        DataStatisticMgr.getInstance().onStart(context);
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onStart();
        }
    }

    public void onResume() {
        // Attached callbacks run first, then the floating button, recharge, checkout sheet and NFT
        // launcher resume handling.
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onResume();
        }
        LoginMgr.getInstance().showFloat();
        RechargeMgr.getInstance().onResume();
        CheckoutSheetDialog.onHostResumed();
        NftLauncher.get().onHostResumed();
    }

    public void onPause() {
        DataStatisticMgr.getInstance().onPause(context);
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onPause();
        }
    }

    public void onStop() {
        DataStatisticMgr.getInstance().onStop(context);
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onStop();
        }
    }

    public void onDestroy() {
        // The login flag is cleared before LoginMgr tears down its state for the destroyed
        // activity.
        SDKGlobal.loginStatus = false;
        LoginMgr.getInstance().onActivityDestroyed();
        DataStatisticMgr.getInstance().onDestroy(context);
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onBackPressed() {
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onBackPressed();
        }
    }

    public void onNewIntent(Intent data) {
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onNewIntent(data);
        }
    }

    public void onRestart() {
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onRestart();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (IActivityCallback callback : mActivityCallbacks) {
            callback.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only NotificationMgr receives permission results; attached activity callbacks do not.
        NotificationMgr.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void setDebug(boolean isDebug) {
        SDKGlobal.DEBUG = isDebug;
    }

    public boolean isUseSecondUrlTag() {
        return useSecondUrlTag;
    }

    public void setUseSecondUrlTag(boolean useSecondUrlTag) {
        this.useSecondUrlTag = useSecondUrlTag;
    }

    public void runOnMainThread(Runnable r) {
        // All posting to the host callback in this class goes through here.
        Sdk.get().runOnMain(r);
    }

    public void showLoading() {
        LoadingOverlay.showLoading();
    }

    public void dismissDialog() {
        LoadingOverlay.hideLoading();
    }

    public void onInitFail(String content) {
        if (mSdkListener != null) {
            // Init results are delivered on the calling thread, unlike login, pay, logout and bind
            // results. Code 10004 is also the code initialize uses when no activity is present.
            mSdkListener.initResult(10004, content);
        }
    }

    public void onInitSuccess(String json) {
        if (mSdkListener != null) {
            mSdkListener.initResult(10005, json);
        }
    }

    public void onLoginFail(String content) {
        if (loginCallback != null) {
            runOnMainThread(() -> loginCallback.onLoginFail(10002, content));
        }
    }

    public void onLoginSuccess(JSONObject info) {
        // The flag is set at once, before the callback is posted.
        SDKGlobal.loginStatus = true;
        if (loginCallback != null) {
            // uid and token come from the result JSON and fall back to the session user when info
            // is null or the key is missing. The area fields and createdTime are read from the
            // session user, with createdTime becoming "0" when empty.
            runOnMainThread(() -> {
                User u = SessionManager.get().user();
                LoginUserInfo extend = new LoginUserInfo();
                extend.uid = info != null ? info.optString("user_id", u.userId()) : u.userId();
                extend.yxdToken = info != null ? info.optString("yxdtoken", u.token()) : u.token();
                extend.yxdCoinSwitch = Sdk.get().appInfo().yxdcoinSwitch();
                extend.messageToken = SDKGlobal.message_token;
                extend.areaSwitch = parseInt(u.get("area_switch"));
                extend.lastAreaCode = u.get("last_area_code");
                extend.areaList = u.get("area_list");
                extend.isNewUser = u.get("new_user");
                extend.createdTime = TextUtils.isEmpty(u.createdTime()) ? "0" : u.createdTime();
                loginCallback.onLoginSuccess(extend);
            });
        }
    }

    /**
     * For example, "1" gives 1, while null, "" or "abc" gives 0.
     */
    private static int parseInt(String value) {
        try {
            return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Logout is reported with code 100016, both for host-initiated logouts and for the session
     * identity change set in initialize.
     */
    public void onLogoutSuccess(String message) {
        if (mSdkListener != null) {
            runOnMainThread(() -> mSdkListener.logoutResult(100016, message));
        }
    }

    public void onPayFail(String message) {
        if (payCallback != null) {
            // The outer check only tests whether a callback existed at call time. The slot is
            // re-read when the task runs, so a cleared slot is skipped.
            runOnMainThread(() -> {
                IPayCallback cb = payCallback;
                if (cb != null) {
                    cb.onPayFail(message);
                }
            });
        }
    }

    public void onPaySuccess(String log) {
        if (payCallback != null) {
            runOnMainThread(() -> {
                IPayCallback cb = payCallback;
                if (cb != null) {
                    cb.onPaySuccess(log);
                }
            });
        }
    }

    /**
     * The deferred deep link and UTM maps are forwarded on the calling thread, not posted to the
     * main thread.
     */
    public void fbDdlResult(TreeMap map) {
        if (mSdkListener != null) {
            mSdkListener.fbDdlResult(map);
        }
    }

    public void googleDdlResult(TreeMap map) {
        if (mSdkListener != null) {
            mSdkListener.googleIRResult(map);
        }
    }

    public void googleUtmResult(TreeMap map) {
        if (mSdkListener != null) {
            mSdkListener.googleUTMResult(map);
        }
    }

    public void onDeleteAccount(int code, String msg) {
        if (mSdkListener != null) {
            runOnMainThread(() -> mSdkListener.deleteAccount(code, msg));
        }
    }

    public void onNativProductInfo(JSONObject json) {
        if (mSdkListener != null) {
            mSdkListener.nativeProductInfo(json);
        }
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }

    /**
     * getBindList and bindAccount share bindCallback, so only the most recently stored callback
     * receives either result.
     */
    public void onBindListResult(JSONObject result) {
        if (bindCallback != null) {
            runOnMainThread(() -> bindCallback.onGetBindListBack(result));
        }
    }

    public void onBindResult(JSONObject res) {
        if (bindCallback != null) {
            runOnMainThread(() -> bindCallback.onBindBack(res));
        }
    }

    /**
     * Single-method shape for receiving a bind list JSON, matching onBindListResult.
     */
    public interface BindListCallback {
        void onList(JSONObject result);
    }
}
