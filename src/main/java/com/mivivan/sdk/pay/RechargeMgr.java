/*
 * Entry point for purchases. recharge validates the request, wraps it in a PayOrder, and on the
 * main thread routes it to a GWC coin order, direct Google Play billing, the guest bind gate, or
 * the checkout sheet. Outcomes reach the host through onPaySuccess and onPayFail, either directly
 * or through a CheckoutListener. One Google purchase is tracked at a time: startGooglePay sets
 * googleOrder, googleListener, googleStartedAt and googleDirect, and googleResult clears them when
 * the order id matches. A guest's order waits in pendingGuestOrder until resumePendingPayment or
 * clearPendingPayment is called.
 */
package com.mivivan.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKConstant;
import com.mivivan.sdk.core.Locales;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.session.GuestAccount;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.LoadingOverlay;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.ui.account.AccountCenterDialog;
import com.mivivan.sdk.ui.pay.CheckoutSheetDialog;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.UiUtils;
import com.mivivan.sdk.utils.YxdLog;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class RechargeMgr {

    private static final String CLASS_NAME = "RechargeMgr";

    // 统一防重 reason 字符串
    public static final String PAYMENT_IN_PROGRESS = "payment in progress";
    private static final String USER_CANCELED = "user canceled";

    /**
     * Lazily created. The method is synchronized so concurrent first calls share one instance.
     */
    public static synchronized RechargeMgr getInstance() {
        if (instance == null) instance = new RechargeMgr();
        return instance;
    }

    private static RechargeMgr instance = null;
    private Activity activity;

    // Google 在途订单 —— 超过 GOOGLE_ORDER_STALE_MS 视为过期。
    private static final long GOOGLE_ORDER_STALE_MS = 5 * 60 * 1000L;
    private volatile PayOrder googleOrder;
    private CheckoutListener googleListener;
    private volatile long googleStartedAt;
    private volatile boolean googleDirect;

    private RechargeMgr() {}

    /**
     * Stores the fallback activity, which activity() uses when Sdk has no current one, and hands
     * it to GooglePay initialisation.
     */
    public void init(Activity act) {
        activity = act;
        GooglePay.getInstance().initGooglePay(act);
    }

    private Activity activity() {
        Activity cur = Sdk.get().activity();
        return cur != null ? cur : activity;
    }

    public void recharge(Context ctx, SDKPayInfo payInfo) {
        if (payInfo == null || !payInfo.checkParam()) {
            onPayFail("参数异常");
            return;
        }
        // A call flagged by SdkUtil.isDoubleCall returns without any callback to the host.
        if (SdkUtil.isDoubleCall()) {
            YxdLog.LogInfo(CLASS_NAME, "isDoubleClick=true");
            return;
        }
        final PayOrder order = new PayOrder(payInfo);
        // The PayOrder is built on the calling thread, so payInfo is read once there. Routing is
        // then posted to the main thread.
        Sdk.get().runOnMain(() -> route(order));
    }

    // ── 入口路由 ───────────────────────────────────────────
    private void route(PayOrder order) {
        SDKPayInfo payInfo = order.payInfo;
        // The order of checks matters. A GWC-currency order and an audit-mode order (auditStatus
        // 1) proceed without any login check. Login is checked only for the remaining cases, and
        // guests are diverted before the checkout sheet.
        if (SDKConstant.CURRENCY_GWC.equals(payInfo.getCurrency())) {
            createGwcOrder(order);
        } else if (payInfo.getAuditStatus() == 1) {
            // 审核模式 → 不走收银台，直接 Google Play。
            startGooglePay(order, hostListener(), true);
        } else if (!SessionManager.get().logged()) {
            onPayFail("not logged in");
        } else if (GuestAccount.isCurrentGuest()) {
            // 游客付款：先挂起订单并拉起账号中心绑定，
            // 绑定成功后由 resumePendingPayment 重开收银台。
            pendingGuestOrder = order;
            SessionManager.get().ui().guestPayGate = true;
            SessionManager.get().ui().guestBindThenPay = true;
            SessionManager.get().ui().accountCenterView = "";
            AccountCenterDialog.open(activity(), "");
        } else {
            openCheckout(order);
        }
    }

    /** 游客付款时等待账号绑定的挂起订单。 */
    private PayOrder pendingGuestOrder;

    /** 拉起收银台；zfmode 只有 Google Play 时跳过收银台直接拉起商店结算。 */
    private void openCheckout(PayOrder order) {
        Activity act = activity();
        if (act == null) { onPayFail("activity unavailable"); return; }
        // direct=true marks this as a store purchase without the sheet, which
        // directStorePurchaseInFlight reports.
        if (PayProviders.isNativeOnly(SessionManager.get().user().zfmode())) {
            YxdLog.LogInfo(CLASS_NAME, "zfmode 只有 Google Play，跳过收银台直接拉起商店结算");
            startGooglePay(order, nativeOnlyListener(), true);
            return;
        }
        CheckoutSheetDialog.open(act, order, hostListener());
    }

    /** 跳过收银台时的回调转译：订阅仍有效 / 渠道关闭时就地 toast，并按用户取消上报。 */
    private CheckoutListener nativeOnlyListener() {
        // No checkout sheet is shown on this path. The subscription-active and channel-disabled
        // reasons therefore get their toast here and reach the host as "user canceled". Other
        // failures pass through unchanged.
        return new CheckoutListener() {
            @Override
            public void onSuccess(String msg) { onPaySuccess(msg); }
            @Override
            public void onFail(String msg) {
                if ("subscription_active".equals(msg)) {
                    SdkToast.show(I18n.pay("pay.checkout.subscriptionActive"), 3000);
                    onPayFail(USER_CANCELED);
                } else if (CHANNEL_DISABLED.equals(msg)) {
                    SdkToast.show(I18n.pay("pay.checkout.channelUnavailable"), 3000);
                    onPayFail(USER_CANCELED);
                } else {
                    onPayFail(msg);
                }
            }
            @Override
            public void onClosed() { onPayFail(USER_CANCELED); }
        };
    }

    /** 绑定成功后：重开收银台、续完挂起的付款。 */
    public void resumePendingPayment() {
        // The field is read and cleared before dispatch, so a second call finds null and does
        // nothing. guestBindThenPay is reset even when nothing was pending.
        PayOrder o = pendingGuestOrder;
        pendingGuestOrder = null;
        SessionManager.get().ui().guestBindThenPay = false;
        if (o == null) return;
        final PayOrder order = o;
        Sdk.get().runOnMain(() -> openCheckout(order));
    }

    /** 绑定关闭/未绑成：作废挂起的付款单，按一次用户取消上报宿主。 */
    public void clearPendingPayment() {
        // The host gets one cancel per pending order. With nothing pending, only the flag is
        // reset.
        if (pendingGuestOrder != null) onPayFail(USER_CANCELED);
        pendingGuestOrder = null;
        SessionManager.get().ui().guestBindThenPay = false;
    }

    /** G 币下单使用的 pay_mode。 */
    private static final String YXDCOIN_PAYMODE = "2";

    private CheckoutListener hostListener() {
        return new CheckoutListener() {
            @Override public void onSuccess(String msg) { onPaySuccess(msg); }
            @Override public void onFail(String msg) { onPayFail(msg); }
            // Closing the sheet is reported to the host as a user cancel.
            @Override public void onClosed() { onPayFail(USER_CANCELED); }
        };
    }

    /** 组装下单接口参数；语言码按渠道经 [PayProviders#providerLocale] 转换。 */
    public Map<String, String> orderParams(PayOrder order, String provider) {
        // Numbers are sent as decimal strings (amount 1999 becomes "1999", subscribe "0" or "1").
        // An empty order currency falls back to the logged-in user's currency. For PayPal with UI
        // language "cn", both lang and locale become "zh-CN"; for Google the language is passed
        // unchanged. notify_url, product_detail and server_name are added only when non-empty.
        // pay_mode is added by the caller.
        Map<String, String> m = new LinkedHashMap<>();
        String lang = Locales.payLocale(Sdk.get().context());
        m.put("product_id", order.productId);
        m.put("product_name", order.productName);
        m.put("cp_order_id", order.cpOrderId);
        m.put("amount", String.valueOf(order.amount));
        m.put("currency", TextUtils.isEmpty(order.currency) ? SessionManager.get().user().currency() : order.currency);
        m.put("extra", order.ext);
        m.put("subscribe", String.valueOf(order.subscribe));
        m.put("server_id", String.valueOf(order.serverId));
        m.put("role_id", order.roleId);
        m.put("role_name", order.roleName);
        m.put("lang", PayProviders.providerLocale(provider, lang));
        m.put("platform", "android");
        if (!TextUtils.isEmpty(order.notifyUrl)) m.put("notify_url", order.notifyUrl);
        if (!TextUtils.isEmpty(order.payInfo.getProductDetail()))
            m.put("product_detail", order.payInfo.getProductDetail().trim());
        if (!TextUtils.isEmpty(order.payInfo.getServerName()))
            m.put("server_name", order.payInfo.getServerName());
        if (PayProviders.PAYPAL.equals(provider)) {
            m.put("locale", PayProviders.providerLocale(PayProviders.PAYPAL, lang));
            m.put("pay_method", "paypal");
            // 有 Custom Tabs 时附带回跳 scheme。
            if (CustomTabsLauncher.available(Sdk.get().context()))
                m.put("app_return", CustomTabsLauncher.returnScheme(Sdk.get().context()));
        }
        return m;
    }

    /**
     * G 币订单 —— 直接 POST /pfuzhi/order/create（pay_mode "2"），不使用收银台。
     * 成功即上报支付成功；失败时有 message 则 toast 并上报失败。
     */
    private void createGwcOrder(PayOrder order) {
        // pay_mode "2" matches yxdcoin's numeric alias in PayProviders. Any ok response counts as
        // a completed payment. The loading overlay is hidden before either branch runs.
        Map<String, String> m = orderParams(order, PayProviders.YXDCOIN);
        m.put("pay_mode", YXDCOIN_PAYMODE);
        LoadingOverlay.showLoading();
        ApiClient.post("/pfuzhi/order/create").params(m).timeout(30000).execute(r -> {
            LoadingOverlay.hideLoading();
            if (r.ok()) {
                markPayMethodSuccess(PayProviders.YXDCOIN);
                onPaySuccess("GWC币支付成功");
            } else {
                if (!TextUtils.isEmpty(r.message))
                    SdkToast.show(r.message, 2000);
                onPayFail(TextUtils.isEmpty(r.message) ? "create order failed" : r.message);
            }
        });
    }

    public void startGooglePay(PayOrder order, CheckoutListener listener) {
        // The public overload passes direct=false, so directStorePurchaseInFlight stays false for
        // these purchases.
        startGooglePay(order, listener, false);
    }

    private void startGooglePay(PayOrder order, CheckoutListener listener, boolean direct) {
        // 上一笔 Google 结算未结束且未过期 → 拒绝本次请求。
        if (googleOrder != null && System.currentTimeMillis() - googleStartedAt < GOOGLE_ORDER_STALE_MS) {
            YxdLog.LogInfo(CLASS_NAME, "Google 结算进行中，忽略新的请求");
            if (listener != null) listener.onFail("payment in progress");
            else onPayFail("payment in progress");
            return;
        }
        // State is recorded before the network call, so a request arriving while the order is
        // being created is already refused.
        googleOrder = order;
        googleListener = listener;
        googleDirect = direct;
        googleStartedAt = System.currentTimeMillis();
        Map<String, String> m = orderParams(order, PayProviders.GOOGLE);
        // "22" is Google's numeric mode code in PayProviders.
        m.put("pay_mode", "22");
        LoadingOverlay.showLoading();
        ApiClient.post("/pfuzhi/order/create").params(m).timeout(30000).execute(r -> {
            LoadingOverlay.hideLoading();
            if (!r.ok()) {
                // While this order is still googleOrder, its own orderId matches in googleResult,
                // so each failure branch also releases the in-flight state. The toasts run only
                // without a listener because that path reports straight to the host.
                if (isChannelDisabled(r)) {
                    // 渠道被关闭：没有 listener 时就地 toast。
                    if (listener == null)
                        SdkToast.show(I18n.pay("pay.checkout.channelUnavailable"), 3000);
                    googleResult(order.orderId, false, CHANNEL_DISABLED);
                } else if (r.status == STATUS_SUBSCRIPTION_ACTIVE) {
                    // 订阅仍有效：没有 listener 时就地 toast。
                    if (listener == null)
                        SdkToast.show(I18n.pay("pay.checkout.subscriptionActive"), 3000);
                    googleResult(order.orderId, false, SUBSCRIPTION_ACTIVE);
                } else {
                    String msg = TextUtils.isEmpty(r.message) ? "create order failed" : r.message;
                    // Network errors show the shared network message. Other errors show the server
                    // message, or "create order failed" when the server gives none.
                    if (r.isNetworkError()) SdkUtil.showNetErr(Sdk.get().context());
                    else SdkToast.show(msg, 2000);
                    googleResult(order.orderId, false, msg);
                }
                return;
            }
            // 取订单号、环境（同时写入 payInfo）与渠道端 productId。
            JSONObject o = r.dataOrEmpty();
            order.orderId = o.optString("order_id", "");
            order.payInfo.setOrderId(order.orderId);
            order.payInfo.setDevEnv(o.optString("env", "prod"));
            // A response without order_id ends the attempt. googleResult still matches because
            // googleOrder's orderId is the same field, now "".
            if (TextUtils.isEmpty(order.orderId)) { googleResult(order.orderId, false, "order id missing"); return; }
            order.channelProductId = o.optString("channel_product_id", "");
            // Falls back to the response's product_id, then to the game's productId. An empty
            // channel_product_id with no product_id yields order.productId.
            if (TextUtils.isEmpty(order.channelProductId)) order.channelProductId = o.optString("product_id", order.productId);
            // 服务端返回了订阅标记时以它为准。
            if (o.has("subscribe")) order.subscribe = "1".equals(o.optString("subscribe", "0")) ? 1 : 0;
            // googleOrder stays set until googleResult gets a matching id or the 300000 ms window
            // passes.
            GooglePay.getInstance().startGooglePay(order.payInfo, order.channelProductId, order.isSubscription());
        });
    }

    /** GooglePay 结果回调：与在途订单不符时（如补单）只记日志。 */
    void googleResult(String orderId, boolean success, String msg) {
        PayOrder o = googleOrder;
        // A result for another order, such as a replenishment or a replaced in-flight order, is
        // only logged. On a match, the order, listener and direct flag are cleared before calling
        // out, so the callback can start a new purchase. Success also records Google as the last
        // pay method. Without a listener the result goes to the host.
        if (o == null || orderId == null || !orderId.equals(o.orderId)) {
            YxdLog.LogInfo(CLASS_NAME, "Google 补单结果 order=" + orderId + " success=" + success + " msg=" + msg);
            return;
        }
        CheckoutListener l = googleListener;
        googleListener = null;
        googleOrder = null;
        googleDirect = false;
        if (success) markPayMethodSuccess(PayProviders.GOOGLE);
        if (l != null) {
            if (success) l.onSuccess(msg); else l.onFail(msg);
        } else {
            if (success) onPaySuccess(msg); else onPayFail(msg);
        }
    }

    public void onResume() { GooglePay.getInstance().onResume(); }

    /** Google 结算是否有等待结果的 listener。 */
    public boolean hasGoogleListener() { return googleListener != null; }

    /** 直接拉起商店的 Google 结算是否在途（且未过期）。 */
    public boolean directStorePurchaseInFlight() {
        // True only for purchases started with direct=true (audit mode or the native-only path)
        // that are still inside the 300000 ms window.
        return googleDirect && googleOrder != null && System.currentTimeMillis() - googleStartedAt < GOOGLE_ORDER_STALE_MS;
    }

    /** 参数不合法返回 "参数异常"；isDoubleCall 时返回 null；否则返回 PAYMENT_IN_PROGRESS。 */
    public String busyReply(SDKPayInfo payInfo) {
        // Uses the same checks as recharge: "参数异常" for bad parameters, and null where recharge
        // would silently drop a double call. Calling it also invokes isDoubleCall.
        if (payInfo == null || !payInfo.checkParam()) return "参数异常";
        if (SdkUtil.isDoubleCall()) return null;
        return PAYMENT_IN_PROGRESS;
    }

    /** 记住最近一次成功付款的渠道（也接受 pay_mode 码）；G 币不记。 */
    public void markPayMethodSuccess(String channel) {
        // Accepts an id or a mode code: "google" is used as is, and "22" becomes "google" through
        // providerForMode. Unknown values and yxdcoin (also reached from "2") are not saved.
        String id = PayProviders.get(channel) != null ? channel : PayProviders.providerForMode(channel);
        if (TextUtils.isEmpty(id) || PayProviders.YXDCOIN.equals(id)) return;
        SessionManager.get().saveLastPayProvider(id);
    }

    /** 最近一次成功付款的渠道 id。 */
    public String getLastSuccessPayType() { return SessionManager.get().lastPayProvider(); }
    public void preloadProduct(JSONObject productMap, List<String> sku, List<String> subs) { GooglePay.getInstance().preloadProduct(productMap, sku, subs); }
    public void queryPurchase() { GooglePay.getInstance().replenish("login"); }
    public void loadSysSubscribe() { UiUtils.loadSysSubscribe(activity()); }

    public void onPayFail(String msg) {
        YxdSdkImpl.getInstance().onPayFail(msg);
    }

    public void onPaySuccess(String msg) {
        YxdSdkImpl.getInstance().onPaySuccess(msg);
    }

    /** 服务端以 {@link #STATUS_SUBSCRIPTION_ACTIVE} 拒单时的 reason。 */
    public static final String SUBSCRIPTION_ACTIVE = "subscription_active";

    /** 服务端表示订阅仍有效的状态码。 */
    public static final int STATUS_SUBSCRIPTION_ACTIVE = 40011;
    /** 渠道被关闭时的 reason。 */
    public static final String CHANNEL_DISABLED = "pay_channel_disabled";

    /** 响应的 errorKey 是否为 PAY_CHANNEL_DISABLED。 */
    public static boolean isChannelDisabled(ApiResponse r) {
        // A null response returns false; the errorKey must match exactly, including case.
        return r != null && "PAY_CHANNEL_DISABLED".equals(r.errorKey);
    }
}
