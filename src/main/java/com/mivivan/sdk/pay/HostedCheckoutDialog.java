/*
 * Shows a hosted checkout page in a WebView that closes itself and reports one result string plus
 * the last page URL. Three hooks set in configure can detect a completion page: handle before a
 * navigation, and onPageStarted and onPageFinished for loads that bypass it. Each goes through
 * checkCompletion, which picks canceled or returned and calls finish. finish stores the result and
 * dismisses, and onDismissed destroys the WebView and calls the listener with result and lastUrl.
 * The finished flag lets only the first completion take effect, and a dismissal without one, for
 * example via back, reports closed.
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

/**
 * 支付 URL 收银台，托管在 overlay dialog 中。
 *
 * <p>结果由页面 URL 判定：
 * <ul>
 *   <li>{@code /api/pay/return/} 或 {@code /store/paycb/payState.html} —— returned</li>
 *   <li>{@code /api/pay/cancel/} —— canceled</li>
 *   <li>{@code /api/online/static/payback.html}（Stripe，不含 {@code loading=1}） ——
 *       {@code redirect_status} 为 canceled / failed 时 canceled，否则 returned。</li>
 * </ul>
 * 未到完成页就关闭时为 closed。
 */
public final class HostedCheckoutDialog extends OverlayDialog {
    /**
     * These are the result strings passed to the listener; closed is also the starting value of
     * result.
     */
    public static final String RESULT_RETURNED = "returned";
    public static final String RESULT_CANCELED = "canceled";
    public static final String RESULT_CLOSED = "closed";

    /**
     * Called from onDismissed with the result and the last URL seen; for a completion page,
     * finalUrl is the matching URL.
     */
    public interface Listener {
        void onFinished(String result, String finalUrl);
    }

    /** 完成 URL 中包含的子串。 */
    private static final String MARK_RETURN = "/api/pay/return/";        // 返回页
    private static final String MARK_CANCEL = "/api/pay/cancel/";        // 取消页
    private static final String MARK_PAY_STATE = "/store/paycb/payState.html"; // 支付状态页
    private static final String MARK_STRIPE_ONLINE = "/api/online/static/payback.html"; // Stripe 回跳页

    private final String url;

    /** 为 true 时不记录导航 URL，错误日志只记异常类名。 */
    private final boolean quiet;
    private final String title;

    private final Listener listener;
    /**
     * Kept current by onPageStarted, onPageFinished and checkCompletion; onBackRequested reads it
     * to avoid going back from a completion page.
     */
    private String lastUrl = "";   // 最新页面 URL，随结果交给调用方
    private WebView webView;

    private ProgressBar progress;
    /** 是否已结束，防止重复 finish。 */
    private boolean finished;

    /**
     * Stays closed unless finish overwrites it, so a plain dismissal reports closed.
     */
    private String result = RESULT_CLOSED;

    private HostedCheckoutDialog(Activity activity, String url, String title, boolean quiet, Listener listener) {
        super(activity);
        this.url = url;
        this.title = title;
        this.quiet = quiet;
        this.listener = listener;
    }

    public static HostedCheckoutDialog open(Activity activity, String url, String title,
                                            Listener listener) {
        // This overload leaves quiet off, so navigation URLs are logged.
        return open(activity, url, title, false, listener);
    }

    public static HostedCheckoutDialog open(Activity activity, String url, String title,
                                            boolean quiet, Listener listener) {
        HostedCheckoutDialog dialog = new HostedCheckoutDialog(activity, url, title, quiet, listener);
        dialog.show();
        return dialog;
    }

    /** 返回：WebView 可后退且当前不在完成页时后退，
     * 否则以 closed 结束。 */
    @Override protected void onBackRequested() {
        // Going back is skipped when lastUrl is a completion page, so back then calls finish,
        // which does nothing if a result is already recorded.
        if (webView != null && webView.canGoBack() && !isCompletionUrl(lastUrl)) {
            webView.goBack();
        } else {
            finish(RESULT_CLOSED);
        }
    }

    @Override protected View createContent(Context ctx) {
        LinearLayout column = Ui.column(ctx);
        column.setBackgroundColor(Color.WHITE);
        column.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        column.setPadding(0, Ui.statusBarHeight(ctx), 0, 0);

        FrameLayout nav = new FrameLayout(ctx);
        nav.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 46));
        ImageView back = Ui.image(ctx, R.drawable.yxd_sdk_icon_back, 22);
        FrameLayout.LayoutParams backP = Ui.flp(44, 44, Gravity.START | Gravity.CENTER_VERTICAL);
        backP.leftMargin = Ui.dp(6);
        back.setLayoutParams(backP);
        Ui.pad(back, 11, 11, 11, 11);
        // The nav back button takes the same path as system back.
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
        titleP.leftMargin = Ui.dp(56);
        titleP.rightMargin = Ui.dp(56);
        titleView.setLayoutParams(titleP);
        nav.addView(titleView);
        column.addView(nav);

        // 导航栏下方的细分隔线。
        column.addView(Ui.divider(ctx, 0xFFE5E5E5));

        // body is a local variable here because this page hosts no popup views.
        FrameLayout body = new FrameLayout(ctx);
        body.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        webView = new WebView(ctx);
        configure(webView);
        body.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progress = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.getProgressDrawable().setColorFilter(Tokens.BRAND, PorterDuff.Mode.SRC_IN);
        body.addView(progress, Ui.flp(ViewGroup.LayoutParams.MATCH_PARENT, 2, Gravity.TOP));

        column.addView(body);

        // Loading starts after configure, so the page clients also watch the first page.
        webView.loadUrl(url);
        return column;
    }

    /** 配置收银台 WebView：JS、Cookie、mixed content、禁用缓存，
     * 并在页面开始和结束加载时检查是否到达完成页。 */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void configure(WebView wv) {
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        // Multiple-window support is not turned on, so window.open and target=_blank load in this
        // same WebView instead of a separate window.
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        // LOAD_NO_CACHE makes the WebView fetch each page from the network instead of its cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are enabled for this WebView; CookieManager is shared across the
        // app's WebViews.
        cookies.setAcceptThirdPartyCookies(wv, true);

        wv.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                // There is only one WebView here, so every progress update drives the bar, which
                // hides at 100.
                if (progress == null) return;
                progress.setProgress(newProgress);
                progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override public boolean onJsAlert(WebView view, String msgUrl, String message,
                                              JsResult result) {
                // Script alerts become non-cancelable native dialogs, and OK confirms the JsResult
                // so the script can continue.
                new AlertDialog.Builder(activity).setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                        .setCancelable(false).show();
                return true;
            }

            @Override public boolean onJsConfirm(WebView view, String msgUrl, String message,
                                                JsResult result) {
                // Confirm dialogs map OK to confirm and Cancel to cancel.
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
                // Both overloads route to handle, so completion checks and scheme handling match
                // on old and new API levels.
                return handle(request.getUrl().toString());
            }

            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String navUrl) {
                return handle(navUrl);
            }

            @Override public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // onPageStarted covers loads that skip shouldOverrideUrlLoading, such as the
                // initial loadUrl.
                lastUrl = pageUrl == null ? "" : pageUrl;
                checkCompletion(lastUrl);
            }

            // Checking again at the end of a load catches a completion URL seen only then;
            // checkCompletion ignores it once finished is set.
            @Override public void onPageFinished(WebView view, String pageUrl) {
                lastUrl = pageUrl == null ? "" : pageUrl;
                checkCompletion(lastUrl);
            }
        });
    }

    /** 路由导航 URL：完成页结束收银台，HTTP(S) 留在 WebView，
     * 其他 scheme 交给 intent。 */
    private boolean handle(String navUrl) {
        // An empty URL is left to the WebView.
        if (TextUtils.isEmpty(navUrl)) return false;
        // Full navigation URLs are logged only when quiet is false.
        if (!quiet) YxdLog.LogInfo("HostedCheckout", "navigate " + navUrl);

        // 先检查完成 —— 匹配即结束；
        // 返回 true 使 WebView 不加载完成页。
        if (checkCompletion(navUrl)) return true;

        if (navUrl.startsWith("http://") || navUrl.startsWith("https://")) {
            // HTTP(S) 页面（包括 PayPal）始终在收银台 WebView 中加载。
            return false;
        }

        // 其他 scheme（app deep link、intent:// 等）交给 Android。
        try {
            Intent intent = navUrl.startsWith("intent://")
                    ? Intent.parseUri(navUrl, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(navUrl));
            if (navUrl.startsWith("intent://")) {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            // In quiet mode only the exception class name is logged, which keeps the message text
            // out of the log.
            YxdLog.LogErr("HostedCheckout", "external scheme failed: "
                    + (quiet ? e.getClass().getSimpleName() : e));
            // 无处理方时：intent:// 可能携带 HTTP 备选地址，就地加载。
            String fallback = intentFallbackUrl(navUrl);
            // The fallback loads in the single checkout WebView, where it is checked for
            // completion like any other page.
            if (!TextUtils.isEmpty(fallback) && webView != null) {
                webView.loadUrl(fallback);
            }
        }
        // Non-HTTP URLs are consumed even when they fail, so the WebView never tries to render a
        // custom scheme.
        return true;
    }

    /** 从 {@code intent://} URI 中获取 {@code S.browser_fallback_url}
     * 以就地加载。不存在时返回空。 */
    private static String intentFallbackUrl(String navUrl) {
        if (!navUrl.startsWith("intent://")) return "";
        try {
            String fb = Intent.parseUri(navUrl, Intent.URI_INTENT_SCHEME)
                    .getStringExtra("browser_fallback_url");
            // A value such as a javascript: or custom-scheme URL gives an empty string, so handle
            // loads nothing.
            return (fb == null || !fb.startsWith("http")) ? "" : fb;
        } catch (Exception e) {
            return "";
        }
    }

    /** URL 是否为完成页（返回、取消、payState 或 Stripe 回跳）。 */
    static boolean isCompletionUrl(String u) {
        if (TextUtils.isEmpty(u)) return false;
        return u.contains(MARK_RETURN) || u.contains(MARK_CANCEL)
                || u.contains(MARK_PAY_STATE) || isStripeReturn(u);
    }

    /** Stripe 回跳页；排除同样命中 {@link #MARK_STRIPE_ONLINE}
     * 的加载中页面（{@code loading=1}）。 */
    private static boolean isStripeReturn(String u) {
        // For example, .../payback.html?loading=1 is an interim page and not a completion, while
        // .../payback.html?redirect_status=succeeded is one.
        return u.contains(MARK_STRIPE_ONLINE) && !u.contains("loading=1");
    }

    /** URL 是否表示取消（canceled）而非返回（returned）。 */
    static boolean isCanceledResult(String u) {
        // The cancel page is decided before any Stripe check; return and payState pages fall to
        // the false branch below.
        if (u.contains(MARK_CANCEL)) return true;  // 取消页
        if (!isStripeReturn(u)) return false;      // 非 Stripe 回跳页 → 返回
        try {                                      // Stripe：按 redirect_status 判定
            String rs = Uri.parse(u).getQueryParameter("redirect_status");
            // Only canceled and failed count as canceled; succeeded, any other value or a missing
            // redirect_status gives returned. For example, payback.html?redirect_status=failed
            // gives canceled.
            return "canceled".equals(rs) || "failed".equals(rs);
        } catch (Exception ignored) {
            return false;                            // 解析失败按返回处理
        }
    }

    private boolean checkCompletion(String u) {
        // Completion URLs after the first do nothing, because finished stays true from then on.
        if (finished || !isCompletionUrl(u)) return false;
        String result = isCanceledResult(u) ? RESULT_CANCELED : RESULT_RETURNED;
        // The matching URL is recorded as the final one, because handle may call this for a URL
        // the WebView never loads.
        this.lastUrl = u;
        finish(result);
        return true;
    }

    private void finish(String result) {
        // The guard lets the first finish decide the result; later calls, including closed from
        // back, are ignored.
        if (finished) return;
        finished = true;
        this.result = result;
        // The stored result is what onDismissed reports.
        dismiss();
    }

    @Override protected void onDismissed() {
        // 拆除 WebView。
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Exception ignored) {
            }
            webView = null;
        }
        // Setting finished here stops a late page callback from calling finish after the WebView
        // is gone, including after a dismissal that did not come through finish.
        finished = true;
        // Reports the stored result, which is closed when nothing finished earlier, together with
        // the last URL seen.
        if (listener != null) listener.onFinished(result, lastUrl);
    }

    // 不透明的白色幕布。
    @Override protected int scrimColor() { return 0xFFFFFFFF; }
}
