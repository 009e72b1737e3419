/*
 * Shows a Cloudflare Turnstile widget in a WebView on an overlay card and turns its result into
 * one call on the RiskGate.Listener. createContent builds the card and calls loadWidget, which
 * loads the page from buildHtml and starts a 20 s timer. The page's callbacks come back through
 * Bridge and move to the main thread, where they reach onToken, handleFailure or reveal. A token
 * is checked with RiskGate.verify, and the completed, canceled and verifying flags stop a late
 * callback from firing the listener twice. The first failure reloads the widget once; a second
 * failure shows an error and closes with onFailed.
 */
package com.mivivan.sdk.risk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.config.HttpConfig;
import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;

/**
 * 人机验证卡片弹窗：承载 Cloudflare Turnstile。invisible 模式下卡片不显出，拿到 token 后静默提交；
 * managed 模式在组件需要交互时才显出卡片；其他模式直接显出。
 * 失败 1 次自动重试，再失败显示错误提示后关闭。
 */
public final class TurnstileCardDialog extends OverlayDialog {

    /** 脚本/组件 20s 没拿到 token 即判失败。 */
    private static final long SCRIPT_TIMEOUT = 20_000;
    /** 首次失败后重试 1 次前的等待。 */
    private static final long RETRY_DELAY = 300;

    private final RiskChallenge challenge;
    private final RiskGate.Listener listener;

    private LinearLayout card;
    private WebView webView;
    private TextView error;
    private TextView cancel;

    /**
     * Flags shared by every callback: revealed makes reveal() run once; completed and canceled
     * mean the listener has been told, so later events are ignored; verifying blocks a second
     * token while RiskGate.verify is in flight.
     */
    private boolean revealed;
    private boolean completed;
    private boolean canceled;
    private boolean verifying;
    /**
     * Never reset, so each dialog reloads the widget at most once.
     */
    private int retryCount;

    /**
     * Kept as one instance so it can be taken off the WebView's queue before it is posted again,
     * or when a token arrives.
     */
    private final Runnable timeout = () -> handleFailure("turnstile token timeout");

    public TurnstileCardDialog(Activity activity, RiskChallenge challenge,
                               RiskGate.Listener listener) {
        super(activity);
        this.challenge = challenge;
        this.listener = listener;
    }

    private boolean invisible() {
        return "invisible".equals(challenge.mode);
    }

    private boolean managed() {
        return "managed".equals(challenge.mode);
    }

    @Override
    protected void onBackRequested() {
        doCancel();
    }

    @Override
    protected View createContent(Context context) {
        card = Ui.column(context);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.rounded(Color.WHITE, 20));
        card.setElevation(Ui.dpf(20));
        Ui.pad(card, 16, 26, 16, 22);
        // Card width is the screen width less a 24 margin, capped at 360, so it fits narrow
        // screens and stays compact on wide ones.
        int width = Math.min(Ui.screenWidth() - Ui.dp(24), Ui.dp(360));
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER;
        card.setLayoutParams(cp);

        // 图标：圆环 + 中心品牌图标 + 对勾徽章
        FrameLayout mark = new FrameLayout(context);
        mark.setLayoutParams(Ui.lp(56, 56));
        View ring = new View(context);
        ring.setBackground(Ui.circle(Color.WHITE, Tokens.BORDER_LIGHT, 1.5f));
        mark.addView(ring, Ui.flp(56, 56, Gravity.CENTER));
        mark.addView(Ui.image(context, Brand.ball(), 30), Ui.flp(30, 30, Gravity.CENTER));
        TextView tick = Ui.text(context, "✓", 11, Color.WHITE, true);
        tick.setGravity(Gravity.CENTER);
        tick.setBackground(Ui.circle(Tokens.SUCCESS, Color.WHITE, 2));
        FrameLayout.LayoutParams tp = Ui.flp(20, 20, Gravity.END | Gravity.BOTTOM);
        tp.rightMargin = -Ui.dp(3);
        tp.bottomMargin = -Ui.dp(3);
        mark.addView(tick, tp);
        card.addView(mark);

        TextView title = Ui.text(context, I18n.t("riskCheckTitle"), 16, Tokens.TEXT_PRIMARY);
        Ui.weight(title, 600);
        title.setGravity(Gravity.CENTER);
        Ui.margin(addTo(card, title), 0, 14, 0, 0);

        TextView body = Ui.text(context, I18n.t("riskCheckBody"), 12.5f, Tokens.TEXT_SECONDARY);
        body.setGravity(Gravity.CENTER);
        Ui.lineHeight(body, 1.6f);
        Ui.margin(addTo(card, body), 0, 8, 0, 0);

        // widget 容器：invisible 仅占 1px 高承载执行，不露 widget；其他模式高 65dp。
        // 两者都铺满弹窗宽度，由 widget 自身 size:flexible + 居中填满。
        FrameLayout holder = new FrameLayout(context);
        LinearLayout.LayoutParams wp = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                invisible() ? 1 : 65);
        wp.topMargin = Ui.dp(14);
        holder.setLayoutParams(wp);

        webView = new WebView(context);
        configure(webView);
        holder.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        card.addView(holder);

        error = Ui.text(context, "", 12, Tokens.BRAND_TEXT);
        error.setGravity(Gravity.CENTER);
        error.setVisibility(View.GONE);
        Ui.margin(addTo(card, error), 0, 10, 0, 0);

        // 取消：深色按钮
        cancel = Ui.darkButton(context, I18n.t("cancel"));
        Ui.margin(addTo(card, cancel), 0, 14, 0, 0);
        cancel.setOnClickListener(v -> doCancel());

        // invisible / managed 初始隐藏：invisible 永不露卡片只执行；managed 等组件需要交互才显
        card.setVisibility((invisible() || managed()) ? View.INVISIBLE : View.VISIBLE);
        if (!invisible() && !managed()) reveal();

        loadWidget();
        return card;
    }

    /**
     * Children without layout params get Ui.lp(-1, -2), the same values as MATCH_PARENT and
     * WRAP_CONTENT; the child is returned so callers can set its margin in one expression.
     */
    private View addTo(LinearLayout parent, View child) {
        if (child.getLayoutParams() == null) child.setLayoutParams(Ui.lp(-1, -2));
        parent.addView(child);
        return child;
    }

    /** 显出卡片并加蒙层（只做一次）；invisible 模式永不显出。 */
    private void reveal() {
        if (revealed || invisible()) return;
        revealed = true;
        // The scrim is applied to the overlay root only at this point. scrimColor() returns
        // transparent, so a hidden card never darkens the screen.
        root.setBackgroundColor(Tokens.SCRIM_DARK);
        card.setVisibility(View.VISIBLE);
        Anim.dialogIn(card);
    }

    private void configure(WebView web) {
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = web.getSettings();
        // The widget needs JavaScript and DOM storage. Wide-viewport mode lets the page's
        // device-width viewport meta take effect.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView so the widget's frame can keep its
        // cookies.
        cookies.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Only failures for the Turnstile host count; errors for other resources are
                // ignored so they don't start a retry.
                if (failingUrl != null && failingUrl.contains("challenges.cloudflare.com")) {
                    handleFailure("turnstile script load failed");
                }
            }

            // From API 23 only main-frame errors reach the method above, so a failed script load
            // is handed on to it here.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                onReceivedError(view, error.getErrorCode(), String.valueOf(error.getDescription()),
                        request.getUrl().toString());
            }
        });
        // The name must match the TurnstileBridge global that the generated page calls.
        web.addJavascriptInterface(new Bridge(), "TurnstileBridge");
    }

    private void loadWidget() {
        if (webView == null) return;
        // Removing the timer first stops a retry from leaving two timers running; each attempt
        // gets a fresh 20 s window.
        webView.removeCallbacks(timeout);
        webView.postDelayed(timeout, SCRIPT_TIMEOUT);
        String siteKey = Sdk.get().appInfo().turnstileSiteKey();
        String html = buildHtml(siteKey, challenge.mode);
        // With HttpConfig.URLTurnstile() as the base URL, the page runs under that URL's origin
        // rather than a data: origin.
        webView.loadDataWithBaseURL(HttpConfig.URLTurnstile(), html,
                "text/html", "utf-8", null);
    }

    /** 构建承载 Turnstile 组件的 HTML：显式渲染，invisible 模式渲染后再 execute('#w')。 */
    public static String buildHtml(String siteKey, String mode) {
        // 转义 sitekey 内的双引号，防破坏脚本结构。
        String safeKey = siteKey == null ? "" : siteKey.replace("\"", "&quot;");
        // Mode mapping: invisible gives appearance 'execute' and execution 'execute'. Managed
        // gives 'interaction-only' and 'render'. Any other value, null included, gives 'always'
        // and 'render'.
        String appearance = "invisible".equals(mode) ? "execute"
                : "managed".equals(mode) ? "interaction-only" : "always";
        // invisible 走 execute 执行；其他模式渲染即执行。
        String execution = "invisible".equals(mode) ? "execute" : "render";

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">");
        // 显式渲染脚本，加载完成后 onload 调 boot()。
        sb.append("<script src=\"https://challenges.cloudflare.com/turnstile/v0/api.js")
          .append("?render=explicit\" async defer onload=\"boot()\"></script>");
        sb.append("<style>html,body{margin:0;padding:0;background:transparent;}")
          .append("#w{display:flex;justify-content:center;}</style>");
        sb.append("</head><body>");
        sb.append("<div id=\"w\"></div>");
        // boot() runs from the script's onload after the async load. Every widget callback
        // forwards to the bridge: success passes the token; error, timeout and unsupported go to
        // onError; expiry goes to onExpired; the start and end of interaction go to
        // onInteractive(true/false).
        sb.append("<script>function boot(){try{")
          .append("window.turnstile.render('#w',{sitekey:\"").append(safeKey).append("\",")
          .append("size:'flexible',")
          .append("appearance:'").append(appearance).append("',")
          .append("execution:'").append(execution).append("',")
          .append("callback:function(t){TurnstileBridge.onSuccess(t);},")
          .append("'error-callback':function(e){TurnstileBridge.onError(String(e||''));},")
          .append("'expired-callback':function(){TurnstileBridge.onExpired();},")
          .append("'timeout-callback':function(){TurnstileBridge.onError('timeout');},")
          .append("'unsupported-callback':function(){TurnstileBridge.onError('unsupported');},")
          .append("'before-interactive-callback':function(){TurnstileBridge.onInteractive(true);},")
          .append("'after-interactive-callback':function(){TurnstileBridge.onInteractive(false);}")
          .append("});");
        // With execution 'execute', rendering alone does not start the challenge, so invisible
        // mode starts it right after render.
        if ("invisible".equals(mode)) {
            sb.append("window.turnstile.execute('#w');");
        }
        // An exception from render or execute is reported as an error prefixed 'render:' so it
        // takes the normal failure path.
        sb.append("}catch(e){TurnstileBridge.onError('render:'+e);}}</script>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private void onToken(String token) {
        // Drops tokens that arrive after the dialog has finished, and any second token while one
        // is being verified.
        if (completed || verifying || canceled) return;
        webView.removeCallbacks(timeout);
        if (TextUtils.isEmpty(token)) {
            handleFailure("turnstile token missing");
            return;
        }
        verifying = true;
        Ui.setEnabledLook(cancel, false);
        RiskGate.verify(challenge.challengeId, token, challenge.scene,
                new RiskGate.VerifyCallback() {
                    @Override
                    public void onVerified(String riskToken) {
                        // Back and the cancel button still reach doCancel while verifying, so a
                        // cancel during verification makes this return without calling the
                        // listener.
                        if (completed || canceled) return;
                        completed = true;
                        dismiss();
                        // completed is set before dismiss(), so onDismissed does not also report a
                        // cancel.
                        listener.onComplete(riskToken);
                    }

                    @Override
                    public void onFailed(String reason) {
                        // verifying is cleared before handleFailure so the reloaded widget's next
                        // token is accepted.
                        verifying = false;
                        Ui.setEnabledLook(cancel, true);
                        handleFailure(reason);
                    }
                });
    }

    private void handleFailure(String reason) {
        // Nothing is reported once the dialog has finished; this also covers a stale timer or a
        // bridge call that lands after dismissal.
        if (completed || canceled) return;
        YxdLog.LogErr("Turnstile", "challenge failed: " + reason);
        if (webView != null) webView.removeCallbacks(timeout);
        // 首次失败先重试 1 次。
        if (retryCount < 1) {
            retryCount += 1;
            post(this::loadWidget, RETRY_DELAY);
            return;
        }
        // Revealing makes the error visible in managed mode, where the card may still be hidden;
        // in invisible mode reveal() returns early and the card stays hidden.
        reveal();
        error.setText(I18n.t("riskCheckFailed"));
        error.setVisibility(View.VISIBLE);
        // 失败收口：短暂停留后关闭并回调。
        post(() -> {
            // The user may cancel during the one-second pause; this check keeps onFailed from
            // following onCanceled.
            if (canceled || completed) return;
            canceled = true;
            dismiss();
            listener.onFailed(reason);
        }, 1000);
    }

    /**
     * Shared by the cancel button and back. canceled is set before dismiss() so onDismissed does
     * not report a second time.
     */
    private void doCancel() {
        if (completed || canceled) return;
        canceled = true;
        dismiss();
        listener.onCanceled();
    }

    @Override
    protected void onDismissed() {
        // Releases the WebView: stops the timer, detaches the bridge so late JS calls have no
        // target, and destroys the view; exceptions are swallowed so dismissal still finishes.
        if (webView != null) {
            try {
                webView.removeCallbacks(timeout);
                webView.removeJavascriptInterface("TurnstileBridge");
                webView.stopLoading();
                webView.destroy();
            } catch (Exception ignored) {
            }
            // Nulled so a queued loadWidget returns early instead of touching a destroyed view.
            webView = null;
        }
        // A dismissal that did not come through the success, cancel or failure paths is reported
        // as a cancel.
        if (!completed && !canceled) {
            canceled = true;
            listener.onCanceled();
        }
    }

    @Override
    protected int scrimColor() {
        // 初始不蒙灰，卡片显出时由 reveal() 加蒙层。
        return Color.TRANSPARENT;
    }

    /** JS 回调桥：在 WebView JS 线程被调，统一切主线程处理。 */
    private final class Bridge {
        @JavascriptInterface
        public void onSuccess(String token) {
            Sdk.get().runOnMain(() -> onToken(token));
        }

        @JavascriptInterface
        public void onError(String reason) {
            Sdk.get().runOnMain(() -> handleFailure("turnstile error: " + reason));
        }

        @JavascriptInterface
        public void onExpired() {
            Sdk.get().runOnMain(() -> handleFailure("challenge expired"));
        }

        @JavascriptInterface
        public void onInteractive(boolean active) {
            // Only the start of interaction reveals the card; the end (false) leaves it shown,
            // since reveal is one-way.
            Sdk.get().runOnMain(() -> {
                // 组件需要用户交互时才显出卡片。
                if (active) reveal();
            });
        }
    }
}
