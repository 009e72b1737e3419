/*
 * Hosts the Stripe embed page in a WebView inside a column view, with an optional button below it
 * that runs a caller-supplied switch action. The page talks to native code through the YxdNative
 * interface. init returns the boot JSON captured at construction, request posts a form through
 * ApiClient and answers via window.YxdEmbed.onResponse, and emit is parsed and dispatched to the
 * Host on the main thread. Top-level navigation is limited to the page's own origin, and
 * window.open is shown in a full-screen PopupDialog. destroy sets a flag that turns later
 * callbacks into no-ops.
 */
package com.mivivan.sdk.ui.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.AppInfo;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stripe embed host.
 *
 * Loads the embed page from the kernel CDN into a WebView. The page reads its boot payload
 * and issues API requests through the native bridge, and reports its progress as events
 * that are forwarded to the {@link Host}.
 */
final class StripeEmbedPanel {

    private static final String TAG = "StripeEmbed";
    private static final String PAGE = "embed.html";
    private static final String BRIDGE_NAME = "YxdNative";
    /**
     * Height used until the page reports its content height through the "height" event.
     */
    private static final int INITIAL_HEIGHT_DP = 320;
    /**
     * Request timeout in milliseconds (30 seconds).
     */
    private static final int REQUEST_TIMEOUT = 30000;

    interface Host {
        /** Payload returned to the page's init call. */
        JSONObject bootPayload();

        /** Page event "session". */
        void onSessionCreated(JSONObject payload);

        /** Page event "session_change". */
        void onSessionChange(JSONObject payload);

        /** Page event "order_exists". */
        void onOrderExists(JSONObject payload);

        /** Page event "confirming". */
        void onConfirming(JSONObject payload);

        /** Page event "confirmed". */
        void onConfirmed(JSONObject payload);

        /** Page event "confirm_failed". */
        void onConfirmFailed(String code, String message);

        /** Page event "action". */
        void onAction(JSONObject payload);

        /** The embedded session is no longer valid. */
        void onSessionExpired();

        /** The page failed to load or reported itself unavailable. */
        void onUnavailable(String code, String message);
    }

    final LinearLayout root;

    private final Activity activity;
    private final Host host;
    private final String pageUrl;
    private final String pageOrigin;
    /**
     * Captured once, so later changes to the host's payload are not seen by the page's init call.
     */
    private final String bootJson;

    private WebView webView;
    private PopupDialog popup;
    private boolean destroyed;
    private boolean ready;

    static String pageUrl(String clientLanguage) {
        AppInfo info = Sdk.get().appInfo();
        // Both base and version must be configured, while channel defaults to "prod". With base
        // "B/", version "V" and language "en", the result is
        // "B/sdk/h5/prod/V/embed.html?yxd_embed=stripe&lang=en".
        String base = info.get("kernel_cdn_base").trim();
        String version = info.get("kernel_default_version").trim();
        String channel = info.get("kernel_channel", "prod").trim();
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(version)) return "";
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base + "/sdk/h5/" + channel + "/" + version + "/" + PAGE
                + "?yxd_embed=stripe&lang=" + Uri.encode(clientLanguage == null ? "" : clientLanguage);
    }

    static boolean available() {
        // The language only affects the query string, so "en" is used just to test whether a URL
        // can be built.
        return !TextUtils.isEmpty(pageUrl("en"));
    }

    static StripeEmbedPanel create(Activity activity, Host host, String clientLanguage,
                                   boolean allowSwitch, String switchLabel, Runnable switchAction) {
        return new StripeEmbedPanel(activity, host, clientLanguage, allowSwitch, switchLabel, switchAction);
    }

    private StripeEmbedPanel(Activity activity, Host host, String clientLanguage,
                             boolean allowSwitch, String switchLabel, Runnable switchAction) {
        this.activity = activity;
        this.host = host;
        this.pageUrl = pageUrl(clientLanguage);
        this.pageOrigin = origin(pageUrl);
        // The host is asked for its boot payload before any view exists, inside the constructor.
        JSONObject boot = host.bootPayload();
        this.bootJson = boot == null ? "{}" : boot.toString();

        root = Ui.column(activity);
        root.setLayoutParams(Ui.lp(-1, -2));

        webView = new WebView(activity);
        configure(webView);
        webView.setLayoutParams(Ui.lp(-1, INITIAL_HEIGHT_DP));
        root.addView(webView);

        if (allowSwitch) {
            TextView button = CheckoutStyle.switchButton(activity, switchLabel);
            LinearLayout.LayoutParams params = Ui.lp(-1, -2);
            params.topMargin = CheckoutStyle.dpx(12);
            button.setLayoutParams(params);
            button.setOnClickListener(v -> switchAction.run());
            root.addView(button);
        }

        YxdLog.LogInfo(TAG, "load " + pageUrl);
        webView.loadUrl(pageUrl);
    }

    private static String origin(String url) {
        try {
            Uri uri = Uri.parse(url);
            return (uri.getScheme() + "://" + uri.getHost()).toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    // ---- web view wiring ----

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void configure(WebView view) {
        view.setBackgroundColor(Color.WHITE);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);

        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // window.open is allowed; the popup window is hosted natively below.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Never mix HTTP content into HTTPS pages.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted for this view.
        cookies.setAcceptThirdPartyCookies(view, true);

        view.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Subframe navigations are left alone; only the top frame is guarded.
                if (Build.VERSION.SDK_INT >= 24 && !request.isForMainFrame()) return false;
                return handleNavigation(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handleNavigation(url);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Only main-frame errors before the page sends "ready" are reported, so failed
                // loads after the page is up are ignored.
                if (request != null && request.isForMainFrame() && !ready) {
                    String detail = error == null ? "" : String.valueOf(error.getDescription());
                    Sdk.get().runOnMain(() -> fail("page_load_failed", detail));
                }
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView v, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                return openPopup(resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
                // Page alerts are shown as a native dialog.
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }
        });
    }

    private boolean handleNavigation(String url) {
        // Empty URLs and about:blank load normally; destroy relies on about:blank loading.
        if (TextUtils.isEmpty(url) || "about:blank".equals(url)) return false;
        // Returning true stops the WebView from trying to load a non-web scheme itself.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // Non-web schemes are handed to an external app.
            openExternal(url);
            return true;
        }
        // Same scheme and host, regardless of port or path, stays in the view. Any other origin is
        // blocked and only logged.
        if (origin(url).equals(pageOrigin)) return false;
        // Top-level navigation away from the page's origin is blocked.
        YxdLog.LogInfo(TAG, "blocked top-level navigation: " + url);
        return true;
    }

    private void openExternal(String url) {
        try {
            Intent intent;
            if (url.startsWith("intent://")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // NEW_TASK is added for the external launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // For example, when no app handles the scheme, the error is only logged.
            YxdLog.LogErr(TAG, "external scheme failed: " + e);
        }
    }

    private boolean openPopup(Message resultMsg) {
        if (destroyed || resultMsg == null
                || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
            // Returning false makes the WebView cancel the window.open.
            return false;
        }
        // Only one popup exists at a time, so an earlier one is closed first.
        closePopup();
        WebView child = new WebView(activity);
        // closePopup is passed as the close callback, so dismissing the dialog in any way clears
        // the popup field.
        PopupDialog dialog = popup = new PopupDialog(activity, child, this::closePopup);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(child);
        // Handing the child over through the transport and sending the message completes the
        // page's window.open with the new view.
        resultMsg.sendToTarget();
        dialog.show();
        return true;
    }

    private void closePopup() {
        PopupDialog dialog = popup;
        // The field is cleared before dismiss, because dismiss calls back into closePopup through
        // onClosed, and that re-entry then finds null and stops.
        popup = null;
        if (dialog != null && dialog.isAlive()) dialog.dismiss();
    }

    private void setHeightPx(int px) {
        if (webView == null || px <= 0) return;
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // The page reports CSS pixels, which are scaled by density. For example, 400 at density
        // 2.5 gives 1000. An unchanged height skips the relayout.
        int target = Math.round(px * Ui.density());
        if (params.height == target) return;
        params.height = target;
        webView.setLayoutParams(params);
    }

    private void fail(String code, String message) {
        // After destroy, failures are no longer reported to the host.
        if (destroyed) return;
        YxdLog.LogErr(TAG, "unavailable [" + code + "] " + message);
        host.onUnavailable(code, message);
    }

    // ---- teardown ----

    /** Idempotent. */
    void destroy() {
        if (destroyed) return;
        // The flag is set first so that bridge work already queued on the main thread finds it and
        // drops out.
        destroyed = true;
        closePopup();
        WebView view = webView;
        webView = null;
        if (view == null) return;
        try {
            // The bridge is removed and loading stopped before the view is blanked, detached from
            // its parent and destroyed.
            view.removeJavascriptInterface(BRIDGE_NAME);
            view.stopLoading();
            view.loadUrl("about:blank");
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) parent.removeView(view);
            view.destroy();
        } catch (Exception ignored) {
        }
    }

    // ---- bridge ----

    private final class Bridge {
        /**
         * Bridge methods are called off the UI thread, so request and emit post their work to the
         * main thread, while init only returns a fixed string.
         */
        @JavascriptInterface
        public String init() {
            return bootJson;
        }

        @JavascriptInterface
        public void request(String callbackId, String path, String paramsJson) {
            Sdk.get().runOnMain(() -> performRequest(callbackId, path, paramsJson));
        }

        @JavascriptInterface
        public void emit(String name, String dataJson) {
            Sdk.get().runOnMain(() -> dispatch(name, dataJson));
        }

        @JavascriptInterface
        public void log(String message) {
            YxdLog.LogInfo(TAG, "page: " + message);
        }
    }

    private void performRequest(String callbackId, String path, String paramsJson) {
        // The path must be relative and start with "/". Anything else, or a call after destroy,
        // still gets a network-failure answer so the page's callback is resolved.
        if (destroyed || TextUtils.isEmpty(path) || !path.startsWith("/")) {
            deliver(callbackId, networkFailure("invalid request"));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        try {
            JSONObject params = new JSONObject(TextUtils.isEmpty(paramsJson) ? "{}" : paramsJson);
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = params.opt(key);
                // Null and JSON null values are skipped, and everything else is turned into a
                // string. For example, {"a":1,"b":null} becomes the form a="1".
                if (value == null || JSONObject.NULL.equals(value)) continue;
                form.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            deliver(callbackId, networkFailure("invalid params"));
            return;
        }
        ApiClient.post(path)
                .params(form)
                .timeout(REQUEST_TIMEOUT)
                .execute(response -> deliver(callbackId, responseJson(response)));
    }

    private static JSONObject networkFailure(String message) {
        JSONObject object = new JSONObject();
        try {
            // network=true marks a failure with no server answer, and responseJson sets it to
            // false when a response was parsed.
            object.put("network", true);
            object.put("message", message);
        } catch (JSONException ignored) {
        }
        return object;
    }

    private static JSONObject responseJson(ApiResponse response) {
        if (response.isNetworkError()) {
            return networkFailure(TextUtils.isEmpty(response.message) ? "network error" : response.message);
        }
        JSONObject object;
        try {
            // The server body is copied, status is added and network is set to false, while a
            // server-sent "message" is kept. A parse failure is answered as "invalid response".
            object = response.raw != null ? new JSONObject(response.raw.toString()) : new JSONObject();
            object.put("status", response.status);
            if (!object.has("message")) object.put("message", response.message == null ? "" : response.message);
            object.put("network", false);
        } catch (JSONException e) {
            object = networkFailure("invalid response");
        }
        return object;
    }

    private void deliver(String callbackId, JSONObject result) {
        WebView view = webView;
        if (destroyed || view == null) return;
        // The existence check keeps the script harmless if the page has not defined its handler.
        // The result is passed as a quoted JSON string, so the page must parse it.
        String script = "window.YxdEmbed&&window.YxdEmbed.onResponse("
                + JSONObject.quote(callbackId) + ","
                + JSONObject.quote(result.toString()) + ")";
        view.evaluateJavascript(script, null);
    }

    /** Every event except "height" is logged with its payload. */
    private void dispatch(String name, String dataJson) {
        if (destroyed) return;
        JSONObject data;
        try {
            // Malformed or empty event data becomes an empty object, so handlers always get a
            // non-null payload.
            data = new JSONObject(TextUtils.isEmpty(dataJson) ? "{}" : dataJson);
        } catch (JSONException e) {
            data = new JSONObject();
        }
        YxdLog.LogInfo(TAG, "event " + name + ("height".equals(name) ? "" : " " + data));
        switch (name == null ? "" : name) {
            case "ready":
                // Once ready, main-frame load errors are no longer turned into "page_load_failed".
                ready = true;
                break;
            case "height":
                // A missing or zero px is ignored by setHeightPx.
                setHeightPx(data.optInt("px", 0));
                break;
            case "session":
                host.onSessionCreated(data);
                break;
            case "session_change":
                host.onSessionChange(data);
                break;
            case "order_exists":
                host.onOrderExists(data);
                break;
            case "confirming":
                host.onConfirming(data);
                break;
            case "confirmed":
                host.onConfirmed(data);
                break;
            case "confirm_failed":
                host.onConfirmFailed(data.optString("code", ""), data.optString("message", ""));
                break;
            case "action":
                host.onAction(data);
                break;
            case "session_expired":
                host.onSessionExpired();
                break;
            case "unavailable":
                // The failure code defaults to "unavailable" when the page gives none.
                fail(data.optString("code", "unavailable"), data.optString("message", ""));
                break;
            default:
                // Unknown event names are logged and otherwise ignored.
                break;
        }
    }

    // ---- popup window hosting ----

    private static final class PopupDialog extends OverlayDialog {

        private final WebView child;
        private final Runnable onClosed;
        /**
         * Makes onDismissed run its teardown only once.
         */
        private boolean closed;

        PopupDialog(Activity activity, WebView child, Runnable onClosed) {
            super(activity);
            this.child = child;
            this.onClosed = onClosed;
            configureChild(child);
        }

        @SuppressLint("SetJavaScriptEnabled")
        private void configureChild(WebView view) {
            WebSettings settings = view.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // No further nested windows; they stay inside this popup.
            settings.setSupportMultipleWindows(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);

            view.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Unlike the main view, non-web schemes here are blocked and not handed to an
                    // external app.
                    if (url.startsWith("http://") || url.startsWith("https://")) return false;
                    // Non-web schemes are blocked inside the popup.
                    return true;
                }
            });
            view.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView v) {
                    // The page's window.close dismisses the dialog on the main thread, and that
                    // dismissal runs onDismissed.
                    Sdk.get().runOnMain(() -> {
                        if (isAlive()) dismiss();
                    });
                }
            });
        }

        @Override
        protected View createContent(Context context) {
            LinearLayout root = Ui.column(context);
            root.setBackgroundColor(Color.WHITE);
            root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // The top padding keeps the back bar below the status bar.
            root.setPadding(0, Ui.statusBarHeight(context), 0, 0);

            FrameLayout bar = new FrameLayout(context);
            bar.setLayoutParams(Ui.lp(-1, 46));
            ImageView back = Ui.image(context, R.drawable.yxd_sdk_icon_back, 22);
            FrameLayout.LayoutParams backParams = Ui.flp(44, 44, Gravity.START | Gravity.CENTER_VERTICAL);
            backParams.leftMargin = Ui.dp(6);
            back.setLayoutParams(backParams);
            Ui.pad(back, 11, 11, 11, 11);
            back.setOnClickListener(v -> dismiss());
            Ui.pressEffect(back);
            bar.addView(back);
            root.addView(bar);
            root.addView(Ui.divider(context, 0xFFE5E5E5));

            FrameLayout body = new FrameLayout(context);
            // A weight of 1 with zero height lets the child WebView fill the space below the bar.
            body.setLayoutParams(Ui.lp(-1, 0, 1));
            body.addView(child, new FrameLayout.LayoutParams(-1, -1));
            root.addView(body);
            return root;
        }

        @Override
        protected void onDismissed() {
            if (closed) return;
            closed = true;
            try {
                child.stopLoading();
                child.loadUrl("about:blank");
                // The child is torn down before onClosed runs, and that callback clears the owning
                // panel's popup field.
                child.destroy();
            } catch (Exception ignored) {
            }
            if (onClosed != null) onClosed.run();
        }

        @Override
        protected int scrimColor() {
            return Color.WHITE;
        }
    }
}
