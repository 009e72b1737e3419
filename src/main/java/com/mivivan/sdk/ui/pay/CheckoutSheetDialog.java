/*
 * Runs one in-app checkout as a bottom sheet, from picking a payment provider through creating the
 * order, opening the external payment page, confirming with the server and reporting the result.
 * The static `current` points at the live sheet, so the static entry points (external return, host
 * resume, close) reach it from outside. Each flow step changes the `screen` string and calls
 * render, which rebuilds the whole sheet body from the dialog's fields. Every asynchronous step
 * captures `paymentAttemptToken` and drops its result if the token has moved on. `callbackSent`
 * limits the listener to one of onSuccess, onFail or onClosed.
 */
package com.mivivan.sdk.ui.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivan.sdk.config.HttpConfig;
import com.mivivan.sdk.core.Locales;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.datastatistic.DataStatisticMgr;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.pay.CheckoutListener;
import com.mivivan.sdk.pay.CustomTabsLauncher;
import com.mivivan.sdk.pay.GooglePay;
import com.mivivan.sdk.pay.GstoreDialog;
import com.mivivan.sdk.pay.HostedCheckoutDialog;
import com.mivivan.sdk.pay.PayOrder;
import com.mivivan.sdk.pay.PayProviders;
import com.mivivan.sdk.pay.RechargeMgr;
import com.mivivan.sdk.session.PaymentGeneration;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bottom-sheet checkout dialog. Renders the checkout, method-list, QR, processing,
 * confirming, network, success, subscription-active and error screens and drives
 * the flow: resolve provider -> request -> open external page -> poll -> success.
 *
 * <p>Asynchronous provider and status callbacks are guarded by an attempt token,
 * so stale responses are ignored once the attempt changes or the sheet closes.
 */

public final class CheckoutSheetDialog extends OverlayDialog
        implements PaymentGeneration.Listener {
    private static final String TAG = "CheckoutSheet";

    // -- Flow timeouts --
    private static final int PROCESSING_LONG_MS = 5000;
    /**
     * Timeout for the provider create-order request in requestProviderPayment. The GStore ticket
     * and product requests pass their own literal timeouts.
     */
    private static final int PAYMENT_CREATE_TIMEOUT = 30000;
    /**
     * Paystatus reads after a normal confirmation. pollPayStatus reads once at once and then once
     * per PAY_CONFIRM_INTERVAL, so 6 reads span 5 waits, about 25 seconds plus request time.
     */
    private static final int PAY_CONFIRM_ATTEMPTS = 6;
    /**
     * Paystatus reads when an unpaid handler is given, that is, when the external page closed
     * without an explicit return. 3 reads span 2 waits, about 10 seconds, before the handler runs.
     */
    private static final int PAY_CONFIRM_ATTEMPTS_ON_CLOSE = 3;
    /**
     * Wait between paystatus reads, in milliseconds. The wait starts only after the previous read
     * has answered, so reads never overlap.
     */
    private static final int PAY_CONFIRM_INTERVAL = 5000;
    /**
     * Short delay between the hosted page reporting it finished and the probe starting. A second
     * finish inside the window replaces the pending timer.
     */
    private static final int HOSTED_CLOSE_DELAY_MS = 200;
    /**
     * After this many milliseconds product info counts as settled even if the catalog request has
     * not answered. This lets the "paypal" pay button enable instead of waiting on a slow request.
     */
    private static final int PRODUCT_INFO_SETTLE_TIMEOUT = 5000;

    /**
     * Values of `screen`. render switches on them, and any unknown value falls through to the
     * checkout panel.
     */
    private static final String SCREEN_CHECKOUT = "checkout";
    private static final String SCREEN_METHODS = "methods";
    private static final String SCREEN_QR = "qr";
    private static final String SCREEN_PROCESSING = "processing";
    private static final String SCREEN_CONFIRMING = "confirming";
    private static final String SCREEN_NETWORK = "network";
    private static final String SCREEN_SUCCESS = "success";
    private static final String SCREEN_SUBSCRIPTION_ACTIVE = "subscriptionActive";
    private static final String SCREEN_ERROR = "error";

    // -- Submit-order APIs --
    private static final String STRIPE_PROBE_URL = "/pfuzhi/stripe/checkout/probe";
    /**
     * Server paystatus endpoint. checkPayStatus posts `order_id` to it and treats pay_status "1"
     * or "2" as paid.
     */
    private static final String PAY_STATUS_URL = "/pfuzhi/order/paystatus";
    /**
     * Catalog lookup used by loadProductPresentation to fetch the product's display name, image
     * and subscription flag.
     */
    private static final String PRODUCT_API_URL = "/pfuzhi/strpeelts/product";
    /**
     * Issues single-use GStore ticket URLs. gstoreFallbackToLegacy decides when the legacy
     * fragment URL is built instead.
     */
    private static final String GSTORE_TICKET_API_URL = "/gstore/ticket";

    // -- Currency --
    private static final List<String> STRIPE_ZERO_DECIMAL_CURRENCIES = Arrays.asList(
            "BIF", "CLP", "DJF", "GNF", "JPY", "KMF", "KRW", "MGA", "PYG", "RWF",
            "UGX", "VND", "VUV", "XAF", "XOF", "XPF");
    // Consolidated symbol map: RMB/CNY share ¥; unknown codes fall back to
    // "CODE " with the code uppercased (see formattedAmount).
    private static final Map<String, String> CURRENCY_SYMBOLS = new LinkedHashMap<>();
    static {
        // The lookup key is the uppercased display currency. For example USD 1999 formats as
        // "$19.99", JPY 1500 as "¥1500" because JPY is also zero-decimal, and SEK 1999 as "SEK
        // 19.99" through the code-plus-space fallback.
        CURRENCY_SYMBOLS.put("RMB", "¥");
        CURRENCY_SYMBOLS.put("CNY", "¥");
        CURRENCY_SYMBOLS.put("USD", "$");
        CURRENCY_SYMBOLS.put("HKD", "HK$");
        CURRENCY_SYMBOLS.put("TWD", "NT$");
        CURRENCY_SYMBOLS.put("MOP", "MOP$");
        CURRENCY_SYMBOLS.put("EUR", "€");
        CURRENCY_SYMBOLS.put("GBP", "£");
        CURRENCY_SYMBOLS.put("JPY", "¥");
        CURRENCY_SYMBOLS.put("KRW", "₩");
    }

    /**
     * Most recently opened sheet. onDismissed clears it only while it still equals that instance,
     * so an older sheet closing late cannot unhook a newer one.
     */
    private static CheckoutSheetDialog current;

    /**
     * All timers in this class are posted to and removed from this main-looper handler through
     * schedule and cancel.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Spinner and mark animations of the current screen. They are canceled on every render and on
     * dismiss so none keep running on views that were removed.
     */
    private final CheckoutWidgets.Animators animators = new CheckoutWidgets.Animators();
    /**
     * The caller's order object is mutated in place: orderId, payInfo's order id and, for catalog
     * products, subscribe.
     */
    private final PayOrder order;
    private final CheckoutListener listener;
    /**
     * Layout direction is read once at construction and applied to the page and to every row the
     * view builders create.
     */
    private final boolean rtl;

    private FrameLayout page;
    private View scrimView;
    private SheetLayout sheet;
    private ScrollView scroll;
    private LinearLayout content;
    /**
     * Bottom system inset from the latest window insets. applyScrollPadding adds it to the
     * scroll's bottom padding so the last action stays above the navigation bar.
     */
    private int bottomInset;
    /**
     * References into the currently rendered views. render nulls them before rebuilding, and
     * callers check for null before touching them.
     */
    private CheckoutViews.ProductHead head;
    private CheckoutViews.Panel panel;
    private TextView processingTitle;
    private TextView processingDesc;
    private StripeEmbedPanel stripeEmbed;
    /**
     * Set when the embedded panel reports it is unavailable. Only true is ever assigned, so for
     * the rest of this sheet's life buildPanel uses the plain panel for "stripe".
     */
    private boolean stripeEmbedUnavailable;
    private HostedCheckoutDialog hostedDialog;
    /**
     * True only while stopHostedCheckoutWatch itself dismisses the hosted dialog.
     * handleHostedCheckoutFinished returns early while it is set, so a dismissal we caused is not
     * treated as the user closing the page.
     */
    private boolean hostedWatchStopped;

    /**
     * Identity snapshot taken when the sheet opens. It keys the persisted session and saved order
     * id, and it is nulled on identity change and dismiss, after which contextCurrent rejects
     * every operation.
     */
    private CheckoutContext checkoutContext;
    private String screen = SCREEN_CHECKOUT;
    private String productImage = "";
    private String catalogProductName = "";
    /**
     * Becomes true once, on the product response or on the settle timeout, whichever comes first.
     */
    private boolean productInfoSettled;
    private Runnable productInfoSettleTimer;
    /**
     * Provider id whose panel is shown and paid with. An empty string means no provider is
     * available, and checkout then shows the empty state.
     */
    private String selectedProvider = "";
    private List<String> availableProviders = new ArrayList<>();
    private String rememberedProvider = "";
    private boolean fromProviderList;
    /**
     * The persisted in-progress attempt. While it is non-null, selectProvider and openProviderList
     * re-show that attempt instead of switching, and emitCloseCallback reports a close as closed
     * rather than failed.
     */
    private PaymentSession activePayment;
    /**
     * Attempt generation. Each new attempt, reset, expiry, identity change or dismiss increments
     * it, and every async callback compares its captured value to decide whether its result still
     * applies.
     */
    private int paymentAttemptToken;
    /**
     * True while a create, ticket or billing request or an embedded confirm is running. payHandle
     * ignores taps while it is set, and the panels render their pay button disabled.
     */
    private boolean paying;
    /**
     * Guards checkPayStatus so only one paystatus request is in flight. A second call reports
     * not-confirmed and not-answered immediately.
     */
    private boolean checkingStatus;
    private boolean processingLong;
    private String qrcode = "";
    /**
     * "0" means no payment, "2" a payment in progress and "1" paid. checkPayStatus may also store
     * other non-empty server values, and emitCloseCallback decides the close callback from it.
     */
    private String payStatus = "0";
    /**
     * URL of the last opened payment page. When non-empty, the processing screen offers "open
     * again" and shows the external-page wording.
     */
    private String externalPayUrl = "";
    private String errorMessage = "";
    /**
     * When true the error screen hides its retry action, as for expired sessions or an incomplete
     * embedded action.
     */
    private boolean errorExitOnly;
    /**
     * Order id shown on the error receipt. showError fills it only when it is empty, so
     * finishClosedPaymentAttempt can set the closed attempt's id first.
     */
    private String failedOrderId = "";
    private String stripeSessionId = "";
    /**
     * Message of a definite failure. With nothing paid or in progress, closing the sheet reports
     * it through onFail instead of onClosed.
     */
    private String settledFailure = "";
    /**
     * Once true, showSuccess does nothing more, and polling, probing and hosted-close handling
     * stop acting.
     */
    private boolean successHandled;
    /**
     * Guards finishClosedPaymentAttempt against running again while it is resetting and showing
     * its error.
     */
    private boolean closingPaymentFailure;
    /**
     * Ensures the listener receives at most one terminal callback. Each emit method checks and
     * sets it.
     */
    private boolean callbackSent;
    /**
     * The purchase statistic is sent at most once per sheet.
     */
    private boolean purchaseTracked;
    /**
     * Pending handler runnables kept so they can be replaced or removed. Each is canceled before
     * it is reassigned.
     */
    private Runnable processingTimer;
    private Runnable payStatusTimer;
    private Runnable hostedCheckoutCloseTimer;

    /**
     * Only stores the inputs. Views, context, providers and any restored session are set up in
     * createContent.
     */
    private CheckoutSheetDialog(Activity activity, PayOrder order, CheckoutListener listener) {
        super(activity);
        this.order = order;
        this.listener = listener;
        rtl = Locales.isRtl(activity);
    }

    /** Opens a new checkout sheet, dismissing any sheet that is still alive. */
    public static CheckoutSheetDialog open(Activity activity, PayOrder order, CheckoutListener listener) {
        CheckoutSheetDialog previous = current;
        if (previous != null && previous.isAlive()) {
            current.dismiss();
        }
        // The new sheet becomes `current` before show so the static entry points reach it as soon
        // as it is visible.
        CheckoutSheetDialog dialog = new CheckoutSheetDialog(activity, order, listener);
        current = dialog;
        dialog.show();
        return dialog;
    }

    /**
     * External-return entry point: while the current sheet is waiting on an external
     * tab, records "0" as returned and anything else as canceled. The result is
     * consumed when the host Activity resumes.
     */
    public static void onExternalReturn(String status, String productType) {
        // Reads `current` once, so a sheet opened later does not receive this result. The work is
        // handed to Sdk.runOnMain because it touches dialog state.
        CheckoutSheetDialog dialog = current;
        if (dialog == null || !dialog.isAlive()) return;
        Sdk.get().runOnMain(() -> dialog.handleExternalReturn(status));
    }

    /** Host Activity returned to the foreground; finishes a pending external-tab attempt. */
    public static void onHostResumed() {
        CheckoutSheetDialog dialog = current;
        if (dialog != null && dialog.isAlive()) {
            Sdk.get().runOnMain(dialog::handleHostResumed);
        }
    }

    /**
     * Set only when the "paypal" URL was launched in a custom tab. handleHostResumed consumes it,
     * and stopHostedCheckoutWatch clears it.
     */
    private boolean externalTabOpen;
    /**
     * Attempt token captured when the tab was launched. handleHostedCheckoutFinished drops the
     * result if the attempt has changed since.
     */
    private int externalTabToken;
    /** "returned" / "canceled" recorded by the external return; consumed on host resume. */
    private String externalTabResult = "";

    private void handleExternalReturn(String status) {
        // Ignored unless a custom tab is pending. This only records the outcome; the attempt
        // finishes when the host resumes.
        if (!externalTabOpen) return;
        externalTabResult = "0".equals(status) ? "returned" : "canceled";
    }

    private void handleHostResumed() {
        // Clearing the flag first makes a second resume do nothing. With no recorded return the
        // result is "closed", and only "returned" later skips the unpaid handler. For example
        // status "0" leads to "returned" and 6 paystatus reads, while no return leads to "closed",
        // 3 reads and then a cancel if the server answers unpaid.
        if (!externalTabOpen) return;
        externalTabOpen = false;
        String result = TextUtils.isEmpty(externalTabResult) ? "closed" : externalTabResult;
        externalTabResult = "";
        handleHostedCheckoutFinished(externalTabToken, result);
    }

    /** True while a checkout sheet is shown. */
    public static boolean isOpen() {
        CheckoutSheetDialog dialog = current;
        return dialog != null && dialog.isAlive();
    }

    /** Close any visible checkout sheet. */
    public static void closeIfOpen() {
        CheckoutSheetDialog dialog = current;
        // closeHandle itself returns when the sheet is no longer alive, so no alive check is
        // needed here.
        if (dialog != null) dialog.closeHandle();
    }

    @Override
    protected void onBackRequested() {
        // Back goes through the same path as the scrim tap, so a terminal callback is sent before
        // dismissing.
        closeHandle();
    }

    @Override
    protected View createContent(Context context) {
        page = new android.widget.FrameLayout(context);
        page.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        page.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // Stores the bottom inset and reapplies the padding each time insets arrive. The insets
        // are returned unconsumed.
        page.setOnApplyWindowInsetsListener((v, insets) -> {
            bottomInset = insets.getSystemWindowInsetBottom();
            applyScrollPadding();
            return insets;
        });

        // Tapping the underlay closes the sheet.
        scrimView = Ui.scrim(context, CheckoutStyle.SCRIM);
        // Tapping outside the sheet closes it through closeHandle, which emits the close callback.
        scrimView.setOnClickListener(v -> closeHandle());
        page.addView(scrimView);

        sheet = new SheetLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        // -1 is the colour int for opaque white, giving a white sheet with rounded top corners.
        sheet.setBackground(Ui.roundedTop(-1, CheckoutStyle.px(65)));
        sheet.setElevation(Ui.dpf(16));
        // A clickable sheet consumes taps on its empty areas, so they do not reach the scrim below
        // and close the sheet.
        sheet.setClickable(true);
        // Width is capped at 540dp. On a 1080 px phone at density 3 the cap is 1620 px, so the
        // sheet is full width; on a 2560 px tablet at density 2 it is 1080 px.
        int sheetWidth = Math.min(Ui.screenWidth(), Ui.dp(540));
        // -2 is wrap_content. The height follows the content, and SheetLayout.onMeasure caps it at
        // 92% of the screen.
        sheet.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                sheetWidth,
                -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        page.addView(sheet);

        // Grabber row: dragging it pulls the sheet down to close.
        FrameLayout grabRow = new FrameLayout(context);
        grabRow.setLayoutParams(Ui.lp(-1, -2));
        grabRow.setPadding(0, CheckoutStyle.dpx(55), 0, CheckoutStyle.dpx(55));
        grabRow.setContentDescription(translate("backGame"));
        // The handle's background switches to the active colour while a drag runs and back when it
        // ends.
        handle = new View(context);
        handle.setBackground(Ui.pill(CheckoutStyle.HANDLE));
        handle.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                CheckoutStyle.dpx(100), CheckoutStyle.dpx(12), Gravity.CENTER));
        grabRow.addView(handle);
        grabRow.setOnTouchListener((v, e) -> onGrabberTouch(e));
        sheet.addView(grabRow);

        // Scrollable content.
        content = Ui.column(context);
        content.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -2));
        // fillViewport false keeps the scroll only as tall as its content, so short screens give a
        // short sheet.
        scroll = Ui.scroll(context, content);
        scroll.setFillViewport(false);
        scroll.setLayoutParams(Ui.lp(-1, -2));
        // Applied once now with a zero inset; the insets listener reapplies it when real insets
        // arrive.
        applyScrollPadding();
        sheet.addView(scroll);

        // The context must exist before restoring the saved order or session, because both are
        // keyed by it.
        checkoutContext = CheckoutContext.create(order);
        // Receives identity-generation changes. onDismissed removes the listener.
        PaymentGeneration.addListener(this);
        // Reuse an order id saved for this checkout context.
        if (TextUtils.isEmpty(order.orderId)) {
            String saved = PaymentSession.loadOrder(checkoutContext);
            if (!TextUtils.isEmpty(saved)) {
                order.orderId = saved;
                order.payInfo.setOrderId(saved);
            }
        }
        // Order matters here. Providers are resolved before the initial selection.
        // restoreActivePayment may override the provider and switch to processing. render comes
        // last so it shows the final state.
        initProviders();
        selectInitialProvider();
        loadProductPresentation();
        restoreActivePayment();
        render();
        // Slide the sheet in once it has been measured.
        sheet.setVisibility(View.INVISIBLE);
        sheet.post(() -> {
            if (!isAlive()) return;
            sheet.setVisibility(View.VISIBLE);
            // The sheet starts 10% of its height below rest, for example at 1320 px for a 1200 px
            // sheet, or at 400dp if it has not been measured.
            float offscreen = sheet.getHeight() > 0 ? sheet.getHeight() * 1.1f : Ui.dp(400);
            sheet.setTranslationY(offscreen);
            // With reduced motion the duration is 0, so the sheet appears in place.
            sheet.animate().translationY(0).setDuration(Anim.reduceMotion() ? 0 : 340)
                    .setInterpolator(CheckoutStyle.EASE_SHEET).withEndAction(null).start();
        });
        return page;
    }

    private void applyScrollPadding() {
        if (scroll == null) return;
        // The bottom padding adds the system inset, and clipToPadding false lets content scroll
        // through the padded area.
        scroll.setPadding(CheckoutStyle.dpx(50), CheckoutStyle.dpx(5),
                CheckoutStyle.dpx(50), CheckoutStyle.dpx(50) + bottomInset);
        scroll.setClipToPadding(false);
    }

    @Override protected void onDismissed() {
        // The teardown order matters. The token bump drops every in-flight callback, and timers
        // and dialogs stop before the listener is removed. A closed callback goes out only if no
        // terminal callback was sent, and the context is cleared so late work fails
        // contextCurrent.
        destroyStripeEmbed();
        // Generation-guarded async callbacks must not outlive the sheet.
        paymentAttemptToken++;
        cancelSheetDrag();
        cancel(sheetDismissTimer);
        clearTimers();
        stopHostedCheckoutWatch();
        closeGstoreDialog();
        animators.cancelAll();
        PaymentGeneration.removeListener(this);
        if (!callbackSent) {
            emitClosed();
        }
        checkoutContext = null;
        if (current == this) current = null;
    }

    /* ============================ Runnable -> Handler helpers ============================ */

    private void schedule(Runnable r, long delayMs) {
        // Null-safe so callers can pass fields that were never assigned.
        if (r != null) handler.postDelayed(r, delayMs);
    }

    private void cancel(Runnable r) {
        if (r != null) handler.removeCallbacks(r);
    }

    /** Cancels the processing, pay-status and hosted-close timers. */
    private void clearTimers() {
        // The product-settle and drag-dismiss timers are not covered here and are canceled
        // separately.
        cancel(processingTimer);
        cancel(payStatusTimer);
        cancel(hostedCheckoutCloseTimer);
    }

    /* ============================ Small helpers ============================ */

    private static String translate(String key) { return CheckoutViews.t(key); }

    /** The display currency for the current UI context. */
    private String displayCurrency() {
        // The order's currency wins, then the user's, then "USD". Uppercasing uses Locale.US so
        // locale-specific case rules do not change the code, for example "usd" becomes "USD".
        String currency = TextUtils.isEmpty(order.currency)
                ? SessionManager.get().user().currency() : order.currency;
        if (TextUtils.isEmpty(currency)) currency = "USD";
        return currency.toUpperCase(java.util.Locale.US);
    }

    /** Requires a non-empty product id. */
    private boolean orderReady() {
        // A null, empty or whitespace-only product id is not ready, and checkout then shows the
        // order-missing state instead of a panel.
        return !TextUtils.isEmpty(order.productId == null ? "" : order.productId.trim());
    }

    private String productName() {
        // The catalog name wins, then the order's name, then its product id, then a translated
        // fallback.
        if (!TextUtils.isEmpty(catalogProductName)) return catalogProductName;
        if (!TextUtils.isEmpty(order.productName)) return order.productName;
        if (!TextUtils.isEmpty(order.productId)) return order.productId;
        return translate("productFallback");
    }

    private String successOrderId() {
        // The server order id once known, otherwise the caller's order id, otherwise "". Paystatus
        // and probes skip their request when this is empty.
        return !TextUtils.isEmpty(order.orderId) ? order.orderId
                : (order.cpOrderId == null ? "" : order.cpOrderId);
    }

    private String rechargeTarget() {
        // Role name, then the user's nickname, then the account name, shown as the recharge target
        // in the product head.
        if (!TextUtils.isEmpty(order.roleName)) return order.roleName;
        com.mivivan.sdk.core.User u = SessionManager.get().user();
        if (!TextUtils.isEmpty(u.nickName())) return u.nickName();
        return u.account() == null ? "" : u.account();
    }

    /** The decimal amount. */
    private double amountValue() {
        // order.amount is in minor units except for zero-decimal currencies. For example USD 1999
        // gives 19.99 and KRW 500 gives 500.
        int unit = STRIPE_ZERO_DECIMAL_CURRENCIES.contains(displayCurrency()) ? 1 : 100;
        return order.amount / (double) unit;
    }

    /** Currency-formatted amount text. */
    private String formattedAmount() {
        // Digits follow the same zero-decimal list as amountValue. Locale.US keeps "." as the
        // decimal separator whatever the device locale.
        String currency = displayCurrency();
        boolean zeroDecimal = STRIPE_ZERO_DECIMAL_CURRENCIES.contains(currency);
        int digits = zeroDecimal ? 0 : 2;
        String symbol = CURRENCY_SYMBOLS.get(currency);
        String prefix = symbol == null ? currency + " " : symbol;
        return prefix + String.format(java.util.Locale.US, "%." + digits + "f", amountValue());
    }

    private boolean isSubscription() {
        return order.isSubscription();
    }

    /** Label of the switch action: "backOther" after picking from the list, otherwise "more". */
    private String checkoutSwitchText() {
        return translate(fromProviderList ? "backOther" : "more");
    }

    private PayProviders.Provider providerInfo(String id) { return PayProviders.get(id); }

    private String providerName(String id) {
        PayProviders.Provider provider = providerInfo(id);
        // Unknown ids display as the raw id, and null as "".
        return provider != null ? provider.name : (id == null ? "" : id);
    }

    private String providerSubtitle(String id) {
        PayProviders.Provider provider = providerInfo(id);
        if (provider == null) return "";
        // The "google" provider uses a fixed subtitle key instead of the provider's own key.
        return I18n.pay("google".equals(id) ? "pay.provider_subtitles.googlepay"
                : provider.subtitleKey);
    }

    private void toast(String message) { SdkToast.show(message); }

    private boolean contextCurrent(String operation) {
        // Any missing or mismatched context is reported and returns false. Every caller then
        // abandons its step, so nothing is written under a changed identity.
        if (checkoutContext == null) {
            CheckoutContext.report("checkout_context_mismatch", operation,
                    "missing_context", null, order.cpOrderId);
            return false;
        }
        String mismatch = checkoutContext.mismatch();
        if (mismatch.isEmpty()) return true;
        CheckoutContext.report("checkout_context_mismatch", operation, mismatch,
                checkoutContext, order.cpOrderId);
        return false;
    }

    @Override
    public void onGenerationChanged(int generation, String reason) {
        // The listener may be called off the main thread, so the handling is posted through
        // runOnMain.
        Sdk.get().runOnMain(() -> handleIdentityChanged(reason));
    }

    private void handleIdentityChanged(String reason) {
        if (!isAlive()) return;
        CheckoutContext.report("checkout_identity_changed", "", reason,
                checkoutContext, order.cpOrderId);
        // Clearing all attempt state before emitting means no timer or dialog can act for the old
        // identity. emitClosed sets callbackSent, so the dismiss that follows sends nothing
        // further.
        paymentAttemptToken++; // Invalidate every stale provider callback synchronously.
        clearTimers();
        stopHostedCheckoutWatch();
        closeGstoreDialog();
        stripeSessionId = "";
        activePayment = null;
        externalPayUrl = "";
        paying = false;
        checkingStatus = false;
        qrcode = "";
        selectedProvider = "";
        checkoutContext = null;
        // Explicit user_id/cp_order_id becomes stale after the bound user changes;
        // cannot prove the callback belongs to the new identity. End as closed,
        // never as success or fail.
        emitClosed();
        dismiss();
    }

    /* ============================ Channel resolution ============================ */

    private void initProviders() {
        com.mivivan.sdk.core.User user = SessionManager.get().user();
        // The provider list comes from the user's `zfmode`. Its order sets the default selection
        // and the default badge.
        availableProviders = PayProviders.resolve(user.zfmode());
    }

    /** A provider disabled server-side: drop it, reselect, and return to checkout with a toast. */
    private void handleChannelDisabled(String provider) {
        // Drops the persisted attempt and removes the provider for this sheet only. For example
        // with [stripe, paypal] and "stripe" disabled, the list becomes [paypal] and reselection
        // picks the remembered provider if it is still listed, otherwise "paypal".
        paying = false;
        payStatus = "0";
        activePayment = null;
        PaymentSession.clear(checkoutContext);
        availableProviders.remove(provider);
        if (provider.equals(selectedProvider) || !availableProviders.contains(selectedProvider)) {
            selectInitialProvider();
        }
        screen = SCREEN_CHECKOUT;
        toast(translate("channelUnavailable"));
        render();
    }

    /** Preselect the last-success channel, otherwise the highest-priority remaining channel. */
    private void selectInitialProvider() {
        // The remembered provider is used only if it is still in the list, otherwise the first
        // entry, or "" when the list is empty.
        rememberedProvider = SessionManager.get().lastPayProvider();
        selectedProvider = !TextUtils.isEmpty(rememberedProvider)
                && availableProviders.contains(rememberedProvider)
                ? rememberedProvider
                : (availableProviders.isEmpty() ? "" : availableProviders.get(0));
        fromProviderList = false;
    }

    /** Tap a provider in the method-list panel: shows that provider's checkout panel. */
    private void selectProvider(String id) {
        // While an attempt runs with another provider, the tap re-shows that attempt with a
        // processing toast instead of switching.
        if (activePayment != null && !id.equals(activePayment.provider)) {
            restoreActivePayment();
            toast(translate("processingDesc"));
            render();
            return;
        }
        selectedProvider = id;
        fromProviderList = true;
        screen = SCREEN_CHECKOUT;
        render();
    }

    /** The "more payment methods" entry in the checkout panel opens the list. */
    private void openProviderList() {
        // An active attempt blocks opening the list in the same way as selectProvider.
        if (activePayment != null) {
            restoreActivePayment();
            toast(translate("processingDesc"));
            render();
            return;
        }
        screen = SCREEN_METHODS;
        render();
    }

    /** The "back" in the list panel returns to checkout with the first provider selected. */
    private void backFromProviderList() {
        // Back always selects the first provider, not the one chosen before opening the list, and
        // clears fromProviderList.
        selectedProvider = availableProviders.isEmpty() ? "" : availableProviders.get(0);
        fromProviderList = false;
        screen = SCREEN_CHECKOUT;
        render();
        scrollToTop();
    }

    private void scrollToTop() {
        // Posted so the scroll happens after the new content has been laid out.
        if (scroll != null) scroll.post(() -> scroll.scrollTo(0, 0));
    }

    /* ============================ Product presentation ============================ */

    /** Loads the catalog name, image and subscription flag of the order's product. */
    private void loadProductPresentation() {
        // An empty id settles at once. Otherwise the settle timer and the response both capture
        // the request's context, so a response for an older context is ignored.
        String productId0 = order.productId == null ? "" : order.productId.trim();
        if (TextUtils.isEmpty(productId0)) {
            settleProductInfo();
            return;
        }
        final CheckoutContext requestContext = checkoutContext;
        cancel(productInfoSettleTimer);
        productInfoSettleTimer = () -> {
            if (checkoutContext == requestContext) settleProductInfo();
        };
        schedule(productInfoSettleTimer, PRODUCT_INFO_SETTLE_TIMEOUT);
        final String productId = productId0;
        ApiClient.post(PRODUCT_API_URL).param("product_id", productId)
                .timeout(30000).execute(response -> {
            if (!isAlive() || checkoutContext != requestContext) return;
            cancel(productInfoSettleTimer);
            try {
                // These early returns still run the finally block, so any answered response, good
                // or bad, settles product info.
                if (!response.ok() || response.data == null) return;
                JSONObject data = response.data;
                if (!productId.equals(data.optString("product_id", ""))) return;
                String image = data.optString("image", "").trim();
                if (image.toLowerCase(java.util.Locale.US).startsWith("https://")) {
                    productImage = image;
                    CheckoutViews.setProductImage(head, image);
                }
                catalogProductName = data.optString("name", "").trim();
                if (head != null && head.name != null) head.name.setText(productName());
                // The subscribe flag is taken only for catalog products, given as boolean true or
                // "1". Other products keep the caller's value.
                if (data.optBoolean("catalog", false)
                        || "1".equals(data.optString("catalog", ""))) {
                    order.subscribe = "1".equals(data.optString("subscribe", "0")) ? 1 : 0;
                }
            } finally {
                settleProductInfo();
            }
        });
    }

    private void settleProductInfo() {
        // Idempotent. Only the checkout panel for "paypal" is updated in place; other screens read
        // productInfoSettled when buildPanel runs next.
        if (productInfoSettled) return;
        productInfoSettled = true;
        // The PayPal pay button waits for product info; enable it now.
        if (SCREEN_CHECKOUT.equals(screen) && "paypal".equals(selectedProvider)
                && panel != null && !paying) {
            panel.setPaying(false);
        }
    }

    /* ============================ Payment session (SDK process) ============================ */

    private boolean restoreActivePayment() {
        // Returns true only when a saved, unexpired, non-external attempt resumes into the
        // processing screen. An expired session shows the exit-only error. An external attempt
        // with a URL is cleared through resetPaymentAttempt, whose token always matches here.
        PaymentSession.State restored =
                PaymentSession.readState(checkoutContext);
        if (restored.expired != null) {
            handleStripeSessionExpired();
            return false;
        }
        PaymentSession saved = restored.session;
        if (saved == null) return false;
        activePayment = saved;
        // The attempt's provider is selected only if it is still available.
        if (availableProviders.contains(saved.provider)) selectedProvider = saved.provider;
        externalPayUrl = saved.url == null ? "" : saved.url;
        if (("external".equals(saved.state) || "external_closed".equals(saved.state))
                && !TextUtils.isEmpty(saved.url)) {
            // An external attempt is not resumed automatically; it starts over.
            resetPaymentAttempt(paymentAttemptToken);
            return false;
        }
        // payStatus "2" makes a close report closed rather than failed while this attempt is
        // resumed.
        payStatus = "2";
        processingLong = true;
        screen = SCREEN_PROCESSING;
        return true;
    }

    /* ============================ Stripe embedded panel ============================ */

    private void destroyStripeEmbed() {
        // The field is nulled before destroy so a reentrant call finds nothing to destroy.
        StripeEmbedPanel embed = stripeEmbed;
        stripeEmbed = null;
        if (embed != null) embed.destroy();
    }

    /**
     * Any exception while building is logged and the partly filled payload is returned. userId
     * prefers the checkout context's id over the current user's.
     */
    private JSONObject stripeEmbedBoot() {
        JSONObject boot = new JSONObject();
        try {
            User user = SessionManager.get().user();
            JSONObject auth = new JSONObject();
            auth.put("appId", Sdk.get().appId());
            auth.put("userId", checkoutContext != null
                    ? checkoutContext.userId : user.userId());
            auth.put("sessionId", user.sessionId());
            auth.put("appGroupId", user.appGroupId());
            boot.put("auth", auth);

            JSONObject orderJson = new JSONObject();
            orderJson.put("productId", order.productId);
            orderJson.put("productName", order.productName);
            orderJson.put("cpOrderId", order.cpOrderId);
            orderJson.put("amount", order.amount);
            orderJson.put("currency", order.currency);
            orderJson.put("ext", order.ext);
            orderJson.put("subscribe", order.subscribe);
            orderJson.put("serverId", order.serverId);
            orderJson.put("roleId", order.roleId);
            orderJson.put("roleName", order.roleName);
            boot.put("order", orderJson);

            boot.put("locale", Locales.payLocale(Sdk.get().context()));
            // Stripe publishable key from the app config.
            boot.put("publicKey", Sdk.get().appInfo().get("strpe_public_key"));
            boot.put("formattedAmount", formattedAmount());
            boot.put("userCurrency", user.currency());
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "stripe embed boot: " + e);
        }
        return boot;
    }

    private StripeEmbedPanel.Host stripeEmbedHost() {
        return new StripeEmbedPanel.Host() {
            @Override public JSONObject bootPayload() { return stripeEmbedBoot(); }

            @Override public void onSessionCreated(JSONObject data) {
                if (!isAlive()) return;
                // Saves the session id and any order id the new session carries, so probes and
                // paystatus can use them later.
                saveResponseOrder(data);
            }

            @Override public void onOrderExists(JSONObject data) {
                // The server already holds an order for this purchase, so the sheet adopts its id
                // and polls paystatus with 6 reads instead of paying again.
                if (!isAlive() || !contextCurrent("stripe_existing_order")) return;
                saveResponseOrder(data);
                paying = false;
                payStatus = "2";
                confirmPaymentWithServer(null);
            }

            // Marks the confirm as in flight so payHandle ignores taps until a confirmed or failed
            // result arrives.
            @Override public void onConfirming(JSONObject data) { paying = true; }

            @Override public void onConfirmed(JSONObject data) {
                if (!isAlive()) return;
                paying = false;
                // Success is not declared here. The provider is remembered and paystatus is
                // polled, so showSuccess runs only once the server reports paid.
                if (!successHandled && contextCurrent("stripe_confirmed")) {
                    saveResponseOrder(data);
                    payStatus = "2";
                    RechargeMgr.getInstance().markPayMethodSuccess("stripe");
                    rememberedProvider = "stripe";
                    startProcessingTimer();
                    confirmPaymentWithServer(null);
                }
            }

            @Override public void onConfirmFailed(String error, String message) {
                // A failed confirm only re-enables paying; the embedded panel stays on screen to
                // show its own error.
                paying = false;
            }

            @Override public void onSessionExpired() {
                if (!isAlive()) return;
                handleStripeSessionExpired();
            }

            // A further action (e.g. a redirect) opens its URL as an external payment page.
            @Override public void onAction(JSONObject data) {
                // A further action starts a fresh attempt token and session with the server
                // expiry, then opens its URL with recordUrl true so the session records the
                // external state.
                if (!isAlive() || !contextCurrent("stripe_action")) return;
                String url = data.optString("url", "");
                if (TextUtils.isEmpty(url)) {
                    showError(translate("stripeElementIncomplete"), true);
                    return;
                }
                saveResponseOrder(data);
                PaymentSession.Begin begun = PaymentSession.begin(
                        checkoutContext, "stripe", data.optLong("expires_at", 0L));
                activePayment = begun.session;
                paying = false;
                settledFailure = "";
                int token = ++paymentAttemptToken;
                openPaymentUrl(url, true, token);
            }

            @Override public void onUnavailable(String reason, String message) {
                if (!isAlive()) return;
                // Only subscription-active and channel-disabled reasons get their own handling;
                // every other reason falls back to the plain panel.
                if ("subscription_active".equals(reason)) { showSubscriptionActive(); return; }
                if ("pay_channel_disabled".equals(reason)) { handleChannelDisabled("stripe"); return; }
                // Fall back to the non-embedded panel.
                stripeEmbedUnavailable = true;
                toast(translate("stripeElementInitFailed"));
                if (SCREEN_CHECKOUT.equals(screen)) render();
            }

            @Override public void onSessionChange(JSONObject data) {
            }
        };
    }

    /* ============================ Pay entry: native billing / provider request ============================ */

    private void payHandle() {
        // Empty selection or a request already in flight ignores the tap.
        if (TextUtils.isEmpty(selectedProvider) || paying) return;
        // PayPal waits until the product info has settled.
        if ("paypal".equals(selectedProvider)) {
            if (!productInfoSettled) return;
        }
        // "yxdcoin" is routed before the native-billing check and uses a ticket URL instead of a
        // create-order request.
        if ("yxdcoin".equals(selectedProvider)) {
            openGStore();
            return;
        }
        PayProviders.Provider provider = providerInfo(selectedProvider);
        // A provider flagged nativeBilling goes through RechargeMgr instead of a create-order API.
        if (provider != null && provider.nativeBilling) {
            startNativeBilling();
            return;
        }
        if (activePayment != null) {
            // An expired session must not be reopened, so it ends in the exit-only error.
            if ("stripe".equals(activePayment.provider)
                    && PaymentSession.isExpired(activePayment)) {
                handleStripeSessionExpired();
                return;
            }
            // The same provider with a recorded URL reopens that page under the current token
            // instead of creating another order.
            if (selectedProvider.equals(activePayment.provider)
                    && !TextUtils.isEmpty(activePayment.url)) {
                openPaymentUrl(activePayment.url, true, paymentAttemptToken);
                return;
            }
            // An attempt with another provider, or with no URL, is re-shown as processing instead
            // of being replaced.
            restoreActivePayment();
            toast(translate("processingDesc"));
            render();
            return;
        }
        requestProviderPayment(selectedProvider);
    }

    /** Native billing channel started through RechargeMgr; shows the processing panel meanwhile. */
    private void startNativeBilling() {
        // The token bump makes results from any earlier billing run stale. Each result is posted
        // to the main thread and dropped unless the sheet is alive and the token still matches.
        if (!contextCurrent("google_billing")) return;
        final int batch = ++paymentAttemptToken;
        paying = true;
        payStatus = "2";
        externalPayUrl = "";
        settledFailure = "";
        screen = SCREEN_PROCESSING;
        startProcessingTimer();
        render();
        RechargeMgr.getInstance().startGooglePay(order, new CheckoutListener() {
            @Override public void onSuccess(String status) {
                Sdk.get().runOnMain(() -> {
                    if (!isAlive() || batch != paymentAttemptToken) return;
                    paying = false;
                    if (!contextCurrent("google_billing_result")) return;
                    showSuccess(TextUtils.isEmpty(status) ? "success" : status);
                });
            }
            @Override public void onFail(String msg) {
                Sdk.get().runOnMain(() -> {
                    if (!isAlive() || batch != paymentAttemptToken) return;
                    paying = false;
                    payStatus = "0";
                    // Subscription-active and channel-disabled failures get their own screens and
                    // set no settledFailure.
                    if ("subscription_active".equals(msg)) {
                        showSubscriptionActive();
                        return;
                    }
                    if ("pay_channel_disabled".equals(msg)) { handleChannelDisabled("google"); return; }
                    // Other failures become settledFailure, so a later close reports onFail. A
                    // pending result only changes the shown text to the confirming description.
                    settledFailure = TextUtils.isEmpty(msg) ? translate("errorTitle") : msg;
                    boolean pending = GooglePay.isPendingResult(msg);
                    showError(pending ? translate("confirmingDesc") : settledFailure, false);
                });
            }
            @Override public void onClosed() {
                Sdk.get().runOnMain(() -> {
                    if (!isAlive() || batch != paymentAttemptToken) return;
                    // A closed billing flow resets to checkout, using the captured batch so a
                    // newer attempt is not reset.
                    resetPaymentAttempt(batch);
                });
            }
        });
    }

    /** Creates the order at the selected provider's API and routes the response. */
    private void requestProviderPayment(String provider) {
        // The context check comes before any state changes so nothing is persisted for a changed
        // identity.
        if (!contextCurrent("provider_request")) return;
        PayProviders.Provider channel = providerInfo(provider);
        Map<String, String> params = buildPaymentRequest(provider);
        if (params == null) return;
        String apiUrl = channel == null ? "" : channel.apiUrl;
        if (TextUtils.isEmpty(apiUrl)) {
            toast(translate("noMethodsDesc"));
            return;
        }
        // created false means an attempt already exists for this context. It is resumed, or its
        // page reopened under the current token, instead of creating a second server order.
        PaymentSession.Begin begun = PaymentSession.begin(checkoutContext, provider, 0L);
        activePayment = begun.session;
        if (!begun.created) {
            // An attempt already exists: resume it instead of creating another order.
            restoreActivePayment();
            if (activePayment != null && !TextUtils.isEmpty(activePayment.url)) {
                openPaymentUrl(activePayment.url, true, paymentAttemptToken);
            } else {
                render();
            }
            return;
        }
        // This token is compared in the response so a reset, expiry or dismiss during the request
        // discards the response.
        final int batch = ++paymentAttemptToken;
        paying = true;
        payStatus = "2";
        settledFailure = "";
        screen = SCREEN_PROCESSING;
        startProcessingTimer();
        render();
        ApiClient.post(apiUrl).params(params).timeout(PAYMENT_CREATE_TIMEOUT).execute(response -> {
            if (!isAlive() || batch != paymentAttemptToken) return;
            // A network error leaves payment unknown. The session is kept as "pending" and the
            // network screen lets the user check status instead of showing an error.
            if (response.isNetworkError()) {
                paying = false;
                stopHostedCheckoutWatch();
                PaymentSession updated = PaymentSession.update(checkoutContext, "pending", null, null);
                if (updated != null) activePayment = updated;
                processingLong = true;
                screen = SCREEN_NETWORK;
                render();
                YxdLog.LogErr(TAG, "payment request exception: " + response.message);
                return;
            }
            // The context is checked after the network branch, so a changed identity discards real
            // server answers.
            if (!contextCurrent("provider_response")) return;
            paying = false;
            if (response.ok()) {
                handlePaymentResponse(response.dataOrEmpty(), batch);
                return;
            }
            stopHostedCheckoutWatch();
            // A channel reported disabled drops the provider and returns to checkout with a toast.
            if (RechargeMgr.isChannelDisabled(response)) {
                handleChannelDisabled(provider);
                return;
            }
            // For "stripe", an order that already exists is adopted and confirmed instead of shown
            // as an error.
            if ("stripe".equals(provider) && handleExistingStripeOrder(response)) return;
            PaymentSession.clear(checkoutContext);
            activePayment = null;
            payStatus = "0";
            // Status 40011 means the user already has an active subscription, which gets its own
            // screen instead of an error.
            if (response.status == 40011) {
                showSubscriptionActive();
                return;
            }
            String message = response.message;
            // An expired session maps to translated text and an exit-only error; an empty message
            // falls back to the generic title.
            boolean expired = "stripe".equals(provider) && "stripe_session_expired".equals(message);
            if (expired) {
                message = translate("stripeSessionExpired");
            } else if (TextUtils.isEmpty(message)) {
                message = translate("errorTitle");
            }
            showError(message, expired);
        });
    }

    /** Order parameters for the provider's create API; Alipay/WeChat add the mobile flags. */
    private Map<String, String> buildPaymentRequest(String provider) {
        // "alipay" and "wxpay" requests also carry quick_app from getQuickFlag and is_mobile "1".
        Map<String, String> params = RechargeMgr.getInstance().orderParams(order, provider);
        if ("alipay".equals(provider) || "wxpay".equals(provider)) {
            params.put("quick_app", getQuickFlag(provider));
            params.put("is_mobile", "1");
        }
        return params;
    }

    /** Quick-app flag for Alipay/WeChat requests; always "0". */
    private String getQuickFlag(String provider) {
        return "0";
    }

    /** The open in-app GStore dialog, if any. */
    private GstoreDialog gstoreDialog;

    /** GStore: requests a single-use ticket URL, falling back to the legacy URL when tickets are unsupported. */
    private void openGStore() {
        // A new token and paying=true, with a render to disable the button, before the ticket
        // request.
        int batch = ++paymentAttemptToken;
        paying = true;
        render();
        Map<String, String> params = new LinkedHashMap<>();
        // A server id of 0 or less and a null role id are sent as empty strings.
        params.put("server_id", order.serverId > 0 ? String.valueOf(order.serverId) : "");
        params.put("role_id", order.roleId != null ? order.roleId : "");
        ApiClient.post(GSTORE_TICKET_API_URL).params(params).timeout(30000).quiet().execute(response -> {
            if (!isAlive() || batch != paymentAttemptToken) return;
            paying = false;
            // If the user switched away from "yxdcoin" during the request, the answer is not
            // opened.
            if (!"yxdcoin".equals(selectedProvider)) { render(); return; }
            String url = response.ok() ? gstoreTicketUrl(response.data) : "";
            if (!TextUtils.isEmpty(url)) {
                // recordUrl is false, so a GStore page leaves the persisted session untouched.
                openPaymentUrl(url, false, batch);
            } else if (gstoreFallbackToLegacy(response.httpStatus, response.errorKey)) {
                openPaymentUrl(buildGStoreUrl(), false, batch);
            } else {
                render();
                toast(translate("networkTitle"));
            }
        });
    }

    /** Only a missing ticket endpoint or unsupported ticket sessions fall back to the legacy URL. */
    static boolean gstoreFallbackToLegacy(int httpStatus, String errorKey) {
        // Either a 404 or the TICKET_SESSION_UNSUPPORTED error key returns true; for example a 500
        // with any other key shows a network toast instead.
        return httpStatus == 404 || "TICKET_SESSION_UNSUPPORTED".equals(errorKey);
    }

    private void closeGstoreDialog() {
        // The field is cleared first, and dismiss errors are swallowed, so teardown continues.
        GstoreDialog d = gstoreDialog;
        gstoreDialog = null;
        if (d == null) return;
        try { if (d.isShowing()) d.dismiss(); } catch (Exception ignored) {}
    }

    /** Single-use gstore ticket entry URL, or empty when the response is malformed. */
    static String gstoreTicketUrl(JSONObject data) {
        if (data == null) return "";
        String url = data.optString("open_url", "");
        return (url.startsWith("https://") || url.startsWith("http://"))
                && url.indexOf("#ticket=") > 0 ? url : "";
    }

    /** Legacy GStore URL carrying the user token in its fragment, for backends that cannot issue tickets. */
    private String buildGStoreUrl() {
        // A non-empty notify_url has its first path segment rewritten, trailing slashes are
        // stripped from the base, and every fragment value is URL-encoded.
        String notifyUrl = order.extJson().optString("notify_url", "");
        if (!TextUtils.isEmpty(notifyUrl)) {
            notifyUrl = notifyUrl.replace("login-server/", "login-server/gwweb/");
        }
        User user = SessionManager.get().user();
        String base = HttpConfig.URLBase();
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/store/v1.1/recharge/" + Sdk.get().appId()
                + "#yxdtoken=" + enc(user.token())
                + "&user_id=" + enc(user.userId())
                + "&notify_url=" + enc(notifyUrl);
    }

    /**
     * A null value encodes as "", and an encoding failure returns "".
     */
    private static String enc(String value) {
        try { return URLEncoder.encode(value == null ? "" : value, "UTF-8"); }
        catch (Exception ignored) { return ""; }
    }

    /** Server reports the order already exists: adopt its order id and confirm through paystatus. */
    private boolean handleExistingStripeOrder(ApiResponse response) {
        // Requires the ORDER_ALREADY_EXISTS key, a current context and an order_id detail. Any
        // miss returns false and the caller shows the normal error.
        if (response == null || !"ORDER_ALREADY_EXISTS".equals(response.errorKey)) return false;
        if (!contextCurrent("stripe_existing_order")) return false;
        if (TextUtils.isEmpty(response.detail("order_id"))) return false;
        saveResponseOrder(response.details);
        confirmPaymentWithServer(null);
        return true;
    }

    private void handlePaymentResponse(JSONObject data, int batch) {
        // The order id is saved first so every branch below can confirm against it. The "stripe"
        // expiry is persisted before the type is routed.
        saveResponseOrder(data);
        // Persist the Stripe session expiry.
        if ("stripe".equals(selectedProvider) && activePayment != null && data.has("expires_at")) {
            PaymentSession refreshed = PaymentSession.update(checkoutContext, null, null,
                    data.optLong("expires_at", 0L));
            if (refreshed != null) activePayment = refreshed;
        }
        String type = data.optString("type", "");
        // Routing order: qr_code shows the QR, jsapi waits in processing, a url type or any
        // non-empty url opens the page, pay_status "1"/"2" is success, and anything else waits as
        // pending.
        if ("qr_code".equals(type)) {
            stopHostedCheckoutWatch();
            qrcode = data.optString("qr_code", "");
            PaymentSession updated = PaymentSession.update(checkoutContext, "qr", null, null);
            if (updated != null) activePayment = updated;
            screen = SCREEN_QR;
            render();
            return;
        }
        if ("jsapi".equals(type)) {
            stopHostedCheckoutWatch();
            PaymentSession updated = PaymentSession.update(checkoutContext, "pending", null, null);
            if (updated != null) activePayment = updated;
            toast(I18n.pay("float_bar.tip"));
            processingLong = true;
            screen = SCREEN_PROCESSING;
            render();
            return;
        }
        String payUrl = data.optString("url", "");
        if ("url".equals(type) || !TextUtils.isEmpty(payUrl)) {
            openPaymentUrl(payUrl, true, batch);
            return;
        }
        String paidState = data.optString("pay_status", "");
        if ("1".equals(paidState) || "2".equals(paidState)) {
            stopHostedCheckoutWatch();
            showSuccess("success");
            return;
        }
        stopHostedCheckoutWatch();
        PaymentSession updated = PaymentSession.update(checkoutContext, "pending", null, null);
        if (updated != null) activePayment = updated;
        processingLong = true;
        screen = SCREEN_PROCESSING;
        render();
    }

    /** Adopts the server order id (and the Stripe session id) from a response. */
    private void saveResponseOrder(JSONObject data) {
        // A session id is kept even when the response has no order id.
        if (data == null || !contextCurrent("save_response_order")) return;
        // Stripe session id, used by the channel probe.
        String sessionId = data.optString("session_id", "");
        if (!TextUtils.isEmpty(sessionId)) stripeSessionId = sessionId;

        // Key priority is order_id, then orderId, then pay_order_id. For example
        // {"orderId":"A","pay_order_id":"B"} gives "A".
        String id = data.optString("order_id", "");
        if (TextUtils.isEmpty(id)) id = data.optString("orderId", "");
        if (TextUtils.isEmpty(id)) id = data.optString("pay_order_id", "");
        if (TextUtils.isEmpty(id)) return;
        order.orderId = id;
        order.payInfo.setOrderId(id);
        // Persisting the id lets a reopened sheet for the same context reuse this order.
        PaymentSession.saveOrder(checkoutContext, id, order.amount);
    }

    /** Clears the local order id after an attempt was closed unpaid. */
    private void clearOrder() {
        // Also saves the cleared id with amount 0 so a reopened sheet does not reuse the closed
        // attempt's id.
        order.orderId = "";
        order.payInfo.setOrderId("");
        PaymentSession.saveOrder(checkoutContext, "", 0);
    }

    /* ============================ External links / return urls ============================ */

    private void openPaymentUrl(String url, boolean recordUrl, int batch) {
        // Each open first rejects an expired "stripe" session and an empty URL. It then enters
        // processing, stops any earlier hosted watch and its close timer, and restarts the
        // long-processing timer.
        if ("stripe".equals(selectedProvider) && activePayment != null
                && PaymentSession.isExpired(activePayment)) {
            handleStripeSessionExpired();
            return;
        }
        if (TextUtils.isEmpty(url)) { showError(translate("errorTitle"), false); return; }
        externalPayUrl = url;
        payStatus = "2";
        screen = SCREEN_PROCESSING;
        stopHostedCheckoutWatch();
        cancel(hostedCheckoutCloseTimer);
        startProcessingTimer();
        // Only attempts with a persisted session record the URL and the "external" state, which
        // restoreActivePayment uses to start over.
        if (recordUrl && activePayment != null) {
            PaymentSession updated = PaymentSession.update(checkoutContext, "external", url, null);
            if (updated != null) activePayment = updated;
        }
        render();
        // "yxdcoin" pages open in GstoreDialog, whose close resets the attempt for the captured
        // batch.
        if ("yxdcoin".equals(selectedProvider)) {
            GstoreDialog dialog = GstoreDialog.open(activity, url, providerName(selectedProvider),
                    () -> Sdk.get().runOnMain(() -> {
                        gstoreDialog = null;
                        if (isAlive()) resetPaymentAttempt(batch);
                    }));
            if (dialog == null || !dialog.isShowing()) {
                toast(translate("openAgain"));
                resetPaymentAttempt(batch);
                return;
            }
            gstoreDialog = dialog;
            return;
        }
        // "paypal" uses a custom tab when one can be launched; if it cannot, it falls through to
        // the hosted dialog.
        if ("paypal".equals(selectedProvider) && CustomTabsLauncher.launch(activity, url)) {
            externalTabOpen = true;
            externalTabToken = batch;
            externalTabResult = "";
            return;
        }
        // The local dialog is stored in the field only once it is showing; failure to show resets
        // the attempt with a toast.
        HostedCheckoutDialog hostedDialog = HostedCheckoutDialog.open(activity, url, providerName(selectedProvider),
                (status, provider) -> Sdk.get().runOnMain(
                        () -> handleHostedCheckoutFinished(batch, status)));
        if (hostedDialog == null || !hostedDialog.isShowing()) {
            toast(translate("openAgain"));
            resetPaymentAttempt(batch);
            return;
        }
        this.hostedDialog = hostedDialog;
    }

    /** Stop the in-app redirect observer before this sheet navigates, cancels, retries, or closes. */
    private void stopHostedCheckoutWatch() {
        // Also drops a pending custom-tab result. hostedWatchStopped is raised around the dismiss
        // so any finish callback it triggers is ignored.
        externalTabOpen = false;
        externalTabResult = "";
        HostedCheckoutDialog embedded = hostedDialog;
        hostedDialog = null;
        if (embedded == null) return;
        hostedWatchStopped = true;
        try {
            if (embedded.isShowing()) embedded.dismiss();
        } catch (Exception ignored) {
        } finally {
            hostedWatchStopped = false;
        }
    }

    private void handleHostedCheckoutFinished(int batch, String status) {
        // Guards drop the finish when the sheet is gone, the attempt changed, no session is active
        // or success is already handled.
        if (hostedWatchStopped) return;
        hostedDialog = null;
        if (!isAlive() || batch != paymentAttemptToken || activePayment == null || successHandled) {
            return;
        }
        boolean returned = "returned".equals(status);
        cancel(hostedCheckoutCloseTimer);
        // The probe is deferred by HOSTED_CLOSE_DELAY_MS and re-checks successHandled when it
        // fires.
        hostedCheckoutCloseTimer = () -> {
            if (successHandled) return;
            probeChannelThenConfirm(batch, returned);
        };
        schedule(hostedCheckoutCloseTimer, HOSTED_CLOSE_DELAY_MS);
    }

    /**
     * After the external page closes, asks the provider probe (when there is one)
     * whether the order was paid, then confirms through paystatus. An attempt the
     * probe reports as confirmed but unpaid is finished as canceled.
     */
    private void probeChannelThenConfirm(int batch, boolean returned) {
        // A "returned" page gets 6 reads with no unpaid handler. Any other close gets 3 reads and
        // finishes as canceled if the server answers unpaid.
        Runnable confirm = () -> {
            if (returned) confirmPaymentWithServer(null);
            else confirmPaymentWithServer(() -> finishClosedPaymentAttempt(batch));
        };
        String orderId = successOrderId();
        // Without an order id there is nothing to probe, so confirmation goes straight to
        // paystatus.
        if (TextUtils.isEmpty(orderId)) { confirm.run(); return; }

        String url = "";
        Map<String, String> params = new LinkedHashMap<>();
        // The "stripe" probe needs a stored session id. Other providers are probed only if they
        // declare a probe URL.
        if ("stripe".equals(selectedProvider) && !TextUtils.isEmpty(stripeSessionId)) {
            url = STRIPE_PROBE_URL;
            params.put("order_id", orderId);
            params.put("session_id", stripeSessionId);
        } else {
            PayProviders.Provider channel = providerInfo(selectedProvider);
            if (channel != null && !TextUtils.isEmpty(channel.probeApiUrl)) {
                url = channel.probeApiUrl;
                params.put("order_id", orderId);
            }
        }
        if (TextUtils.isEmpty(url)) { confirm.run(); return; }

        screen = SCREEN_CONFIRMING;
        render();
        ApiClient.post(url).params(params).execute(response -> {
            if (!isAlive() || batch != paymentAttemptToken || successHandled) return;
            if (response.isNetworkError()) {
                // A network error is unknown, not a negative; fall back to paystatus.
                YxdLog.LogErr(TAG, "channel probe exception: " + response.message);
                confirm.run();
                return;
            }
            JSONObject data = response.dataOrEmpty();
            // Only a confirmed read decides: channel_paid leads to paystatus for success,
            // otherwise the attempt is finished as canceled.
            if (response.ok() && truthy(data.opt("confirmed"))) {
                if (truthy(data.opt("channel_paid"))) confirmPaymentWithServer(null);
                else finishClosedPaymentAttempt(batch);
            } else {
                // Probe errors and unconfirmed reads are unknown, not canceled.
                confirm.run();
            }
        });
    }

    /**
     * Accepts booleans, non-zero numbers after intValue, and trimmed "true", "1" or "yes" in any
     * case. For example "Yes " is true, 2 is true and 0.5 is false.
     */
    private static boolean truthy(Object value) {
        if (value == null) return false;
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = String.valueOf(value).trim().toLowerCase(java.util.Locale.US);
        return "true".equals(text) || "1".equals(text) || "yes".equals(text);
    }

    private void finishClosedPaymentAttempt(int batch) {
        // The order id is captured before resetPaymentAttempt bumps the token and clearOrder
        // empties it. The error therefore still shows that id, and since settledFailure stays
        // empty a close reports closed.
        if (batch != paymentAttemptToken || closingPaymentFailure) return;
        closingPaymentFailure = true;
        String orderId = successOrderId();
        resetPaymentAttempt(batch);
        // A new order must not inherit the closed attempt's local id.
        clearOrder();
        closingPaymentFailure = false;
        // The closed attempt's order id is still shown on the error panel.
        failedOrderId = orderId;
        showError(translate("userCancel"), false);
    }

    private void resetPaymentAttempt(int batch) {
        // A stale batch does nothing. Otherwise the token bump invalidates all callbacks of the
        // attempt being reset.
        if (batch != paymentAttemptToken) return;
        paymentAttemptToken++;
        clearTimers();
        stopHostedCheckoutWatch();
        PaymentSession.clear(checkoutContext);
        paying = false;
        checkingStatus = false;
        processingLong = false;
        payStatus = "0";
        activePayment = null;
        externalPayUrl = "";
        stripeSessionId = "";
        qrcode = "";
        errorMessage = "";
        screen = SCREEN_CHECKOUT;
        // Rendering and scrolling run only once the content view exists.
        if (content != null) {
            render();
            scrollToTop();
        }
    }

    private void openExternalAgain() {
        if (activePayment != null && "stripe".equals(activePayment.provider)
                && PaymentSession.isExpired(activePayment)) {
            handleStripeSessionExpired();
            return;
        }
        // Reopens under the current token so the existing attempt's callbacks stay valid.
        if (!TextUtils.isEmpty(externalPayUrl)) openPaymentUrl(externalPayUrl, true, paymentAttemptToken);
    }

    /** Expired Stripe session: drop the attempt and show an exit-only error. */
    private void handleStripeSessionExpired() {
        // The token bump drops callbacks of the expired attempt, and the error is exit-only so no
        // retry reuses the session.
        paymentAttemptToken++;
        clearTimers();
        stopHostedCheckoutWatch();
        PaymentSession.clear(checkoutContext);
        paying = false;
        payStatus = "0";
        activePayment = null;
        externalPayUrl = "";
        stripeSessionId = "";
        showError(translate("stripeSessionExpired"), true);
    }

    /* ============================ Confirmation and success ============================ */

    /** Confirms through paystatus every 5s: 6 reads, or 3 when an unpaid handler is given. */
    private void confirmPaymentWithServer(Runnable onUnpaid) {
        // Does nothing after success. The current token is captured so a reset during polling
        // stops it.
        if (successHandled) return;
        stopHostedCheckoutWatch();
        screen = SCREEN_CONFIRMING;
        render();
        int attempts = onUnpaid != null
                ? PAY_CONFIRM_ATTEMPTS_ON_CLOSE : PAY_CONFIRM_ATTEMPTS;
        pollPayStatus(attempts, paymentAttemptToken, onUnpaid);
    }

    private void pollPayStatus(int remaining, int batch, Runnable onUnpaid) {
        // remaining counts reads left. With an unpaid handler and 3 reads, read 1 and read 2 each
        // schedule another; read 3 runs the handler if the server answered, or shows the network
        // screen if the last read failed.
        if (successHandled || batch != paymentAttemptToken) return;
        checkPayStatus((confirmed, answered) -> {
            if (confirmed || successHandled || batch != paymentAttemptToken) return;
            if (remaining <= 1) {
                if (onUnpaid != null && answered) {
                    onUnpaid.run();
                    return;
                }
                screen = SCREEN_NETWORK;
                render();
                return;
            }
            cancel(payStatusTimer);
            payStatusTimer = () -> pollPayStatus(remaining - 1, batch, onUnpaid);
            schedule(payStatusTimer, PAY_CONFIRM_INTERVAL);
        });
    }

    /** Manual "check payment status" from the QR and network panels. */
    private void checkPayHandle() {
        // Toasts when not confirmed, including when the request was skipped or failed.
        checkPayStatus((confirmed, answered) -> {
            if (!confirmed) toast(translate("paying"));
        });
    }

    private interface StatusCallback {
        /** {@code answered} is true when the server returned a pay status, paid or not. */
        void done(boolean confirmed, boolean answered);
    }

    /** pay_status 1/2 means paid; a check already in flight is not repeated. */
    private void checkPayStatus(StatusCallback callback) {
        String orderId = successOrderId();
        // An empty order id or a check already running answers not-confirmed and not-answered
        // without a request.
        if (TextUtils.isEmpty(orderId) || checkingStatus) {
            if (callback != null) callback.done(false, false);
            return;
        }
        if (!contextCurrent("check_pay_status")) {
            if (callback != null) callback.done(false, false);
            return;
        }
        checkingStatus = true;
        ApiClient.post(PAY_STATUS_URL).param("order_id", orderId).execute(response -> {
            // The flag is cleared before the alive check, and a dismissed sheet gets no callback,
            // which ends polling.
            checkingStatus = false;
            if (!isAlive()) return;
            if (response.isNetworkError()) {
                YxdLog.LogErr(TAG, "check pay status exception: " + response.message);
                if (callback != null) callback.done(false, false);
                return;
            }
            // An identity change while this request was in flight cannot mutate status.
            if (!contextCurrent("check_pay_status_response")) {
                if (callback != null) callback.done(false, false);
                return;
            }
            if (!response.ok()) {
                if (callback != null) callback.done(false, false);
                return;
            }
            String status = response.dataOrEmpty().optString("pay_status", "");
            if ("1".equals(status) || "2".equals(status)) {
                showSuccess("success");
                if (callback != null) callback.done(true, true);
                return;
            }
            // Unpaid answers are stored so emitCloseCallback sees the server state, with empty
            // mapped to "0".
            payStatus = TextUtils.isEmpty(status) ? "0" : status;
            if (callback != null) callback.done(false, true);
        });
    }

    /**
     * Runs once. The success callback is emitted before rendering, so a later close finds
     * callbackSent set.
     */
    private void showSuccess(String status) {
        if (successHandled) return;
        successHandled = true;
        payStatus = "1";
        clearTimers();
        stopHostedCheckoutWatch();
        PaymentSession.clear(checkoutContext);
        activePayment = null;
        externalPayUrl = "";
        stripeSessionId = "";
        settledFailure = "";
        trackPurchaseEvents();
        if (!TextUtils.isEmpty(selectedProvider)) {
            // The successful provider is remembered for the next sheet's preselection and the
            // "lastUsed" badge.
            RechargeMgr.getInstance().markPayMethodSuccess(selectedProvider);
            rememberedProvider = selectedProvider;
        }
        emitSuccess(status);
        screen = SCREEN_SUCCESS;
        render();
    }

    /** Backend 40011: the user already has an active subscription. */
    private void showSubscriptionActive() {
        // Clears the error state so a later close does not report a failure.
        errorMessage = "";
        errorExitOnly = false;
        settledFailure = "";
        screen = SCREEN_SUBSCRIPTION_ACTIVE;
        render();
    }

    private void showError(String message, boolean exitOnly) {
        // An empty message falls back to the generic title. failedOrderId is filled only if it is
        // still empty.
        errorMessage = TextUtils.isEmpty(message) ? translate("errorTitle") : message;
        errorExitOnly = exitOnly;
        if (TextUtils.isEmpty(failedOrderId)) failedOrderId = successOrderId();
        screen = SCREEN_ERROR;
        render();
    }

    /** Retry: clear the error context and return to the checkout panel. */
    private void retryHandle() {
        // Returns to checkout but keeps the order id and any active session, so the next pay may
        // resume them.
        errorMessage = "";
        errorExitOnly = false;
        settledFailure = "";
        failedOrderId = "";
        screen = SCREEN_CHECKOUT;
        render();
    }

    /* ============================ Data collection and terminal callbacks ============================ */

    /** Reports the purchase once; Google purchases are not reported here. */
    private void trackPurchaseEvents() {
        // The flag is set before the provider check, so a "google" purchase also counts as
        // handled.
        if (purchaseTracked) return;
        purchaseTracked = true;
        if ("google".equals(selectedProvider)) return;
        try {
            DataStatisticMgr.getInstance().dataStatisticPurchase(Sdk.get().context(),
                    order.payInfo.toPayEventJson());
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "track purchase failed: " + e);
        }
    }

    /**
     * The flag resets now. After PROCESSING_LONG_MS the title switches in place if processing is
     * still shown, and later renders pick the flag up.
     */
    private void startProcessingTimer() {
        processingLong = false;
        cancel(processingTimer);
        processingTimer = () -> {
            processingLong = true;
            if (SCREEN_PROCESSING.equals(screen) && processingTitle != null) {
                processingTitle.setText(translate("stillProcessing"));
            }
        };
        schedule(processingTimer, PROCESSING_LONG_MS);
    }

    private void emitSuccess(String status) {
        // Each emit method shares callbackSent, so whichever runs first is the only callback the
        // listener sees.
        if (callbackSent) return;
        callbackSent = true;
        if (listener != null) listener.onSuccess(TextUtils.isEmpty(status) ? "success" : status);
    }

    private void emitFail(String msg) {
        if (callbackSent) return;
        callbackSent = true;
        if (listener != null) listener.onFail(msg);
    }

    private void emitClosed() {
        if (callbackSent) return;
        callbackSent = true;
        if (listener != null) listener.onClosed();
    }

    /** Close callback: paid -> success; actual payment in progress -> closed; cancel/setup error -> fail; no payment -> closed. */
    private void emitCloseCallback() {
        // Paid wins, then in-progress as closed, then a settled failure as onFail, else closed.
        // For example payStatus "0", no session and settledFailure "declined" give
        // onFail("declined").
        if (callbackSent) return;
        boolean paid = "1".equals(payStatus);
        boolean paying = "2".equals(payStatus) || activePayment != null;
        if (paid) {
            emitSuccess("success");
        } else if (paying) {
            emitClosed();
        } else if (!TextUtils.isEmpty(settledFailure)) {
            emitFail(settledFailure);
        } else {
            emitClosed();
        }
    }

    private void closeHandle() {
        // Timers and the hosted watch stop before the callback so no late poll acts after it.
        if (!isAlive()) return;
        clearTimers();
        stopHostedCheckoutWatch();
        emitCloseCallback();
        dismiss();
    }

    /* ============================ Pull-down close ============================ */

    // Drag state, tracked in raw screen coordinates.
    private Drag drag;

    /**
     * startY anchors the offset; lastY and lastTime give the per-move velocity in px per ms.
     */
    private static final class Drag {
        final float startY; float lastY; long lastTime; float velocity;
        Drag(float y) { startY = y; lastY = y; lastTime = System.currentTimeMillis(); }
    }

    private View handle;
    private Runnable sheetDismissTimer;
    private boolean sheetDragging;
    private boolean sheetDismissing;

    /** Touch handling of the grabber row. */
    private boolean onGrabberTouch(MotionEvent event) {
        // Returning false on ACTION_DOWN means the grabber receives no further events for that
        // gesture.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return startSheetDrag(event);
            case MotionEvent.ACTION_UP:
                endSheetDrag();
                return true;
            case MotionEvent.ACTION_MOVE:
                moveSheetDrag(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelSheetDrag();
                return true;
            default:
                return false;
        }
    }

    /**
     * Begin a pull-down attempt from a raw start Y. Returns whether the gesture was
     * accepted.
     */
    private boolean startSheetDragAt(float rawY) {
        // Rejected while the dismiss animation runs or another drag is active, so the grabber and
        // SheetLayout cannot drive two drags.
        if (sheetDismissing || drag != null) return false;
        drag = new Drag(rawY);
        sheetDragging = true;
        // The drag takes over from any running sheet/underlay animation.
        sheet.animate().cancel();
        scrimView.animate().cancel();
        if (handle != null) handle.setBackground(Ui.pill(CheckoutStyle.HANDLE_ACTIVE));
        return true;
    }

    /** Convenience adapter for the small grabber tap target. */
    private boolean startSheetDrag(MotionEvent event) { return startSheetDragAt(event.getRawY()); }

    private void moveSheetDrag(MotionEvent event) {
        if (drag == null) return;
        // Clamped at 0 so pulling upward never lifts the sheet above its rest position.
        float offset = Math.max(0f, event.getRawY() - drag.startY);
        // Swipe velocity: pixels per millisecond, used only for threshold/velocity dismissal.
        long now = System.currentTimeMillis();
        long elapsed = now - drag.lastTime;
        // Moves with no elapsed time are skipped so velocity is never computed over a zero
        // interval.
        if (elapsed > 0) {
            drag.velocity = (event.getRawY() - drag.lastY) / elapsed;
            drag.lastY = event.getRawY();
            drag.lastTime = now;
        }
        sheet.setTranslationY(offset);
        // Fade the underlay with the drag fraction: 1 minus (drag / sheet height) * 0.6.
        float frac = Math.min(1f, offset / sheetDragRange());
        scrimView.setAlpha(1f - frac * 0.6f);
    }

    /** Release: dismiss on a fast enough flick or a long enough pull, otherwise spring back. */
    private void endSheetDrag() {
        Drag released = drag;
        if (released == null) return;
        float offset = sheet.getTranslationY();
        finishSheetDrag();
        // && binds before ||. With density 3, 2.1 px/ms is 0.7 dp/ms, so a 60 px pull (above 36
        // px) dismisses; otherwise the pull must reach the threshold.
        boolean dismiss = (released.velocity / Ui.density()) > 0.5f
                && offset > Ui.dp(12)
                || offset >= sheetDragThreshold();
        if (dismiss) dismissSheetByDrag();
        else springBack();
    }

    /** Drop the in-flight pointer drag at its tracked offset and spring back. */
    private void cancelSheetDrag() {
        // Unlike endSheetDrag, this always springs back and never dismisses.
        if (drag == null) return;
        finishSheetDrag();
        springBack();
    }

    private void finishSheetDrag() {
        sheetDragging = false;
        drag = null;
        if (handle != null) handle.setBackground(Ui.pill(CheckoutStyle.HANDLE));
    }

    private void springBack() {
        // Animates both the sheet and the scrim back to rest, instantly under reduced motion.
        if (sheet == null) return;
        int spring = Anim.reduceMotion() ? 0 : 240;
        sheet.animate().translationY(0).setDuration(spring)
                .setInterpolator(CheckoutStyle.EASE_SHEET).withEndAction(null).start();
        scrimView.animate().alpha(1f).setDuration(Anim.reduceMotion() ? 0 : 240)
                .setInterpolator(CheckoutStyle.EASE).withEndAction(null).start();
    }

    /** Pull threshold: 25% of the sheet height, capped at 140dp. */
    private float sheetDragThreshold() {
        // For example a 1200 px sheet at density 3 gives min(300, 420) = 300 px, and a 2400 px
        // sheet gives 420 px.
        return Math.min(sheetDragRange() * 0.25f,
                Ui.dp(140));
    }

    private float sheetDragRange() {
        // Falls back to 400dp before the sheet has been measured.
        int h = sheet == null ? 0 : sheet.getHeight();
        return h > 0 ? h : Ui.dp(400);
    }

    /**
     * Drag-dismiss animation (220ms slide-out, 240ms underlay fade), then close once the slide-out ends.
     */
    private void dismissSheetByDrag() {
        // sheetDismissing is never cleared, so no new drag starts while the sheet slides out.
        sheetDismissing = true;
        int ms = Anim.reduceMotion() ? 0 : 220;
        sheet.animate().translationY(sheetDragRange() * 1.1f)
                .setDuration(ms).setInterpolator(CheckoutStyle.EASE_DISMISS).withEndAction(null)
                .start();
        scrimView.animate().alpha(0f)
                .setDuration(Anim.reduceMotion() ? 0 : 240)
                .setInterpolator(CheckoutStyle.EASE).withEndAction(null).start();
        cancel(sheetDismissTimer);
        // Closing after the slide goes through closeHandle, so the normal close callback is sent;
        // with reduced motion it is posted with no delay.
        schedule(sheetDismissTimer = () -> { sheetDismissTimer = null; closeHandle(); }, ms);
    }

    /* ============================ View rendering ============================ */

    private void render() {
        // Each call rebuilds everything. The embedded panel is destroyed and recreated, animators
        // are canceled and view references are nulled before the screen's builder runs.
        if (content == null) return;
        Context ctx = content.getContext();
        destroyStripeEmbed();
        content.removeAllViews();
        animators.cancelAll();
        head = null;
        panel = null;
        processingTitle = null;
        processingDesc = null;
        switch (screen) {
            case SCREEN_METHODS: renderMethods(ctx); break;
            case SCREEN_QR: renderQr(ctx); break;
            case SCREEN_PROCESSING: renderProcessing(ctx); break;
            case SCREEN_CONFIRMING: renderConfirming(ctx); break;
            case SCREEN_NETWORK: renderNetwork(ctx); break;
            case SCREEN_SUCCESS: renderSuccess(ctx); break;
            case SCREEN_SUBSCRIPTION_ACTIVE: renderSubscriptionActive(ctx); break;
            case SCREEN_ERROR: renderError(ctx); break;
            case SCREEN_CHECKOUT:
            default: renderCheckout(ctx); break;
        }
    }

    /* ---- Checkout panel ---- */

    private void renderCheckout(Context ctx) {
        head = CheckoutViews.productHead(ctx, productName(), rechargeTarget(),
                formattedAmount(), displayCurrency(), productImage, false, rtl);
        content.addView(head.root);
        // A missing product id is checked before providers, so it takes precedence over the
        // no-methods state.
        if (!orderReady()) {
            content.addView(CheckoutViews.emptyState(ctx, translate("orderMissing"),
                    translate("orderMissingDesc"), translate("backGame"), this::closeHandle));
            return;
        }
        if (TextUtils.isEmpty(selectedProvider)) {
            content.addView(CheckoutViews.emptyState(ctx, translate("noMethods"),
                    translate("noMethodsDesc"), translate("back"), this::closeHandle));
            return;
        }
        panel = buildPanel(ctx, selectedProvider);
        // An unknown provider yields no panel, leaving only the product head.
        if (panel == null) return;
        content.addView(panel.root);
        CheckoutWidgets.accordionDown(panel.root);
    }

    /** Build the provider panel for the checkout panel (the embedded Stripe panel takes over the sheet main view). */
    private CheckoutViews.Panel buildPanel(Context ctx, String provider) {
        PayProviders.Provider channel = providerInfo(provider);
        if (channel == null) return null;
        // With one provider the switch entry is omitted from the panels.
        boolean multiple = availableProviders.size() > 1;
        String switchText = checkoutSwitchText();
        Runnable pay = this::payHandle;
        Runnable others = this::openProviderList;

        // The embedded panel is used only while it has not reported unavailable and
        // StripeEmbedPanel.available() is true.
        if ("stripe".equals(provider) && !stripeEmbedUnavailable && StripeEmbedPanel.available()) {
            // Stripe payment element.
            stripeEmbed = StripeEmbedPanel.create(activity, stripeEmbedHost(),
                    Locales.payLocale(ctx), multiple, switchText, others);
            CheckoutViews.Panel embedded = new CheckoutViews.Panel();
            embedded.root = stripeEmbed.root;
            return embedded;
        }
        if ("paypal".equals(provider)) {
            // The "paypal" button stays disabled while paying or until product info settles.
            return CheckoutViews.paypalHosted(ctx, paying || !productInfoSettled, multiple, switchText, pay, others);
        }
        if ("xsolla".equals(provider) || "payermax".equals(provider)) {
            return CheckoutViews.gateway(ctx, channel, providerSubtitle(provider), paying, multiple,
                    switchText, pay, others);
        }
        return CheckoutViews.generic(ctx, channel, providerSubtitle(provider), formattedAmount(),
                paying, multiple, switchText, pay, others);
    }

    /* ---- Provider list panel ---- */

    private void renderMethods(Context ctx) {
        String displayedAmount = formattedAmount();
        YxdLog.LogInfo(TAG, "methods head amount=" + displayedAmount
                + " currency=" + displayCurrency() + " raw=" + order.amount);
        head = CheckoutViews.productHead(ctx, productName(), rechargeTarget(),
                displayedAmount, displayCurrency(), productImage, true, rtl);
        content.addView(head.root);
        LinearLayout list = Ui.column(ctx);
        list.setLayoutParams(Ui.lp(-1, -2));
        list.setPadding(0, CheckoutStyle.dpx(15), 0, CheckoutStyle.dpx(10));
        // For example with [stripe, paypal] and "paypal" remembered, stripe gets "defaultProvider"
        // and paypal "lastUsed". If the first entry is the remembered one it gets only "lastUsed".
        for (int i = 0; i < availableProviders.size(); i++) {
            String provider = availableProviders.get(i);
            PayProviders.Provider channel = providerInfo(provider);
            if (channel == null) continue;
            // Badge: last remembered success first, otherwise the first entry is the default.
            String badge = provider.equals(rememberedProvider) ? translate("lastUsed")
                    : (i == 0 ? translate("defaultProvider") : null);
            View item = CheckoutViews.methodRow(ctx, channel, providerSubtitle(provider), badge,
                    rtl, () -> selectProvider(provider));
            // Spacing uses the child count, so skipped unknown providers do not leave a leading
            // gap.
            if (list.getChildCount() > 0) {
                ((LinearLayout.LayoutParams) item.getLayoutParams())
                        .topMargin = CheckoutStyle.dpx(25);
            }
            list.addView(item);
        }
        content.addView(list);
        TextView back = CheckoutStyle.backButton(ctx, translate("back"));
        ((LinearLayout.LayoutParams) back.getLayoutParams()).topMargin = CheckoutStyle.dpx(35);
        back.setOnClickListener(v -> backFromProviderList());
        content.addView(back);
    }

    /* ---- QR panel ---- */

    private void renderQr(Context ctx) {
        LinearLayout box = CheckoutViews.result(ctx);
        TextView title = CheckoutViews.resultTitle(ctx, providerName(selectedProvider));
        ((LinearLayout.LayoutParams) title.getLayoutParams()).topMargin = 0;
        box.addView(title);
        // "alipay" shows its own tip; every other provider shows the wxpay tip.
        box.addView(CheckoutViews.resultDesc(ctx, translate(
                "alipay".equals(selectedProvider) ? "alipayQrTip" : "wxpayQrTip")));

        ImageView qr = new ImageView(ctx);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackground(CheckoutStyle.bordered(-1, 35f,
                CheckoutStyle.BORDER_QR, 3f));
        int pad = CheckoutStyle.dpx(20);
        qr.setPadding(pad, pad, pad, pad);
        qr.setContentDescription(I18n.pay("pay.qr"));
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(
                CheckoutStyle.dpx(560), CheckoutStyle.dpx(560));
        qp.bottomMargin = CheckoutStyle.dpx(40);
        qr.setLayoutParams(qp);
        loadQr(qr, qrcode);
        box.addView(qr);

        TextView finish = CheckoutStyle.payButton(ctx, translate("finish"));
        // "finish" runs one manual status check, not the polling loop.
        finish.setOnClickListener(v -> checkPayHandle());
        box.addView(finish);
        TextView backGame = CheckoutStyle.switchButton(ctx, translate("backGame"));
        ((LinearLayout.LayoutParams) backGame.getLayoutParams()).topMargin = CheckoutStyle.dpx(12);
        backGame.setOnClickListener(v -> closeHandle());
        box.addView(backGame);
        content.addView(box);
    }

    /** QR code: a data: URI is decoded locally, anything else is loaded as an image URL. */
    private static void loadQr(ImageView view, String code) {
        if (TextUtils.isEmpty(code)) return;
        if (code.startsWith("data:")) {
            // Only the payload after the first comma is Base64-decoded, and a data URI without a
            // comma shows nothing.
            int comma = code.indexOf(',');
            if (comma < 0) return;
            try {
                byte[] bytes = Base64.decode(code.substring(comma + 1), Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) view.setImageBitmap(bitmap);
            } catch (Exception e) {
                YxdLog.LogErr(TAG, "decode qr failed: " + e);
            }
            return;
        }
        ImageLoader.load(view, code, null);
    }

    /* ---- Processing panel ---- */

    private void renderProcessing(Context ctx) {
        LinearLayout box = CheckoutViews.result(ctx);
        // Waiting ring with spinner.
        box.addView(CheckoutWidgets.statusRing(ctx, CheckoutStyle.FILL_WAIT,
                CheckoutWidgets.spinner(ctx, false, animators)));
        // Kept in fields so the long-processing timer can retitle without a full render.
        processingTitle = CheckoutViews.resultTitle(ctx, translate(
                processingLong ? "stillProcessing" : "processingTitle"));
        box.addView(processingTitle);
        processingDesc = CheckoutViews.resultDesc(ctx, translate(
                TextUtils.isEmpty(externalPayUrl) ? "processingDesc" : "externalProcessing"));
        box.addView(processingDesc);
        CheckoutWidgets.ProgressFillView bar = CheckoutWidgets.progressTrack(ctx, animators);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                CheckoutStyle.dpx(432), CheckoutStyle.dpx(11));
        barParams.bottomMargin = CheckoutStyle.dpx(35);
        barParams.gravity = Gravity.CENTER_HORIZONTAL;
        bar.setLayoutParams(barParams);
        box.addView(bar);
        // "Open again" only when an external page was opened; "back to game" always.
        LinearLayout buttons = CheckoutViews.resultActions(ctx);
        // "open again" appears only once an external page URL is known.
        if (!TextUtils.isEmpty(externalPayUrl)) {
            TextView again = CheckoutStyle.ghostButton(ctx, translate("openAgain"), true);
            again.setOnClickListener(v -> openExternalAgain());
            CheckoutViews.addAction(buttons, again);
        }
        TextView backGame = CheckoutStyle.ghostButton(ctx, translate("backGame"), true);
        backGame.setOnClickListener(v -> closeHandle());
        CheckoutViews.addAction(buttons, backGame);
        box.addView(buttons);
        content.addView(box);
    }

    /* ---- Confirming panel (external-return confirmation) ---- */

    private void renderConfirming(Context ctx) {
        // Shown while probing or polling; its only action closes the sheet.
        LinearLayout box = CheckoutViews.result(ctx);
        box.addView(CheckoutWidgets.statusRing(ctx, CheckoutStyle.FILL_WARM,
                CheckoutWidgets.spinner(ctx, true, animators)));
        box.addView(CheckoutViews.resultTitle(ctx, translate("confirmingTitle")));
        box.addView(CheckoutViews.resultDesc(ctx, translate("confirmingDesc")));
        LinearLayout actions = CheckoutViews.resultActions(ctx);
        TextView backGame = CheckoutStyle.ghostButton(ctx, translate("backGame"), true);
        backGame.setOnClickListener(v -> closeHandle());
        CheckoutViews.addAction(actions, backGame);
        box.addView(actions);
        content.addView(box);
    }

    /* ---- Network panel (state stays unknown: neither success nor failure; the user may check the payment status) ---- */

    private void renderNetwork(Context ctx) {
        // Status stays unknown: check runs one paystatus read, retry returns to checkout, and back
        // closes with the in-progress callback rules.
        LinearLayout box = CheckoutViews.result(ctx);
        FrameLayout mark = CheckoutWidgets.statusRing(ctx, CheckoutStyle.FILL_WARM,
                CheckoutWidgets.ringGlyph(ctx, "!", CheckoutStyle.TEXT_WARM,
                        96f));
        box.addView(mark);
        CheckoutWidgets.popIn(mark, 450);
        box.addView(CheckoutViews.resultTitle(ctx, translate("networkTitle")));
        box.addView(CheckoutViews.resultDesc(ctx, translate("networkDesc")));
        LinearLayout actions = CheckoutViews.resultActions(ctx);
        TextView check = CheckoutStyle.payButton(ctx, translate("finish"));
        check.setOnClickListener(v -> checkPayHandle());
        CheckoutViews.addAction(actions, check);
        TextView retry = CheckoutStyle.ghostButton(ctx, translate("retry"), true);
        retry.setOnClickListener(v -> retryHandle());
        CheckoutViews.addAction(actions, retry);
        TextView game = CheckoutStyle.ghostButton(ctx, translate("backGame"), true);
        game.setOnClickListener(v -> closeHandle());
        CheckoutViews.addAction(actions, game);
        box.addView(actions);
        content.addView(box);
    }

    /* ---- Success panel ---- */

    private void renderSuccess(Context ctx) {
        LinearLayout box = CheckoutViews.result(ctx);
        box.addView(CheckoutWidgets.successMark(ctx, animators));
        box.addView(CheckoutViews.resultTitle(ctx, translate("successTitle")));
        // Display the credited item; fallback chain matches productName.
        box.addView(CheckoutViews.creditedPill(ctx, productName(), productImage));
        // Receipt: order id and formatted amount with the currency code.
        String amountText = formattedAmount() + " " + displayCurrency();
        box.addView(CheckoutViews.receipt(ctx, successOrderId(), amountText));
        TextView backGame = CheckoutStyle.payButton(ctx, translate("backGame"));
        backGame.setOnClickListener(v -> closeHandle());
        box.addView(backGame);
        content.addView(box);
    }

    /* ---- Active-subscription panel (backend 40011) ---- */

    /** Member mark, product pill and guidance text; the only action closes the sheet. */
    private void renderSubscriptionActive(Context ctx) {
        LinearLayout box = CheckoutViews.result(ctx);
        box.addView(CheckoutWidgets.memberMark(ctx, animators));
        box.addView(CheckoutViews.resultTitle(ctx, translate("subscriptionActiveTitle")));
        box.addView(CheckoutViews.memberPill(ctx, productName(), productImage, translate("subscriptionActiveTag")));
        TextView note = CheckoutViews.resultDesc(ctx, translate("subscriptionActive"));
        note.setMaxWidth(CheckoutStyle.dpx(760));
        LinearLayout.LayoutParams noteParams =
                (LinearLayout.LayoutParams) note.getLayoutParams();
        noteParams.setMargins(0, CheckoutStyle.dpx(36), 0, CheckoutStyle.dpx(48));
        box.addView(note);
        TextView back = CheckoutStyle.payButton(ctx, translate("backGame"));
        back.setOnClickListener(v -> closeHandle());
        box.addView(back);
        content.addView(box);
    }

    /* ---- Error panel ---- */

    private void renderError(Context ctx) {
        LinearLayout box = CheckoutViews.result(ctx);
        FrameLayout mark = CheckoutWidgets.statusRing(ctx, CheckoutStyle.FILL_ERROR,
                CheckoutWidgets.ringGlyph(ctx, "!", CheckoutStyle.TEXT_ERROR,
                        90f));
        box.addView(mark);
        CheckoutWidgets.popIn(mark, 450);
        box.addView(CheckoutViews.resultTitle(ctx, translate("errorTitle")));
        // Product-presentation block: keeps the selected product across failure; hidden when there is no product information at all.
        String product = productName();
        if (!TextUtils.isEmpty(product)) box.addView(CheckoutViews.errorPill(ctx, product, productImage));
        // Show the message only when it differs from the title.
        if (!TextUtils.isEmpty(errorMessage) && !errorMessage.equals(translate("errorTitle"))) {
            box.addView(CheckoutViews.resultDesc(ctx, errorMessage));
        }
        // Receipt: failed order id and formatted amount with the currency code.
        String amountText = TextUtils.isEmpty(formattedAmount())
                ? "" : formattedAmount() + " " + displayCurrency();
        // The receipt shows when either the failed order id or the amount text is non-empty.
        if (!TextUtils.isEmpty(failedOrderId) || !TextUtils.isEmpty(amountText)) {
            box.addView(CheckoutViews.receipt(ctx, failedOrderId, amountText));
        }
        // Exit-only errors have no retry entry.
        LinearLayout actions = CheckoutViews.resultActions(ctx);
        if (!errorExitOnly) {
            TextView retry = CheckoutStyle.payButton(ctx, translate("retry"));
            retry.setOnClickListener(v -> retryHandle());
            CheckoutViews.addAction(actions, retry);
        }
        // "choose other" appears only when more than one provider is available.
        if (availableProviders.size() > 1) {
            TextView other = CheckoutStyle.ghostButton(ctx, translate("chooseOther"), true);
            other.setOnClickListener(v -> openProviderList());
            CheckoutViews.addAction(actions, other);
        }
        TextView back = CheckoutStyle.ghostButton(ctx, translate("backGame"), true);
        back.setOnClickListener(v -> closeHandle());
        CheckoutViews.addAction(actions, back);
        box.addView(actions);
        content.addView(box);
    }

    @Override
    protected int scrimColor() {
        // Returns 0, a fully transparent colour. The visible dim comes from scrimView, which the
        // drag code fades and restores.
        return 0;
    }

    /* ============================ SheetLayout: accepts dragging (inner scroll has priority) ============================ */

    private final class SheetLayout extends LinearLayout {
        /**
         * Platform touch slop: movement under it is treated as a tap, not a drag.
         */
        private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        private int pointerId = -1;
        private float downX, downY;
        private boolean decided, swiping, scrolledAtStart;

        SheetLayout(Context ctx) { super(ctx); }

        /** Caps the sheet height at 92% of the screen height. */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // For example with a 2400 px screen the cap is 2208. An exact 2400 spec becomes
            // AT_MOST 2208, while AT_MOST 1800 is kept.
            int cap = Math.round(Ui.screenHeight() * 0.92f);
            int mode = MeasureSpec.getMode(heightSpec);
            int size = MeasureSpec.getSize(heightSpec);
            // Unspecified or exceeding the cap -> AT_MOST cap; smaller heights are kept.
            if (mode == MeasureSpec.UNSPECIFIED || size > cap) {
                heightSpec = MeasureSpec.makeMeasureSpec(cap, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthSpec, heightSpec);
        }

        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                // DOWN is never intercepted, so children always see the start of the gesture.
                case MotionEvent.ACTION_DOWN:
                    pointerId = e.getPointerId(0);
                    downX = e.getRawX(); downY = e.getRawY();
                    decided = false; swiping = false;
                    // Inner scroll has priority over dragging (the sheet only gets the gesture at scroll top).
                    scrolledAtStart = scroll != null && scroll.getScrollY() > 0;
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (decided) return swiping;
                    // A grabber drag already in progress is left to the grabber.
                    if (drag != null) { decided = true; return false; }
                    float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
                    // Wait until the touch slop is reached, letting taps/short scrolls pass to the child.
                    if (Math.abs(dx) < slop && Math.abs(dy) < slop) return false;
                    decided = true;
                    // Drag gate: horizontal gesture, upward swipe, scroll not at top, or already mid-close-animation -> never intercept.
                    if (Math.abs(dx) > Math.abs(dy) || dy <= 0 || scrolledAtStart || sheetDismissing) {
                        swiping = false;
                        return false;
                    }
                    // All conditions met -> commit to intercepting and drive the pull with the original down coordinate.
                    swiping = startSheetDragAt(downY);
                    return swiping;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    decided = false;
                    swiping = false;
                    return false;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger never starts a pull.
                    decided = true;
                    swiping = false;
                    return false;
                default:
                    return false;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Without an accepted swipe, touches get normal LinearLayout handling.
            if (!swiping) return super.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Only the original pointer drives the drag.
                    if (e.getPointerCount() == 1 || e.findPointerIndex(pointerId) == 0) moveSheetDrag(e);
                    return true;
                case MotionEvent.ACTION_UP:
                    swiping = false;
                    decided = false;
                    // Resets the gesture flags, then lets endSheetDrag decide between dismiss and
                    // spring-back.
                    endSheetDrag();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A canceled gesture never closes the sheet.
                    swiping = false;
                    decided = false;
                    cancelSheetDrag();
                    return true;
                default:
                    return true;
            }
        }
    }
}
