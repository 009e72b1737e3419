/*
 * Shows a full-screen store top-up page in a WebView, under a nav bar whose back button and system
 * back both go through onBackRequested. createContent builds the views and loads the URL.
 * configure is applied to the main WebView and to every popup WebView, so each one gets the same
 * settings and routing. Windows opened by the page are stacked in popups on top of the main view
 * inside body, and back steps through the top popup first. handle routes navigations: PayPal hosts
 * go to a Custom Tab, other HTTP(S) URLs stay in the WebView, and other schemes go to Android
 * intents. onDismissed destroys every WebView before calling the listener.
 */
package com.mivivan.sdk.pay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 在 overlay 中托管商店充值页。
 *
 * <p>PayPal 页面（包括 {@code target=_blank} / {@code window.open}
 * 打开的弹窗）交给 Chrome Custom Tab 完成。
 */
public final class GstoreDialog extends OverlayDialog {
    private static final String TAG = "GstoreDialog";

    /**
     * Called from onDismissed after the WebViews are destroyed; no payment result is passed.
     */
    public interface Listener {
        void onClosed();
    }

    private final Listener listener;

    /** 导航栏上的页标题。 */
    private final String title;

    private final String url;

    /**
     * Holds the main WebView, the popups and the progress bar; it is null until createContent
     * runs, and openPopup refuses popups while it is null.
     */
    private FrameLayout body;
    private WebView webView;
    private ProgressBar progress;
    /** 当前打开的 window.open / target=_blank 弹窗。 */
    private final List<WebView> popups = new ArrayList<WebView>();

    private GstoreDialog(Activity activity, String url, String title, Listener listener) {
        super(activity);
        this.url = url;
        this.title = title;
        this.listener = listener;
    }

    /**
     * Calls show before returning the dialog.
     */
    public static GstoreDialog open(Activity activity, String url, String title, Listener listener) {
        GstoreDialog dialog = new GstoreDialog(activity, url, title, listener);
        dialog.show();
        return dialog;
    }

    /** 返回：先在顶层弹窗内后退或关闭它，再在主 WebView 内后退，
     * 最后关闭对话框。 */
    @Override protected void onBackRequested() {
        // Popups are drawn above the main WebView, so back acts on the visible top one first: it
        // goes back in that popup's history, or closes the popup when it has no history left,
        // which reveals the popup below or the main page.
        WebView popup = topPopup();
        if (popup != null) {
            if (popup.canGoBack()) popup.goBack();
            else closePopup(popup);
            return;
        }
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // With no popup and no main history left, back closes the dialog.
        dismiss();
    }

    @Override protected View createContent(Context ctx) {
        LinearLayout column = Ui.column(ctx);
        column.setBackgroundColor(Color.WHITE);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Top padding equal to the status bar height keeps the nav bar below the status bar.
        column.setPadding(0, Ui.statusBarHeight(ctx), 0, 0);

        // 导航栏（高 46）：返回按钮靠左，标题居中。
        FrameLayout nav = new FrameLayout(ctx);
        nav.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 46));
        ImageView back = Ui.image(ctx, R.drawable.yxd_sdk_icon_back, 22);
        FrameLayout.LayoutParams backP = Ui.flp(44, 44, Gravity.START | Gravity.CENTER_VERTICAL);
        backP.leftMargin = Ui.dp(6);
        back.setLayoutParams(backP);
        Ui.pad(back, 11, 11, 11, 11);
        // The on-screen back button takes exactly the same path as system back.
        back.setOnClickListener(v -> onBackRequested());
        Ui.pressEffect(back);
        nav.addView(back);
        TextView titleView = Ui.text(ctx, TextUtils.isEmpty(title) ? "" : title, 16,
                Tokens.TEXT_PRIMARY);
        Ui.weight(titleView, 600);
        titleView.setGravity(Gravity.CENTER);
        Ui.singleLineEllipsize(titleView);
        FrameLayout.LayoutParams titleP = Ui.flp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // The 56 dp margins on both sides keep the centred title clear of the back button, which
        // takes 44 dp plus its 6 dp margin (50 dp), so a long title ellipsizes before reaching it.
        titleP.leftMargin = Ui.dp(56);
        titleP.rightMargin = Ui.dp(56);
        titleView.setLayoutParams(titleP);
        nav.addView(titleView);
        column.addView(nav);

        // nav 底部的细分隔线。
        column.addView(Ui.divider(ctx, 0xFFE5E5E5));

        // body —— 承载主 WebView、弹窗与进度条。
        body = new FrameLayout(ctx);
        // Height 0 with weight 1 lets body take all the column height left below the nav bar and
        // divider.
        body.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        webView = new WebView(ctx);
        configure(webView);
        body.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A thin strip of height 2 along the top of body; it is added after the WebView, so it
        // draws over it.
        progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.getProgressDrawable().setColorFilter(Tokens.BRAND, PorterDuff.Mode.SRC_IN);
        body.addView(progress, Ui.flp(ViewGroup.LayoutParams.MATCH_PARENT, 2, Gravity.TOP));

        column.addView(body);

        // 加载页面。
        webView.loadUrl(url);
        return column;
    }

    /** 为支付页配置 WebView：Cookie、mixed content、弹窗，
     * 以及 PayPal 页面（含弹窗）的 Custom Tab 交接。 */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configure(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        // Multiple-window support makes window.open and target=_blank go to onCreateWindow instead
        // of replacing the current page.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);   // window.open / target=_blank → onCreateWindow
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        // Compatibility mode lets HTTPS pages load some HTTP subresources under the platform's own
        // rules.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, which is why popups get the same call
        // through configure; the CookieManager itself is shared by all of them.
        cookies.setAcceptThirdPartyCookies(wv, true);

        wv.setWebChromeClient(new WebChromeClient() {
            // Popups share this client code, and comparing view with webView keeps their loads
            // from moving the main bar.
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // 只显示主 WebView 的加载进度。
                if (progress == null || view != webView) return;
                progress.setProgress(newProgress);
                // The bar hides once progress reaches 100 and shows again when a new load reports
                // less.
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override public boolean onCreateWindow(WebView view, boolean dialog,
                                                   boolean userGesture,
                                                   Message resultMsg) {
                // The result of openPopup tells the WebView whether a new window was created;
                // false means no window is opened.
                return openPopup(resultMsg);
            }

            @Override public void onCloseWindow(WebView window) {
                // A window.close from the page removes the popup the same way back does; closing a
                // WebView that is not tracked does nothing.
                closePopup(window);
            }

            @Override public boolean onJsAlert(WebView view, String url, String message,
                                              JsResult result) {
                // Alerts become native dialogs on the host activity and cannot be cancelled, so
                // the OK button, which confirms the JsResult, is how the script resumes.
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setCancelable(false).show();
                return true;
            }

            @Override public boolean onJsConfirm(WebView view, String url, String message,
                                                JsResult result) {
                // Confirm dialogs map OK to confirm and Cancel to cancel; being non-cancelable,
                // the page gets its answer from one of the two buttons.
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                        .setCancelable(false).show();
                return true;
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads, the request form from API 24 and the older string form, feed the
                // same handle, so routing is the same on old and new devices.
                return handle(view, request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handle(view, url);
            }

            // A popup opened straight at a PayPal URL may start loading without passing through
            // shouldOverrideUrlLoading, so that load is stopped here and sent to a Custom Tab. The
            // main WebView is left alone, and with no Custom Tab browser the popup keeps loading.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // 弹窗中开始加载 PayPal 页面时停止加载，改由 Custom Tab 打开。
                if (view != webView && isPaypal(url) && CustomTabsLauncher.available(activity)) {
                    view.stopLoading();
                    handOffToBrowserTab(view, url);
                }
            }
        });
    }

    /** 托管 {@code target=_blank} / {@code window.open} 的弹窗 WebView。 */
    private boolean openPopup(Message resultMsg) {
        // Refuses when body is not built yet, or when the message carries no WebViewTransport to
        // hand the new view back through.
        if (body == null || resultMsg == null
                || !(resultMsg.obj instanceof WebView.WebViewTransport)) {
            return false;
        }
        WebView popup = new WebView(activity);
        // The popup gets the full configure setup, so it can open its own popups and hand off its
        // PayPal loads the same way.
        configure(popup);
        popup.setBackgroundColor(Color.WHITE);
        body.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The popup is added last to body, so it covers the main WebView and earlier popups;
        // popups keeps the same order, so topPopup matches what is on screen.
        popups.add(popup);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Sending the message hands the new WebView back to the page that asked for it, so the
        // page's target loads there.
        resultMsg.sendToTarget();
        return true;
    }

    private WebView topPopup() {
        // The last element is the most recently opened popup; the result is null when none are
        // open.
        return popups.isEmpty() ? null : popups.get(popups.size() - 1);
    }

    private void closePopup(WebView popup) {
        // A false result from remove means the WebView is not a tracked popup (already closed, or
        // the main view), so nothing is destroyed twice.
        if (popup == null || !popups.remove(popup)) return;
        try {
            // The view is detached from body before it is destroyed, so body never holds a
            // destroyed view.
            if (body != null) body.removeView(popup);
            popup.stopLoading();
            popup.destroy();
        } catch (Exception ignored) {
        }
    }

    /** 路由导航 URL：内部交给 WebView，PayPal 交给 Custom Tab，
     * 外部应用 scheme 交给 intent。 */
    private boolean handle(WebView view, String rawUrl) {
        // Returning false lets the WebView load the URL itself; true means this method has dealt
        // with it.
        if (TextUtils.isEmpty(rawUrl)) return false;

        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) {
            // PayPal 域 —— 交给 Custom Tab；其余 HTTP(S) 页面留在 WebView 中加载。
            if (isPaypal(rawUrl) && handOffToBrowserTab(view, rawUrl)) {
                return true;
            }
            // A failed handoff (no Custom Tab browser or a launch error) also ends here, so the
            // PayPal page then loads in the WebView instead.
            return false;
        }

        // 非 HTTP scheme（myapp://、abc://、intent:// 等）：交给 Android intent，
        // 让已安装的处理方接管。
        try {
            Intent intent;
            if (rawUrl.startsWith("intent://")) {
                intent = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rawUrl));
            }
            // NEW_TASK lets the external app start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            YxdLog.LogErr("GstoreDialog", "external scheme failed: " + e);
            // 无处理方时：intent:// 可能携带 browser_fallback_url，就地加载。
            String fallback = intentFallbackUrl(rawUrl);
            if (!TextUtils.isEmpty(fallback) && view != null) {
                view.loadUrl(fallback);
            }
        }
        // Non-HTTP URLs are always consumed, even when nothing could open them, so the WebView
        // never tries to load them as pages.
        return true;
    }

    /** 将 PayPal URL 交给 Custom Tab。成功后关闭托管的 {@code view}
     * （若它是弹窗），不触碰主 WebView。
     * 异常或无浏览器时返回 false。 */
    private boolean handOffToBrowserTab(WebView view, String url) {
        // Nothing is closed when launch fails, which leaves the caller free to load the URL in
        // place.
        if (!CustomTabsLauncher.launch(activity, url)) return false;
        // Only a popup is closed after the handoff; the main WebView stays on the store page.
        if (view != webView) closePopup(view);
        return true;
    }

    /** 若 {@code url} 是 PayPal 域名则为 true。 */
    static boolean isPaypal(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("paypal.com") || host.endsWith(".paypal.com");
        } catch (Exception e) {
            return false;
        }
    }

    /** 从 intent:// URI 中取 {@code S.browser_fallback_url}
     * 用于就地加载。不存在时返回空。 */
    private static String intentFallbackUrl(String rawUrl) {
        if (!rawUrl.startsWith("intent://")) return "";
        try {
            String fb = Intent.parseUri(rawUrl, Intent.URI_INTENT_SCHEME)
                    .getStringExtra("browser_fallback_url");
            // A missing extra, or one that does not start with http, gives an empty string, which
            // handle treats as no fallback.
            return (fb == null || !fb.startsWith("http")) ? "" : fb;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Popups are closed by iterating over a copy of the list, because closePopup removes each
     * entry from popups.
     */
    @Override protected void onDismissed() {
        // 拆除 WebView 弹窗。
        for (WebView popup : new ArrayList<WebView>(popups)) closePopup(popup);
        // 拆除主 WebView。
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Exception ignored) {
            }
            // Once webView is null, onBackRequested skips the main history and onProgressChanged
            // no longer matches any view.
            webView = null;
        }
        // The listener is called only after every WebView has been destroyed.
        if (listener != null) listener.onClosed();
    }

    // 不透明的白色幕布。
    @Override protected int scrimColor() { return 0xFFFFFFFF; }
}
