/*
 * Runs in-app and subscription purchases through the Play Billing library and checks each one with
 * the game server before the item is granted or consumed. startGooglePay records a single
 * ActiveOrder and connects the BillingClient, queueing callers while a connection attempt is
 * running. It then resolves ProductDetails and launches the billing flow, and the outcome arrives
 * in purchasesUpdatedListener. Each purchased token goes through handlePurchase: the receipt is
 * posted, payment status is polled, and the purchase is consumed or acknowledged only after the
 * server confirms it. replenishInternal re-queries unfinished purchases, and finishActive reports
 * each order result to RechargeMgr.
 */
package com.mivivan.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.datastatistic.DataStatisticMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.net.ApiCallback;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.LoadingOverlay;
import com.mivivan.sdk.utils.ResUtil;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePay {
    private static final String CLASS_NAME = "GooglePay";
    /**
     * Result messages passed to RechargeMgr.googleResult; isPendingResult treats RESULT_PENDING
     * and RESULT_CONFIRMING as not-yet-final outcomes rather than failures.
     */
    public static final String RESULT_PENDING = "payment pending";
    public static final String RESULT_CONFIRMING = "order confirming, retry later";
    public static final String RESULT_ALREADY_SUBSCRIBED = "already subscribed";

    /**
     * Request paths handed to ApiClient.post: one for receipt verification, one for polling the
     * server-side payment status of an order.
     */
    private static final String RECEIPT_URL = "/pfuzhi/google";
    private static final String PAY_STATUS_URL = "/pfuzhi/order/paystatus";
    /**
     * Polling budgets for confirmWithServer. A live order sends up to 15 status requests spaced 2
     * s apart, which is about 28 s of waiting plus request time. A background replenish sends up
     * to 5 requests spaced 3 s apart.
     */
    private static final int CONFIRM_ATTEMPTS = 15;
    private static final long CONFIRM_INTERVAL_MS = 2000L;
    private static final int REPLENISH_CONFIRM_ATTEMPTS = 5;
    private static final long REPLENISH_CONFIRM_INTERVAL_MS = 3000L;
    /**
     * An active order older than 5 minutes (300000 ms) no longer blocks startGooglePay, so an
     * order whose result never arrived cannot lock purchasing forever.
     */
    private static final long ACTIVE_ORDER_STALE_MS = 5 * 60 * 1000L;
    /**
     * Minimum gap between unforced replenish runs; a forced run skips the check but still resets
     * lastReplenishAt.
     */
    private static final long REPLENISH_MIN_INTERVAL_MS = 30 * 1000L;
    /**
     * Shared retry budget. Connection setup retries up to 3 times after the first attempt, so
     * there are at most 4 startConnection calls. Consume and acknowledge get 3 attempts in total.
     * Receipt upload gets MAX_RETRY - 1 = 2 network retries.
     */
    private static final int MAX_RETRY = 3;
    private static final long RETRY_DELAY_MS = 1000L;
    private static final int PROFILE_MAX_LEN = 64;

    private static GooglePay instance;

    private BillingClient billingClient;
    private Context mContext;

    /** 当前进行中的充值，同时最多一笔。 */
    @Nullable
    private ActiveOrder active;
    /** 已解析 productDetail 的商品：productId -> ProductDetails。 */
    private final Map<String, ProductDetails> productDetailsMap = new ArrayMap<>();
    /**
     * Main-looper handler used for every delayed retry and poll, so rescheduled work runs on the
     * same thread as the runOnMain callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * orderId -> formatted price, accumulated across product-detail queries and pushed whole to
     * YxdSdkImpl; clearProductCache replaces it.
     */
    private JSONObject nativeProductInfo = new JSONObject();
    /**
     * SKU lists from the latest preloadProduct call, kept so checkAndQueryMissingProducts can
     * re-request any that did not resolve.
     */
    private List<String> skuInappList;
    private List<String> skuSubsList;
    /**
     * True while a delayed missing-product check is queued, so repeated preloads schedule only
     * one.
     */
    private boolean hasScheduledCheck = false;
    /** SKU → 订单号 反查表；preloadProduct 写入，回调上报商品价格时使用。 */
    private final Map<String, String> reverseOrderMap = new HashMap<>();
    /** 断线重连后置位，连回成功后自动补查一次未消耗购买。 */
    private boolean replenishAfterReconnect;
    /** 上次补查时间，用于节流，避免频繁触发重复补查。 */
    private long lastReplenishAt;
    /** 连接期间排队的等待者：[onReady, onFail]，连接结束时统一回调。 */
    private final List<Runnable[]> connectWaiters = new ArrayList<>();
    /**
     * connecting is true for the whole retry cycle of one connection attempt, so new callers only
     * join connectWaiters; connectRetryCount counts the retries in that cycle.
     */
    private boolean connecting;
    private int connectRetryCount;
    /** 正在后台处理（验单/补单）的票据，避免同一笔购买被重复处理。 */
    private final Set<String> inflightTokens = new HashSet<>();

    /**
     * Lazily created process-wide instance; synchronized so concurrent first calls cannot create
     * two BillingClient owners.
     */
    public static synchronized GooglePay getInstance() {
        if (instance == null) {
            instance = new GooglePay();
        }
        return instance;
    }

    /**
     * Receives the outcome of launchBillingFlow and any other purchase updates, re-posted to the
     * main thread. On OK, every returned purchase goes to handlePurchase, which decides for itself
     * whether it belongs to the active order. OK with an empty list fails the active order. Non-OK
     * codes are ignored when no order is active.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> Sdk.get().runOnMain(() -> {
        int code = billingResult.getResponseCode();
        YxdLog.LogInfo(CLASS_NAME, "onPurchasesUpdated code=" + code
                + " msg=" + billingResult.getDebugMessage()
                + " purchases=" + (purchases == null ? 0 : purchases.size()));
        // Snapshot of the active order; failActive clears active only while it still equals this
        // snapshot.
        ActiveOrder ao = active;
        if (code == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, null, "purchase");
                }
            } else if (ao != null) {
                failActive(ao, "no purchase returned");
            }
            return;
        }
        if (ao == null) {
            return;
        }
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            failActive(ao, "user canceled");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // 补查未消耗的购买
            YxdLog.LogInfo(CLASS_NAME, "ITEM_ALREADY_OWNED，补查未消耗购买");
            // Two queryPurchases calls follow, one for INAPP and one for SUBS. Each call
            // decrements this counter, and the order fails only after both have returned without a
            // purchase carrying this order id. force=true bypasses the 30 s throttle.
            ao.replenishTypesPending = 2;
            replenishInternal("already_owned", ao, true);
        } else {
            // Service-level failures also show the Play-unavailable toast before the order is
            // failed.
            if (isServiceUnavailable(code)) {
                toastGooglePlayUnavailable();
            }
            failActive(ao, "purchase failed: code=" + code + " " + billingResult.getDebugMessage());
        }
    });

    /** 建立 BillingClient 并发起连接。 */
    public void initGooglePay(Context context) {
        YxdLog.LogInfo(CLASS_NAME, "init Google Pay.");
        // Kept as passed in: launch falls back to it when it is an Activity, and
        // toastGooglePlayUnavailable does nothing while it is null.
        mContext = context;
        // The client is built once with the application context; enablePendingPurchases lets
        // PENDING purchases reach the listener so handlePurchase can report RESULT_PENDING.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context.getApplicationContext())
                    .setListener(purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
        }
        // A failed initial connection only logs through the waiters; a later purchase or replenish
        // call starts a new connection cycle.
        connectBillingServer(() -> YxdLog.LogInfo(CLASS_NAME, "Google Billing 初始化完成"), null);
    }

    /** 连接/重连 BillingClient，null 安全、带排队与最大重试。 */
    private void connectBillingServer(Runnable onReady, @Nullable Runnable onFail) {
        // Without initGooglePay there is no client, so the caller's failure path runs at once and
        // nothing is queued.
        if (billingClient == null) {
            if (onFail != null) {
                onFail.run();
            }
            return;
        }
        // An already-ready client answers synchronously; onReady then runs inside this call rather
        // than later.
        if (billingClient.isReady()) {
            onReady.run();
            return;
        }
        // Every caller is queued before the connecting check. A caller arriving mid-cycle is
        // answered together with the others when flushConnectWaiters runs at the end of that
        // cycle.
        connectWaiters.add(new Runnable[]{onReady, onFail});
        if (connecting) {
            return;
        }
        connecting = true;
        // The retry count is reset only when a new cycle starts, not on each retry.
        connectRetryCount = 0;
        startConnection();
    }

    /**
     * One connection attempt. The listener re-posts to the main thread, so connecting,
     * connectWaiters and connectRetryCount are always updated there.
     */
    private void startConnection() {
        YxdLog.LogInfo(CLASS_NAME, "BillingClient 连接中，重试次数: " + connectRetryCount);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                int code = result.getResponseCode();
                Sdk.get().runOnMain(() -> {
                    YxdLog.LogInfo(CLASS_NAME, "onBillingSetupFinished: " + code + " " + result.getDebugMessage());
                    if (code == BillingClient.BillingResponseCode.OK) {
                        connecting = false;
                        flushConnectWaiters(true);
                        onBillingReady();
                    } else if (connectRetryCount < MAX_RETRY) {
                        connectRetryCount++;
                        mHandler.postDelayed(() -> startConnection(), RETRY_DELAY_MS);
                    } else {
                        connecting = false;
                        YxdLog.LogInfo(CLASS_NAME, "BillingClient 连接失败，已达最大重试次数");
                        flushConnectWaiters(false);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                Sdk.get().runOnMain(() -> {
                    YxdLog.LogInfo(CLASS_NAME, "BillingService 断开，稍后重连");
                    // After a disconnect, the next successful setup triggers a forced replenish
                    // through onBillingReady, picking up purchases whose callbacks may have been
                    // missed.
                    replenishAfterReconnect = true;
                    // Reconnects 1 s later with no-op callbacks; anyone who needs the connection
                    // queues their own waiter.
                    mHandler.postDelayed(() -> connectBillingServer(() -> {}, null), RETRY_DELAY_MS);
                });
            }
        });
    }

    private void flushConnectWaiters(boolean success) {
        // The list is copied and cleared before running callbacks, because a callback may call
        // connectBillingServer and add a new waiter while iteration is in progress.
        List<Runnable[]> snapshot = new ArrayList<>(connectWaiters);
        connectWaiters.clear();
        for (Runnable[] waiter : snapshot) {
            // Each waiter is {onReady, onFail}; a null onFail is skipped.
            Runnable target = success ? waiter[0] : waiter[1];
            if (target != null) {
                target.run();
            }
        }
    }

    /** 连接建立成功后的收尾：重连后自动补查一次未消耗购买。 */
    private void onBillingReady() {
        if (replenishAfterReconnect) {
            replenishAfterReconnect = false;
            // Called with no order, so replenishInternal returns without querying while a purchase
            // is in progress.
            replenishInternal("reconnect", null, true);
        }
    }

    /** Google 充值（含订阅）入口。 */
    public void startGooglePay(SDKPayInfo payInfo, String itemCode, boolean subscription) {
        // A missing order id becomes "", which is still reported to RechargeMgr with "invalid
        // order".
        String orderId = payInfo != null && payInfo.getOrderId() != null ? payInfo.getOrderId() : "";
        if (payInfo == null || TextUtils.isEmpty(orderId) || TextUtils.isEmpty(itemCode)) {
            YxdLog.LogInfo(CLASS_NAME, "支付参数错误：orderId 或 sku 为空");
            RechargeMgr.getInstance().googleResult(orderId, false, "invalid order");
            return;
        }
        if (active != null) {
            // Only one order may run at a time. A second request within 5 minutes is rejected, for
            // example one made 90 s after the first. A later request silently replaces the older
            // order.
            if (System.currentTimeMillis() - active.startedAt < ACTIVE_ORDER_STALE_MS) {
                YxdLog.LogInfo(CLASS_NAME, "已有购买进行中: " + active.orderId);
                RechargeMgr.getInstance().googleResult(orderId, false, "payment in progress");
                return;
            }
            // 长时间没有结果的单视为无效，丢弃
            YxdLog.LogInfo(CLASS_NAME, "丢弃长时间没有结果的购买: " + active.orderId);
        }
        // The new order becomes active before connecting; callbacks holding a replaced order see
        // active != ao and stop.
        ActiveOrder ao = new ActiveOrder(payInfo, orderId, itemCode, subscription);
        active = ao;
        YxdLog.LogInfo(CLASS_NAME, "startGooglePay order=" + orderId + " sku=" + itemCode + " subscribe=" + subscription);
        // If the connection cycle fails, the order is ended with a toast; otherwise product
        // details are resolved on the main thread.
        connectBillingServer(() -> queryDetailsAndLaunch(ao), () -> {
            toastGooglePlayUnavailable();
            failActive(ao, "google play unavailable");
        });
    }

    /** 起流程前先查商品详情，并用真实类型决定是否订阅。 */
    private void queryDetailsAndLaunch(ActiveOrder ao) {
        // Identity check shared by the async steps: once the order has ended or been replaced, its
        // remaining callbacks do nothing.
        if (active != ao) {
            return;
        }
        String pType = ao.subscribe ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        ProductDetails cached = productDetailsMap.get(ao.sku);
        // A cached entry is reused only when its product type matches the requested one; otherwise
        // the details are queried again.
        if (cached != null && pType.equals(cached.getProductType())) {
            launch(ao, cached);
            return;
        }
        // The first query uses the caller's subscription flag; queryDetails may retry with the
        // other type.
        queryDetails(ao, pType, true);
    }

    /**
     * @param allowFallback 查不到时是否改查另一个类型。
     */
    private void queryDetails(ActiveOrder ao, String productType, boolean allowFallback) {
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(ao.sku)
                                .setProductType(productType)
                                .build()))
                .build();
        // The result is re-posted to the main thread and dropped if the order is no longer active.
        billingClient.queryProductDetailsAsync(params, (result, details) -> {
            Sdk.get().runOnMain(() -> {
                if (active != ao) {
                    return;
                }
                YxdLog.LogInfo(CLASS_NAME, "queryProductDetails(" + productType + ") code="
                        + result.getResponseCode() + " items=" + (details == null ? 0 : details.size()));
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && details != null && !details.isEmpty()) {
                    // Only one product id was requested, so the first entry is used; it is cached
                    // by its own product id.
                    ProductDetails pd = details.get(0);
                    productDetailsMap.put(pd.getProductId(), pd);
                    launch(ao, pd);
                    return;
                }
                // Example: a SKU passed with subscription=true but configured as a one-time
                // product returns no SUBS details, so INAPP is queried with allowFallback=false.
                // If that is also empty, the order fails with "product not found".
                if (allowFallback) {
                    String other = BillingClient.ProductType.SUBS.equals(productType)
                            ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS;
                    YxdLog.LogInfo(CLASS_NAME, "商品 " + ao.sku + " 不是 " + productType + "，改查 " + other);
                    queryDetails(ao, other, false);
                } else {
                    failActive(ao, "product not found: " + ao.sku);
                }
            });
        });
    }

    private void launch(ActiveOrder ao, ProductDetails pd) {
        if (active != ao) {
            return;
        }
        // The product type reported by Play replaces the caller's flag. resolveSubscription and
        // the already-owned message rely on the corrected value.
        boolean subscription = BillingClient.ProductType.SUBS.equals(pd.getProductType());
        ao.subscribe = subscription;

        BillingFlowParams.ProductDetailsParams.Builder pdParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(pd);
        if (subscription) {
            // Subscriptions need an offer token; when none is found the builder is used without
            // one.
            String offerToken = offerToken(pd);
            if (!TextUtils.isEmpty(offerToken)) {
                pdParams.setOfferToken(offerToken);
            }
        }
        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(pdParams.build()))
                .setObfuscatedProfileId(buildProfile(ao.orderId, subscription, ao.env));
        String userId = SessionManager.get().user().userId();
        // The user id is sent as the account id only when it is non-empty and at most 64
        // characters; otherwise it is left out.
        if (!TextUtils.isEmpty(userId) && userId.length() <= PROFILE_MAX_LEN) {
            flowBuilder.setObfuscatedAccountId(userId);
        }

        // The SDK's current activity is preferred; the stored context is used only if it is itself
        // an Activity.
        Activity activity = Sdk.get().activity();
        if (activity == null && mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        if (activity == null) {
            failActive(ao, "activity unavailable");
            return;
        }
        // An OK code here only means the purchase screen was shown; the real outcome arrives later
        // in purchasesUpdatedListener.
        BillingResult flowResult = billingClient.launchBillingFlow(activity, flowBuilder.build());
        int code = flowResult.getResponseCode();
        YxdLog.LogInfo(CLASS_NAME, "launchBillingFlow: " + code + " " + flowResult.getDebugMessage());
        if (code != BillingClient.BillingResponseCode.OK) {
            if (isServiceUnavailable(code)) {
                toastGooglePlayUnavailable();
            }
            failActive(ao, "launch billing failed: " + code + " " + flowResult.getDebugMessage());
        }
    }

    /** 透传给 Google 的订单信息，长度上限 64 字符；env 为空时不传 env。 */
    static String buildProfile(String orderId, boolean subscription, String env) {
        // Produces the compact JSON profile id and drops fields until it fits in 64 characters:
        // first "type", then "env". Example: a 40-character order id with type INAPP and no env
        // gives 15+40+15 = 70 characters. Removing type leaves 55, which is returned. order_id is
        // never dropped; an over-long result is logged and returned anyway.
        try {
            JSONObject json = new JSONObject();
            json.put("order_id", orderId);
            json.put("type", subscription ? "SUBS" : "INAPP");
            if (!TextUtils.isEmpty(env)) {
                json.put("env", env);
            }
            String full = json.toString();
            if (full.length() <= PROFILE_MAX_LEN) {
                return full;
            }
            json.remove("type");
            String noType = json.toString();
            if (noType.length() <= PROFILE_MAX_LEN) {
                return noType;
            }
            // 仍超长时去掉 env，只保留 order_id
            json.remove("env");
            String minimal = json.toString();
            if (minimal.length() > PROFILE_MAX_LEN) {
                YxdLog.LogErr(CLASS_NAME, "订单号过长，透传参数超过 64 字符: " + minimal);
            }
            return minimal;
        } catch (JSONException e) {
            // Hand-built fallback carrying only the order id.
            return "{\"order_id\":\"" + orderId + "\"}";
        }
    }

    /** 优先选不带 offerId（基础方案）的 offerToken。 */
    private String offerToken(ProductDetails pd) {
        // The first offer without an offer id, with a non-empty token, is returned at once.
        // Otherwise the first offer that has a token is used. "" is returned when there are no
        // usable offers.
        List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
        if (offers == null) {
            return "";
        }
        String fallback = "";
        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            if (offer == null || TextUtils.isEmpty(offer.getOfferToken())) {
                continue;
            }
            if (TextUtils.isEmpty(offer.getOfferId())) {
                return offer.getOfferToken();
            }
            if (TextUtils.isEmpty(fallback)) {
                fallback = offer.getOfferToken();
            }
        }
        return fallback;
    }

    /**
     * 对账主入口：onPurchasesUpdated 与 queryPurchasesAsync 共用。
     * 流程：提交票据验单 → 轮询服务端确认到账 → 消耗/确认 → 回调结果。
     */
    private void handlePurchase(Purchase purchase, @Nullable String pTypeHint, String source) {
        // The token is the de-duplication key for inflightTokens and also the consume/acknowledge
        // handle.
        String token = purchase.getPurchaseToken();
        String sku = firstSku(purchase);
        Profile profile = parseProfile(purchase);
        ActiveOrder ao = active;
        // The purchase belongs to the active order when its profile carries the same order id. If
        // the profile has no order id, a matching first SKU is enough. Example: active order with
        // SKU gem_100 and a purchase with an empty profile and SKU gem_100 counts as a match.
        boolean inOrder = ao != null && (ao.orderId.equals(profile.orderId)
                || (TextUtils.isEmpty(profile.orderId) && sku.equals(ao.sku)));
        ActiveOrder match = inOrder ? ao : null;
        // Unmatched purchases use the order id from their own profile, which may be "".
        String orderId = inOrder ? ao.orderId : profile.orderId;
        YxdLog.LogInfo(CLASS_NAME, "handlePurchase[" + source + "] sku=" + sku
                + " state=" + purchase.getPurchaseState() + " order=" + orderId
                + " active=" + inOrder);

        // A pending payment is reported to the active order as RESULT_PENDING and left untouched;
        // queryPurchases only re-handles it after it becomes PURCHASED.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (match != null) {
                finishActive(match, false, RESULT_PENDING);
            }
            return;
        }
        // Any other non-purchased state fails a matching order and is not processed.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            if (match != null) {
                failActive(match, "purchase state " + purchase.getPurchaseState());
            }
            return;
        }
        // Set.add returns false for a token already being processed. Every exit path after this
        // point removes the token again, so a later replenish can retry it.
        if (!inflightTokens.add(token)) {
            YxdLog.LogInfo(CLASS_NAME, "票据正在处理中，跳过");
            return;
        }
        // Decided after de-duplication; it selects the receipt PRODUCT_TYPE and whether to consume
        // or acknowledge.
        boolean subscription = resolveSubscription(pTypeHint, purchase, profile, match);

        // match is always null here, because a match takes the active order's non-empty id. The
        // receipt is sent, but nothing is polled, consumed or reported.
        if (TextUtils.isEmpty(orderId)) {
            // 无透传订单号，只提交票据
            YxdLog.LogErr(CLASS_NAME, "购买缺少透传订单号 sku=" + sku);
            submitReceipt(purchase, subscription, response -> inflightTokens.remove(token));
            return;
        }
        // The loading overlay is shown only for the player's own order; background replenishes
        // stay silent.
        if (match != null) {
            LoadingOverlay.showLoading();
        }
        // 验单通过后轮询确认到账，到账后消耗/确认并结束
        Runnable finalize = () -> confirmWithServer(orderId,
                match != null ? CONFIRM_ATTEMPTS : REPLENISH_CONFIRM_ATTEMPTS,
                match != null ? CONFIRM_INTERVAL_MS : REPLENISH_CONFIRM_INTERVAL_MS,
                (success, terminal, reason) -> {
                    // Only a confirmed payment moves on to consuming or acknowledging;
                    // finalizeEntitlement then releases the token.
                    if (success) {
                        finalizeEntitlement(purchase, subscription, orderId, match, token);
                        return;
                    }
                    // On refund, business failure or timeout the purchase is left unconsumed, and
                    // the token is released so a later replenish can submit it again.
                    inflightTokens.remove(token);
                    // 无论终态还是超时，均不消耗
                    YxdLog.LogInfo(CLASS_NAME, "订单 " + orderId + " 未确认到账（" + reason + "），购买保留待补单");
                    if (match != null) {
                        LoadingOverlay.hideLoading();
                        // 终态回传原因；超时提示稍后重试
                        finishActive(match, false, terminal ? reason : RESULT_CONFIRMING);
                    }
                });
        // 提交票据验单：通过后开始轮询确认；失败则结束本笔，不消耗，票据保留待补单
        submitReceipt(purchase, subscription, response -> {
            // Polling starts only after the receipt is accepted; a rejected or failed upload ends
            // here.
            if (response.ok()) {
                finalize.run();
                return;
            }
            inflightTokens.remove(token);
            // A network error takes priority over any server message; an empty message becomes
            // "receipt rejected".
            String reason = response.isNetworkError() ? "network error"
                    : (TextUtils.isEmpty(response.message) ? "receipt rejected" : response.message);
            YxdLog.LogInfo(CLASS_NAME, "票据提交失败（" + reason + "），购买保留待补单");
            if (match != null) {
                LoadingOverlay.hideLoading();
                if (response.isNetworkError()) {
                    SdkUtil.showNetErr(Sdk.get().context());
                }
                finishActive(match, false, reason);
            }
        });
    }

    /** 把 Google 的购买票据提交服务端验单。 */
    private void submitReceipt(Purchase purchase, boolean subscription, ApiCallback callback) {
        // The receipt wraps the raw purchase JSON and its signature with a product type,
        // serialized as a string parameter.
        String receipt;
        try {
            JSONObject json = new JSONObject();
            json.put("RESPONSE_CODE", 0);
            json.put("PRODUCT_TYPE", subscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP);
            json.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            json.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = json.toString();
        } catch (JSONException e) {
            // A JSON failure is returned as a network-error response, so handlePurchase reports it
            // as "network error".
            callback.onResult(ApiResponse.network(e, RECEIPT_URL));
            return;
        }
        // 30 s timeout per request, plus up to 2 retries on network errors only.
        ApiClient.post(RECEIPT_URL)
                .param("receipt", receipt)
                .timeout(30000)
                .retryOnNetworkError(MAX_RETRY - 1)
                .execute(callback);
    }

    /** 轮询服务端确认到账。success=true 才可消耗；terminal 区分终态未到账与超时未定论。 */
    private void confirmWithServer(String orderId, int attempts, long intervalMs, ConfirmCallback cb) {
        // Polls recursively: each attempt is one request, and the next call runs after intervalMs
        // with attempts reduced by one.
        ApiClient.post(PAY_STATUS_URL)
                .param("order_id", orderId)
                .timeout(15000)
                .execute(response -> {
                    if (response.ok()) {
                        // A missing pay_status reads as "0", which is neither confirmed nor
                        // terminal, so polling continues.
                        String status = response.dataOrEmpty().optString("pay_status", "0");
                        // Status "1" or "2" counts as paid; "3" ends polling with a terminal
                        // "order refunded" result.
                        if ("1".equals(status) || "2".equals(status)) {
                            cb.done(true, false, "");
                            return;
                        }
                        if ("3".equals(status)) {
                            cb.done(false, true, "order refunded");
                            return;
                        }
                    } else if (!response.isNetworkError() && !isSessionInvalid(response.status)) {
                        // 业务失败（非会话失效）：立即终止
                        cb.done(false, true, TextUtils.isEmpty(response.message) ? "order not found" : response.message);
                        return;
                    }
                    // Network errors, session-invalid codes and unresolved statuses reach this
                    // point. Example: starting at 15 attempts, the 15th unresolved response
                    // arrives with attempts=1 and reports a non-terminal "confirm timeout".
                    if (attempts <= 1) {
                        cb.done(false, false, "confirm timeout");
                        return;
                    }
                    mHandler.postDelayed(() -> confirmWithServer(orderId, attempts - 1, intervalMs, cb), intervalMs);
                });
    }

    /** 消耗/确认购买后收尾：本单关 loading 并回调结果；补单只记录日志。 */
    private void finalizeEntitlement(Purchase purchase, boolean subscription, String orderId,
                                     @Nullable ActiveOrder match, String token) {
        // Runs once consume or acknowledge has finished or given up. Only a matched order gets a
        // result callback and a purchase statistics event.
        Runnable finish = () -> {
            inflightTokens.remove(token);
            if (match != null) {
                LoadingOverlay.hideLoading();
                try {
                    // A statistics failure is logged and does not stop the success result.
                    DataStatisticMgr.getInstance().dataStatisticPurchase(mContext, match.payInfo.toPayEventJson());
                } catch (Exception e) {
                    YxdLog.LogErr(CLASS_NAME, "purchase event: " + e);
                }
                finishActive(match, true, "success");
            } else {
                YxdLog.LogInfo(CLASS_NAME, "补单完成 order=" + orderId);
            }
        };
        // Subscriptions are acknowledged so they keep renewing; one-time products are consumed so
        // they can be bought again.
        if (subscription) {
            acknowledgeWithRetry(purchase, 0, finish);
        } else {
            consumeWithRetry(purchase, 0, finish);
        }
    }

    private void consumeWithRetry(Purchase purchase, int attempt, Runnable finish) {
        // With the client disconnected the purchase is left unconsumed and the flow still
        // finishes; a later replenish may pick it up again.
        if (!billingClient.isReady()) {
            finish.run();
            return;
        }
        ConsumeParams params = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.consumeAsync(params, (result, token) -> Sdk.get().runOnMain(() -> {
            int code = result.getResponseCode();
            // ITEM_NOT_OWNED is treated as done, meaning the token is already consumed.
            if (code == BillingClient.BillingResponseCode.OK
                    || code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                YxdLog.LogInfo(CLASS_NAME, "consume 完成 " + firstSku(purchase) + " code=" + code);
                finish.run();
                return;
            }
            // Three attempts in total, 2 s apart; after the last one the flow still finishes,
            // without consuming.
            if (attempt + 1 < MAX_RETRY) {
                mHandler.postDelayed(() -> consumeWithRetry(purchase, attempt + 1, finish), RETRY_DELAY_MS * 2);
            } else {
                // 多次失败后仍结束流程，交由服务端消耗
                YxdLog.LogErr(CLASS_NAME, "consume 多次失败，交由服务端消耗: " + result.getDebugMessage());
                finish.run();
            }
        }));
    }

    private void acknowledgeWithRetry(Purchase purchase, int attempt, Runnable finish) {
        // An already-acknowledged purchase, or a disconnected client, finishes immediately without
        // a request.
        if (purchase.isAcknowledged() || !billingClient.isReady()) {
            finish.run();
            return;
        }
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, result -> Sdk.get().runOnMain(() -> {
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK
                    || code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                YxdLog.LogInfo(CLASS_NAME, "acknowledge 完成 " + firstSku(purchase) + " code=" + code);
                finish.run();
                return;
            }
            if (attempt + 1 < MAX_RETRY) {
                mHandler.postDelayed(() -> acknowledgeWithRetry(purchase, attempt + 1, finish), RETRY_DELAY_MS * 2);
            } else {
                // 多次失败后仍结束流程，交由服务端确认
                YxdLog.LogErr(CLASS_NAME, "acknowledge 多次失败，交由服务端确认: " + result.getDebugMessage());
                finish.run();
            }
        }));
    }

    /** 对外补单入口；已登录才查。 */
    public void replenish(String reason) {
        // Not forced, so the call is throttled to once per 30 s and skipped while an order is
        // active.
        replenishInternal(reason, null, false);
    }

    public void onResume() {
        // Same throttled silent replenish, triggered when the host resumes.
        replenishInternal("resume", null, false);
    }

    /**
     * 补查未消耗购买（queryPurchases）。
     *
     * @param ao    非 null 时为本单补查，两类都查完仍无本单票据则结束本单；null 为静默补单。
     * @param force true 跳过节流。
     */
    private void replenishInternal(String reason, @Nullable ActiveOrder ao, boolean force) {
        // Requires a built client and a logged-in session; a replenish for a specific order fails
        // that order instead.
        if (billingClient == null || !SessionManager.get().logged()) {
            if (ao != null) {
                failActive(ao, "not logged in");
            }
            return;
        }
        // Silent replenishes wait while an order is in progress, so they cannot race the live
        // purchase flow.
        if (ao == null && active != null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a resume 10 s after the last replenish is skipped, while one 31 s later runs
        // and resets the timer.
        if (!force && now - lastReplenishAt < REPLENISH_MIN_INTERVAL_MS) {
            return;
        }
        lastReplenishAt = now;
        connectBillingServer(() -> {
            // Both product types are always queried. When ao is set, its replenishTypesPending
            // must already be 2 so the pair of callbacks can count down to zero.
            queryPurchases(BillingClient.ProductType.INAPP, reason, ao);
            queryPurchases(BillingClient.ProductType.SUBS, reason, ao);
        }, () -> {
            if (ao != null) {
                failActive(ao, "google play unavailable");
            }
        });
    }

    private void queryPurchases(String productType, String reason, @Nullable ActiveOrder ao) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        // Each result is re-posted to the main thread; a failed query still counts down the
        // order's pending types.
        billingClient.queryPurchasesAsync(params, (result, purchases) -> Sdk.get().runOnMain(() -> {
            YxdLog.LogInfo(CLASS_NAME, "queryPurchases(" + productType + ")[" + reason + "] code="
                    + result.getResponseCode() + " count=" + (purchases == null ? 0 : purchases.size()));
            boolean matched = false;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    // Only purchased, unacknowledged purchases are handled; everything else is
                    // skipped, and pending ones are only logged.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                            && !purchase.isAcknowledged()) {
                        // Matching here uses only the profile order id, unlike handlePurchase,
                        // which also accepts a SKU match.
                        if (ao != null && ao.orderId.equals(parseProfile(purchase).orderId)) {
                            matched = true;
                        }
                        handlePurchase(purchase, productType, "replenish:" + reason);
                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        YxdLog.LogInfo(CLASS_NAME, "待付款购买 " + firstSku(purchase) + "，等待 Google 完成");
                    }
                }
            }
            if (ao != null) {
                ao.replenishMatched |= matched;
                ao.replenishTypesPending--;
                // Fails only when both queries have returned, neither found this order's purchase,
                // and the order is still active; RESULT_ALREADY_SUBSCRIBED is used for
                // subscriptions.
                if (ao.replenishTypesPending <= 0 && !ao.replenishMatched && active == ao) {
                    // 两类都查完仍无本单票据：已拥有，不能重复购买
                    failActive(ao, ao.subscribe ? RESULT_ALREADY_SUBSCRIBED : "item already owned");
                }
            }
        }));
    }

    private void failActive(ActiveOrder ao, String msg) {
        finishActive(ao, false, msg);
    }

    /** 唯一的"结束"出口：收起进行中锁并回调 RechargeMgr。 */
    private void finishActive(ActiveOrder ao, boolean success, String msg) {
        // active is cleared only if it is still this order, so a late result for a replaced order
        // is reported without ending the newer one.
        if (active == ao) {
            active = null;
        }
        YxdLog.LogInfo(CLASS_NAME, "result order=" + ao.orderId + " success=" + success + " msg=" + msg);
        RechargeMgr.getInstance().googleResult(ao.orderId, success, msg);
    }

    /** 预加载商品详情和价格。 */
    public void preloadProduct(JSONObject orderPackageList, List<String> skuInAppList, List<String> skuSubList) {
        YxdLog.LogInfo(CLASS_NAME, "preloadProduct 预加载商品");
        connectBillingServer(() -> {
            // The reverse map is rebuilt before querying, so prices from this preload are keyed by
            // the current order ids.
            buildReverseOrderMap(orderPackageList);
            if (skuInAppList != null && !skuInAppList.isEmpty()) {
                skuInappList = new ArrayList<>(skuInAppList);
                doQueryProductDetails(skuInAppList, BillingClient.ProductType.INAPP);
            }
            if (skuSubList != null && !skuSubList.isEmpty()) {
                skuSubsList = new ArrayList<>(skuSubList);
                doQueryProductDetails(skuSubList, BillingClient.ProductType.SUBS);
            }
            // One missing-product check runs 1.5 s after the queries start, repeating the query
            // once for SKUs that did not resolve.
            if (!hasScheduledCheck) {
                hasScheduledCheck = true;
                mHandler.postDelayed(() -> {
                    hasScheduledCheck = false;
                    checkAndQueryMissingProducts();
                }, 1500);
            }
        }, this::toastGooglePlayUnavailable);
    }

    /**
     * Collects SKUs from the latest preload lists that have no cached details and queries them
     * again once, per type.
     */
    private void checkAndQueryMissingProducts() {
        List<String> missingInApp = new ArrayList<>();
        List<String> missingSubs = new ArrayList<>();
        if (skuInappList != null) {
            for (String id : skuInappList) {
                if (!productDetailsMap.containsKey(id)) {
                    missingInApp.add(id);
                }
            }
        }
        if (skuSubsList != null) {
            for (String id : skuSubsList) {
                if (!productDetailsMap.containsKey(id)) {
                    missingSubs.add(id);
                }
            }
        }
        if (!missingInApp.isEmpty()) {
            YxdLog.LogInfo(CLASS_NAME, "补查缺失 Inapp 商品：" + missingInApp);
            doQueryProductDetails(missingInApp, BillingClient.ProductType.INAPP);
        }
        if (!missingSubs.isEmpty()) {
            YxdLog.LogInfo(CLASS_NAME, "补查缺失 Sub 商品：" + missingSubs);
            doQueryProductDetails(missingSubs, BillingClient.ProductType.SUBS);
        }
    }

    private void buildReverseOrderMap(JSONObject orderPackageList) {
        // orderPackageList maps order id to SKU and is inverted here. If two order ids share a
        // SKU, the one iterated last wins.
        reverseOrderMap.clear();
        if (orderPackageList == null) {
            return;
        }
        Iterator<String> it = orderPackageList.keys();
        while (it.hasNext()) {
            String orderId = it.next();
            reverseOrderMap.put(orderPackageList.optString(orderId, ""), orderId);
        }
    }

    private void doQueryProductDetails(List<String> skuIds, String productType) {
        if (skuIds == null || skuIds.isEmpty()) {
            return;
        }
        // Silently skipped when the client is not ready; there is no queueing here.
        if (!billingClient.isReady()) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String id : skuIds) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            Sdk.get().runOnMain(() -> {
                YxdLog.LogInfo(CLASS_NAME, "queryProductDetails(" + productType + ") code="
                        + billingResult.getResponseCode()
                        + " items=" + (productDetailsList != null ? productDetailsList.size() : 0));
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && productDetailsList != null) {
                    int before = nativeProductInfo.length();
                    for (ProductDetails details : productDetailsList) {
                        // Every returned detail is cached, but a price is recorded only for SKUs
                        // in the reverse map with a parsable price.
                        productDetailsMap.put(details.getProductId(), details);
                        String price = displayPrice(details, productType);
                        String orderId = reverseOrderMap.get(details.getProductId());
                        if (orderId != null && price != null) {
                            try {
                                nativeProductInfo.put(orderId, price);
                            } catch (JSONException ignored) {
                            }
                        }
                    }
                    // The whole accumulated map, including prices from earlier queries, is pushed
                    // whenever it is non-empty.
                    if (nativeProductInfo.length() > 0 && nativeProductInfo.length() >= before) {
                        YxdLog.LogInfo(CLASS_NAME, "preloadProduct nativeProductInfo: " + nativeProductInfo);
                        YxdSdkImpl.getInstance().onNativProductInfo(nativeProductInfo);
                    }
                }
            });
        });
    }

    /**
     * Formats the price from micros with two decimals, prefixed by the currency symbol or, if none
     * is known, the currency code. Example: 4990000 micros in USD gives the symbol followed by
     * "4.99". Subscriptions use the first pricing phase of the first offer. Any parsing exception
     * yields null.
     */
    private static String displayPrice(ProductDetails details, String productType) {
        try {
            long micros;
            String currency;
            if (BillingClient.ProductType.INAPP.equals(productType)) {
                ProductDetails.OneTimePurchaseOfferDetails offer = details.getOneTimePurchaseOfferDetails();
                if (offer == null) {
                    return null;
                }
                micros = offer.getPriceAmountMicros();
                currency = offer.getPriceCurrencyCode();
            } else {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                if (offers == null || offers.isEmpty()) {
                    return null;
                }
                ProductDetails.PricingPhase phase = offers.get(0).getPricingPhases().getPricingPhaseList().get(0);
                micros = phase.getPriceAmountMicros();
                currency = phase.getPriceCurrencyCode();
            }
            String symbol = CurrencySymbolMap.symbol(currency);
            return (symbol != null ? symbol : currency) + String.format(Locale.ENGLISH, "%.2f", micros / 1000000d);
        } catch (Exception e) {
            YxdLog.LogInfo(CLASS_NAME, "解析商品价格异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns "" when the purchase lists no products, so callers can compare it without null
     * checks.
     */
    private static String firstSku(Purchase purchase) {
        List<String> products = purchase.getProducts();
        return products != null && !products.isEmpty() ? products.get(0) : "";
    }

    /**
     * Parsed profile id; both fields stay "" when absent.
     */
    private static final class Profile {
        String orderId = "";
        String type = "";
    }

    /**
     * A missing or malformed profile id yields an empty Profile rather than an error.
     */
    private static Profile parseProfile(Purchase purchase) {
        Profile profile = new Profile();
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        String raw = accountIdentifiers != null ? accountIdentifiers.getObfuscatedProfileId() : null;
        if (TextUtils.isEmpty(raw)) {
            return profile;
        }
        try {
            JSONObject json = new JSONObject(raw);
            profile.orderId = json.optString("order_id", "");
            profile.type = json.optString("type", "");
        } catch (JSONException ignored) {
        }
        return profile;
    }

    /** 判断是否订阅：依次按查询类型、本单、商品详情、透传 type。 */
    private boolean resolveSubscription(@Nullable String pTypeHint, Purchase purchase,
                                        Profile profile, @Nullable ActiveOrder ao) {
        // Order of precedence: the product type that was queried, then the matched order, then the
        // first cached ProductDetails among the purchase's SKUs, then the "type" field from the
        // profile, compared ignoring case.
        if (pTypeHint != null) {
            return BillingClient.ProductType.SUBS.equals(pTypeHint);
        }
        if (ao != null) {
            return ao.subscribe;
        }
        for (String sku : purchase.getProducts()) {
            ProductDetails details = productDetailsMap.get(sku);
            if (details != null) {
                return BillingClient.ProductType.SUBS.equals(details.getProductType());
            }
        }
        return "SUBS".equalsIgnoreCase(profile.type);
    }

    /** 判断结果是否为待付款/待确认。 */
    public static boolean isPendingResult(String msg) {
        // Lets callers tell unfinished outcomes from failures when handling googleResult.
        return RESULT_PENDING.equals(msg) || RESULT_CONFIRMING.equals(msg);
    }

    /** 提示 Google Play 不可用。 */
    public void toastGooglePlayUnavailable() {
        // Does nothing before initGooglePay, since the message is read from resources through
        // mContext.
        if (mContext == null) {
            return;
        }
        SdkUtil.showToast(ResUtil.stringValue(mContext, "yxd_google_unavailable"));
    }

    /** 清空已查询的商品详情和 nativeProductInfo 缓存，确保下次重新拉取价格。 */
    public void clearProductCache() {
        // Only the caches are reset; reverseOrderMap and the stored SKU lists are kept until the
        // next preload.
        productDetailsMap.clear();
        nativeProductInfo = new JSONObject();
    }

    /** BILLING_UNAVAILABLE(3)/SERVICE_TIMEOUT(-3)/SERVICE_UNAVAILABLE(2)/SERVICE_DISCONNECTED(-1) 视为 Google Play 不可用。 */
    private static boolean isServiceUnavailable(int code) {
        return code == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                || code == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || code == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    }

    /** 会话失效类业务码 */
    private static boolean isSessionInvalid(int code) {
        return code == 51006 || code == 50019;
    }

    private interface ConfirmCallback {
        /**
         * @param success  true=服务端确认到账，可安全消耗
         * @param terminal 终态未到账（退款/业务失败）；false 为轮询超时未定论
         * @param reason   失败原因
         */
        void done(boolean success, boolean terminal, String reason);
    }

    /**
     * Mutable state of the one in-progress purchase; its identity is what the async callbacks
     * compare against active.
     */
    private static final class ActiveOrder {
        /**
         * Creation time used by startGooglePay's 5-minute staleness check.
         */
        final long startedAt = System.currentTimeMillis();
        final SDKPayInfo payInfo;
        final String orderId;
        final String sku;
        final String env;
        boolean subscribe;
        /** 尚未返回的补查商品类型数 */
        int replenishTypesPending;
        boolean replenishMatched;

        ActiveOrder(SDKPayInfo payInfo, String orderId, String sku, boolean subscribe) {
            this.payInfo = payInfo;
            this.orderId = orderId;
            this.sku = sku;
            this.subscribe = subscribe;
            // A null dev environment becomes "", which makes buildProfile leave env out.
            this.env = payInfo.getDevEnv() == null ? "" : payInfo.getDevEnv();
        }
    }
}
