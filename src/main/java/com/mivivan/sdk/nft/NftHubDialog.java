/*
 * Shows a full-screen transparent overlay whose WebView loads an embed page, exposes a JavaScript
 * bridge to it, and reports page events to a Listener. show() builds the dialog and records it in
 * a static weak reference that isOpen() checks. createContent loads the page and hooks window
 * insets, which reach the page as CSS variables once onPageFinished sets ready. Bridge calls are
 * handed to Sdk.get().runOnMain, where performRequest proxies two API paths back to the page
 * through deliver, and dispatch turns events into listener calls and dismissal. onDismissed sets
 * destroyed and tears down the WebView, after which pushInsets, deliver and dispatch do nothing.
 */
package com.mivivan.sdk.nft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mivivan.sdk.core.AppInfo;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.utils.YxdLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NFT Hub 全屏原生弹窗。
 * <p>
 * 监听系统安全区 inset 并下发给 H5，同时只允许网页主动链接打开外部 app/浏览器协议。
 */
public final class NftHubDialog extends OverlayDialog {

    private static final String TAG = "NftHubDialog";
    private static final String PAGE = "embed.html";
    private static final String BRIDGE_NAME = "YxdNative";
    private static final int REQUEST_TIMEOUT = 15000;

    /** NFT Hub 回调。 */
    public interface Listener {
        void onLaunch();

        void onEarn(JSONObject data);

        void onSettled(String launchId);
    }

    /**
     * Holds the most recently shown dialog weakly so a dismissed dialog can still be collected;
     * show replaces it without checking whether another dialog is open.
     */
    private static WeakReference<NftHubDialog> current = new WeakReference<>(null);

    /** 构造 NFT embed 页 URL：由 kernel_cdn_base + kernel_default_version 拼接；缺配置时返回空串。 */
    static String pageUrl(String language) {
        AppInfo info = Sdk.get().appInfo();
        if (info == null) {
            return "";
        }
        String base = info.get("kernel_cdn_base").trim();
        String version = info.get("kernel_default_version").trim();
        String channel = info.get("kernel_channel", "prod").trim();
        if (TextUtils.isEmpty(base) || TextUtils.isEmpty(version)) {
            return "";
        }
        // Strips every trailing slash so the join below never doubles it; for example base
        // "cdn//", channel "prod", version "v" and language "zh CN" give
        // "cdn/sdk/h5/prod/v/embed.html?yxd_embed=nft&lang=zh%20CN".
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/sdk/h5/" + channel + "/" + version + "/" + PAGE
                + "?yxd_embed=nft&lang=" + Uri.encode(language == null ? "" : language);
    }

    static boolean isOpen() {
        NftHubDialog dialog = current.get();
        // True only while the dialog has not been collected, has not reached onDismissed, and
        // OverlayDialog still reports it alive.
        return dialog != null && !dialog.destroyed && dialog.isAlive();
    }

    static void show(Activity activity, String url,
                     JSONObject boot, Listener listener) {
        NftHubDialog dialog = new NftHubDialog(activity, url, boot, listener);
        current = new WeakReference<>(dialog);
        dialog.show();
    }

    private final String pageUrl;
    /**
     * Scheme, host and port of the start URL; handleNavigation compares each top-level load
     * against it.
     */
    private final String pageOrigin;
    private final String bootJson;
    private final Listener listener;

    private WebView webView;
    /**
     * Set by onPageFinished and never reset; it gates pushInsets and limits the error handler to
     * the first load.
     */
    private boolean ready;
    /**
     * Raw pixel values from the latest insets; pushInsets converts them to CSS pixels.
     */
    private int insetTop;
    private int insetBottom;
    private boolean destroyed;

    private NftHubDialog(Activity activity, String url, JSONObject boot,
                         Listener listener) {
        super(activity);
        this.pageUrl = url;
        this.pageOrigin = origin(url);
        // Serialized once at construction and returned unchanged by every Bridge.init call; a null
        // boot object gives "{}".
        this.bootJson = boot == null ? "{}" : boot.toString();
        this.listener = listener;
    }

    @Override
    protected int scrimColor() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onBackRequested() {
        dismiss();
    }

    @Override
    protected View createContent(Context context) {
        webView = new WebView(context);
        configure(webView);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Insets are returned unconsumed; applyInsets only records them and forwards them to the
        // page.
        webView.setOnApplyWindowInsetsListener((view, insets) -> {
            applyInsets(insets);
            return insets;
        });
        webView.loadUrl(pageUrl);
        return webView;
    }

    private void configure(WebView web) {
        web.setBackgroundColor(Color.TRANSPARENT);
        // 隐藏 Android 边缘渐变和滚动条。
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true);
        web.addJavascriptInterface(new Bridge(), BRIDGE_NAME);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API N and later, subframe navigations return false and load without the
                // origin check; only main-frame loads reach handleNavigation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !request.isForMainFrame()) {
                    return false;
                }
                return handleNavigation(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(url);
            }

            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                // Insets can arrive before the document exists, so they are pushed again here once
                // the page has finished.
                ready = true;
                pushInsets();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                if (request != null && request.isForMainFrame() && !ready) {
                    // 主页面首加载失败：关闭弹窗并回调 onLaunch。已 ready 后的失败不接管。
                    YxdLog.LogErr(TAG, "page load failed: "
                            + (error == null ? "" : error.getDescription()));
                    // Dismissal and the onLaunch callback go through Sdk.get().runOnMain;
                    // subresource errors and errors after ready are only dropped.
                    Sdk.get().runOnMain(() -> {
                        dismiss();
                        if (listener != null) listener.onLaunch();
                    });
                }
            }
        });
    }

    /**
     * 主 frame 只允许留在当前 NFT embed 页的同源地址；其它 http/https 一律拦截。
     * 自定义协议交给系统打开。
     */
    private boolean handleNavigation(String url) {
        // Empty and about:blank loads proceed normally, which lets onDismissed blank the page
        // without being intercepted.
        if (TextUtils.isEmpty(url) || "about:blank".equals(url)) {
            return false;
        }
        // Any non-http(s) scheme is sent to an ACTION_VIEW intent; it returns true even when
        // starting the activity throws, so the WebView never tries to load the scheme itself.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                YxdLog.LogErr(TAG, "external scheme failed: " + e);
            }
            return true;
        }
        // Same-origin loads stay in the WebView; other http/https top-level loads are cancelled
        // and only logged.
        if (origin(url).equals(pageOrigin)) {
            return false;
        }
        YxdLog.LogInfo(TAG, "blocked top-level navigation");
        return true;
    }

    private static String origin(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return "";
            }
            int port = uri.getPort();
            return scheme + "://" + host + (port > 0 ? ":" + port : "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /** 记录系统栏与刘海的安全区并下发给页面。 */
    private void applyInsets(WindowInsets insets) {
        if (insets == null) {
            return;
        }
        insetTop = insets.getSystemWindowInsetTop();
        insetBottom = insets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                // On API P and later each edge takes the larger of the system-window inset and the
                // cutout safe inset.
                insetTop = Math.max(insetTop, cutout.getSafeInsetTop());
                insetBottom = Math.max(insetBottom, cutout.getSafeInsetBottom());
            }
        }
        pushInsets();
    }

    private void pushInsets() {
        WebView web = webView;
        // Before ready there is no document to style; onPageFinished pushes the stored values
        // later.
        if (destroyed || web == null || !ready) {
            return;
        }
        // Pixels are converted to CSS pixels; at density 3.0 a 96 px inset becomes
        // Math.round(32.0) = "32px".
        float density = web.getResources().getDisplayMetrics().density;
        String js = "(function(s){"
                + "s.setProperty('--yxd-inset-top','" + Math.round(insetTop / density) + "px');"
                + "s.setProperty('--yxd-inset-bottom','" + Math.round(insetBottom / density) + "px');"
                + "})(document.documentElement.style)";
        web.evaluateJavascript(js, null);
    }

    @Override
    protected void onDismissed() {
        // Set first so that bridge tasks still queued, pending responses and inset pushes all
        // return early.
        destroyed = true;
        WebView web = webView;
        // The field is cleared before teardown so later deliver and pushInsets calls see null.
        webView = null;
        if (web == null) {
            return;
        }
        try {
            // Removes the bridge, stops and blanks the page, detaches the view and destroys it;
            // any exception in these steps is swallowed.
            web.removeJavascriptInterface(BRIDGE_NAME);
            web.stopLoading();
            web.loadUrl("about:blank");
            ViewGroup parent = (ViewGroup) web.getParent();
            if (parent != null) {
                parent.removeView(web);
            }
            web.destroy();
        } catch (Exception ignored) {
        }
    }

    // ---- YxdNative bridge ----

    private final class Bridge {
        @JavascriptInterface
        public String init() {
            return bootJson;
        }

        @JavascriptInterface
        public void request(String callId, String path, String body) {
            // JavascriptInterface methods run on a WebView background thread, so request and emit
            // pass their work to runOnMain before touching the dialog.
            Sdk.get().runOnMain(() -> performRequest(callId, path, body));
        }

        @JavascriptInterface
        public void emit(String event, String dataJson) {
            Sdk.get().runOnMain(() -> dispatch(event, dataJson));
        }

        @JavascriptInterface
        public void log(String message) {
            YxdLog.LogInfo(TAG, "page: " + message);
        }
    }

    /** 只代理 `/nft/hub` 与 `/nft/result`；页面 JSON 的非空字段转为字符串参数提交。 */
    private void performRequest(String callId, String path, String body) {
        // Only these two paths are proxied; any other path, or a dismissed dialog, is answered
        // with a network-style failure.
        if (destroyed || !("/nft/hub".equals(path) || "/nft/result".equals(path))) {
            deliver(callId, networkFailure("invalid request"));
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(TextUtils.isEmpty(body) ? "{}" : body);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                // Non-null values are stringified in key order, so {"a":1,"b":null,"c":{"d":2}}
                // becomes a="1" and c="{"d":2}", while b is dropped.
                if (value != null && !JSONObject.NULL.equals(value)) {
                    params.put(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            deliver(callId, networkFailure("invalid params"));
            return;
        }
        // The callback passes the response through responseJson and sends it to the page under the
        // same callId.
        ApiClient.post(path)
                .params(params)
                .timeout(REQUEST_TIMEOUT)
                .quiet()
                .execute(response -> deliver(callId, responseJson(response)));
    }

    private static JSONObject responseJson(ApiResponse response) {
        // Network errors become {network:true, message}, with "network error" used when the
        // message is empty.
        if (response.isNetworkError()) {
            return networkFailure(TextUtils.isEmpty(response.message) ? "network error"
                    : response.message);
        }
        JSONObject out;
        try {
            // Copies the raw body and then sets status and network:false, adding message only when
            // the body lacks one; a raw body {"code":0} with status 200 yields
            // {"code":0,"status":200,"message":"...","network":false}.
            out = response.raw != null ? new JSONObject(response.raw.toString()) : new JSONObject();
            out.put("status", response.status);
            if (!out.has("message")) out.put("message", response.message == null ? "" : response.message);
            out.put("network", false);
        } catch (JSONException e) {
            out = networkFailure("invalid response");
        }
        return out;
    }

    /**
     * Builds the failure shape shared by rejected requests, bad params, transport errors and
     * unparseable responses.
     */
    private static JSONObject networkFailure(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("network", true);
            json.put("message", message);
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void deliver(String callId, JSONObject response) {
        WebView web = webView;
        if (destroyed || web == null) {
            return;
        }
        // The response is quoted as a JS string literal, so the page receives text it must parse;
        // the YxdEmbed guard keeps a page without that object from throwing.
        String script = "window.YxdEmbed&&window.YxdEmbed.onResponse("
                + JSONObject.quote(callId) + "," + JSONObject.quote(response.toString()) + ")";
        web.evaluateJavascript(script, null);
    }

    /** 只接受页面公开事件；未知事件仅记录后忽略。 */
    private void dispatch(String event, String dataJson) {
        if (destroyed) {
            return;
        }
        JSONObject data;
        try {
            // Empty or malformed event data becomes an empty object instead of cancelling the
            // event.
            data = new JSONObject(TextUtils.isEmpty(dataJson) ? "{}" : dataJson);
        } catch (JSONException e) {
            data = new JSONObject();
        }
        // A null event maps to "" and falls through to the default branch.
        switch (event == null ? "" : event) {
            case "launch":
                // Launch and earn dismiss the dialog before notifying the listener.
                dismiss();
                if (listener != null) listener.onLaunch();
                break;
            case "earn":
                dismiss();
                if (listener != null) listener.onEarn(data);
                break;
            case "settled":
                // Settled keeps the dialog open; a missing launch_id is passed as "".
                if (listener != null) listener.onSettled(data.optString("launch_id"));
                break;
            case "close":
                dismiss();
                break;
            default:
                YxdLog.LogInfo(TAG, "ignored event: " + event);
                break;
        }
    }
}
