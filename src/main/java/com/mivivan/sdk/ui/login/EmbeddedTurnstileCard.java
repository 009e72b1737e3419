/*
 * Shows a dialog card that hosts a WebView running a Turnstile challenge, sends the resulting
 * token to RiskGate.verify, and reports the outcome to both the RiskGate listener and the Host.
 * start() loads the page. JavaScript callbacks arrive through Bridge and are reposted to the main
 * thread, where onToken and handleFailure act on the shared flags started, revealed, verifying,
 * completed and canceled. The card stays hidden until reveal() runs, which happens at start for
 * modes other than invisible and managed, when the widget turns interactive, or on a final
 * failure. A failure reloads the widget once; a second failure shows an error and gives up after
 * one second.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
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
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;

/** Embedded Turnstile dialog card: start, reveal, completion, failure and cancellation. */
final class EmbeddedTurnstileCard extends FrameLayout {
    /**
     * Each load must produce a token within 20 seconds, otherwise timeout fires and counts as one
     * failed attempt.
     */
    private static final long SCRIPT_TIMEOUT = 20_000L;
    private static final long RETRY_DELAY = 300L;
    /**
     * onRevealed(true) is sent when the card appears, and onRevealed(false) on finishing only if
     * it had appeared; onFailed gets a localized message on failure and "challenge canceled" on
     * cancel.
     */
    interface Host { void onRevealed(boolean revealed); void onComplete(); void onFailed(String message); }

    private final RiskChallenge challenge; private final RiskGate.Listener listener; private final Host host;
    private final LinearLayout card; private final TextView error, cancel; private WebView webView;
    private boolean started, revealed, verifying, completed, canceled; private int retryCount;
    /**
     * Posted on the WebView, so removeCallbacks in loadWidget, onToken, handleFailure and
     * destroyWebView can cancel it.
     */
    private final Runnable timeout = () -> handleFailure("turnstile token timeout");

    EmbeddedTurnstileCard(Context c, RiskChallenge challenge, RiskGate.Listener listener, Host host) {
        super(c); this.challenge = challenge; this.listener = listener; this.host = host;
        // The full-screen layer is clickable so it takes touches, and it stays transparent until
        // reveal() sets the scrim.
        setLayoutParams(new FrameLayout.LayoutParams(-1, -1)); setClickable(true); setBackgroundColor(Color.TRANSPARENT);
        card = Ui.column(c); card.setGravity(Gravity.CENTER_HORIZONTAL); card.setBackground(Ui.rounded(Color.WHITE, 20));
        card.setElevation(Ui.dpf(20)); Ui.pad(card, 16, 26, 16, 22); card.setClickable(true);
        // Card width is the smaller of screen width minus 24dp and 360dp; for example a 320dp
        // screen gives 296dp.
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(Math.min(Ui.screenWidth() - Ui.dp(24), Ui.dp(360)), FrameLayout.LayoutParams.WRAP_CONTENT); cp.gravity = Gravity.CENTER; card.setLayoutParams(cp);
        FrameLayout logoBox = new FrameLayout(c); logoBox.setBackground(Ui.circle(Color.WHITE, Tokens.BORDER_LIGHT, 1.5f));
        logoBox.setClipChildren(false); logoBox.setClipToPadding(false);
        logoBox.addView(Ui.image(c, Brand.ball(), 30), Ui.flp(30, 30, Gravity.CENTER));
        logoBox.addView(LoginWidgets.badge(c, "✓", 20, Tokens.SUCCESS, 11, 2), LoginWidgets.badgeParams(20, -3, -3));
        card.addView(logoBox, Ui.lp(56, 56)); LoginWidgets.add(card, LoginWidgets.dialogTitle(c, I18n.t("riskCheckTitle")), 14);
        TextView desc = Ui.text(c, I18n.t("riskCheckBody"), 12.5f, Tokens.TEXT_SECONDARY); desc.setGravity(Gravity.CENTER); Ui.lineHeight(desc, 1.6f); LoginWidgets.add(card, desc, 8);
        // In invisible mode the frame and WebView get a height of 1 and no minimum, so the widget
        // takes no visible room; other modes reserve 65dp.
        FrameLayout frame = new FrameLayout(c); LinearLayout.LayoutParams frameLp = Ui.lp(-1, invisible() ? 1 : FrameLayout.LayoutParams.WRAP_CONTENT); frameLp.topMargin = Ui.dp(14); frame.setLayoutParams(frameLp); frame.setMinimumHeight(invisible() ? 0 : Ui.dp(65));
        webView = new WebView(c); configure(webView); frame.addView(webView, new FrameLayout.LayoutParams(-1, invisible() ? 1 : Ui.dp(65))); card.addView(frame);
        error = Ui.text(c, "", 12, Tokens.BRAND_TEXT); error.setGravity(Gravity.CENTER); Ui.lineHeight(error, 1.5f); error.setVisibility(GONE); LoginWidgets.add(card, error, 10);
        cancel = Ui.darkButton(c, I18n.t("cancel")); LoginWidgets.setTextSize(cancel, 13.5f); Ui.weight(cancel, 500); LoginWidgets.add(card, cancel, 14); cancel.setOnClickListener(v -> doCancel());
        // INVISIBLE rather than GONE keeps the card laid out, so reveal() only has to flip
        // visibility.
        addView(card); card.setVisibility(INVISIBLE);
    }

    private boolean invisible() { return "invisible".equals(challenge.mode); }
    private boolean managed() { return "managed".equals(challenge.mode); }
    /**
     * Repeat calls do nothing; managed mode waits for the before-interactive callback before
     * showing the card.
     */
    void start() { if (started) return; started = true; if (!invisible() && !managed()) reveal(); loadWidget(); }
    boolean isRevealed() { return revealed; }
    /**
     * In invisible mode this returns at once, so even the failure message is never shown on
     * screen.
     */
    private void reveal() { if (revealed || invisible()) return; revealed = true; setBackgroundColor(Tokens.SCRIM_SHEET); card.setVisibility(VISIBLE); Anim.dialogIn(card); host.onRevealed(true); }
    /**
     * Only load errors whose URL contains the challenge host count as failures; the request-based
     * overload forwards to the older one, and the page script reaches Java through the
     * TurnstileBridge name.
     */
    private void configure(WebView wv) { wv.setBackgroundColor(Color.TRANSPARENT); WebSettings s = wv.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setLoadWithOverviewMode(true); s.setUseWideViewPort(true); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true); wv.setWebViewClient(new WebViewClient() { public void onReceivedError(WebView view, int code, String desc, String url) { if (url != null && url.contains("challenges.cloudflare.com")) handleFailure("turnstile script load failed"); } public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) { onReceivedError(view, err.getErrorCode(), String.valueOf(err.getDescription()), req.getUrl().toString()); } }); wv.addJavascriptInterface(new Bridge(), "TurnstileBridge"); }
    /**
     * The pending timeout is removed before a new one is posted, so a retry never leaves two
     * timers running; the base URL gives the inline page that origin.
     */
    private void loadWidget() { if (webView == null) return; webView.removeCallbacks(timeout); webView.postDelayed(timeout, SCRIPT_TIMEOUT); webView.loadDataWithBaseURL(HttpConfig.URLTurnstile(), buildHtml(Sdk.get().appInfo().turnstileSiteKey(), challenge.mode), "text/html", "utf-8", null); }

    /**
     * Mode mapping, for example: invisible gives appearance and execution 'execute' plus an
     * explicit turnstile.execute call; managed gives 'interaction-only' with 'render'; any other
     * mode gives 'always' with 'render'. The script loads with render=explicit and calls boot() on
     * load, and an exception thrown by render is reported as 'render:' plus the error.
     */
    static String buildHtml(String siteKey, String mode) {
        // A null key becomes "", and double quotes are replaced because the key sits inside a
        // double-quoted JavaScript literal.
        String safeKey = siteKey == null ? "" : siteKey.replace("\"", "&quot;");
        String turnstileAppearance = "invisible".equals(mode) ? "execute" : ("managed".equals(mode) ? "interaction-only" : "always"); String turnstileExecution = "invisible".equals(mode) ? "execute" : "render"; String executeJs = "invisible".equals(mode) ? "window.turnstile.execute('#w');" : "";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><script src=\"https://challenges.cloudflare.com/turnstile/v0/api.js?render=explicit\" async defer onload=\"boot()\"></script>"
                + "<style>html,body{margin:0;padding:0;background:transparent;}#w{display:flex;justify-content:center;}</style></head><body><div id=\"w\"></div>"
                + "<script>function boot(){try{window.turnstile.render('#w',{sitekey:\"" + safeKey + "\""
                + ",size:'flexible',appearance:'" + turnstileAppearance + "',execution:'" + turnstileExecution + "'"
                + ",callback:function(t){TurnstileBridge.onSuccess(t);}"
                + ",'error-callback':function(e){TurnstileBridge.onError(String(e||''));}"
                + ",'expired-callback':function(){TurnstileBridge.onExpired();}"
                + ",'timeout-callback':function(){TurnstileBridge.onError('timeout');}"
                + ",'unsupported-callback':function(){TurnstileBridge.onError('unsupported');}"
                + ",'before-interactive-callback':function(){TurnstileBridge.onInteractive(true);}"
                + ",'after-interactive-callback':function(){TurnstileBridge.onInteractive(false);}"
                + "});" + executeJs + "}catch(e){TurnstileBridge.onError('render:'+e);}}</script></body></html>";
    }

    /**
     * Tokens that arrive while verifying, after completion or after cancel are dropped. On success
     * the WebView is torn down before the listener and host are told. A verify failure clears
     * verifying and restores the cancel look before going through handleFailure, so it can still
     * use the single retry.
     */
    private void onToken(String token) { if (completed || verifying || canceled) return; if (webView != null) webView.removeCallbacks(timeout); if (TextUtils.isEmpty(token)) { handleFailure("turnstile token missing"); return; } verifying = true; Ui.setEnabledLook(cancel, false); RiskGate.verify(challenge.challengeId, token, challenge.scene, new RiskGate.VerifyCallback() { public void onVerified(String res) { if (completed || canceled) return; completed = true; destroyWebView(); if (revealed) host.onRevealed(false); listener.onComplete(res); host.onComplete(); } public void onFailed(String msg) { verifying = false; Ui.setEnabledLook(cancel, true); handleFailure(msg); } }); }
    /**
     * Trace: the first timeout raises retryCount from 0 to 1 and reloads after 300 ms. A second
     * failure reveals the card and shows riskCheckFailed, then after 1000 ms marks the card
     * canceled and passes the raw message to listener.onFailed and the localized text to
     * host.onFailed.
     */
    private void handleFailure(String msg) { if (completed || canceled) return; YxdLog.LogErr("Turnstile", "embedded challenge failed: " + msg); if (webView != null) webView.removeCallbacks(timeout); if (retryCount < 1) { retryCount++; postDelayed(this::loadWidget, RETRY_DELAY); return; } reveal(); error.setText(I18n.t("riskCheckFailed")); error.setVisibility(VISIBLE); postDelayed(() -> { if (canceled || completed) return; canceled = true; destroyWebView(); if (revealed) host.onRevealed(false); listener.onFailed(msg); host.onFailed(I18n.t("riskCheckFailed")); }, 1000); }
    /**
     * User cancel path: the listener gets onCanceled, while the host is closed through onFailed.
     */
    void doCancel() { if (completed || canceled) return; canceled = true; destroyWebView(); if (revealed) host.onRevealed(false); listener.onCanceled(); host.onFailed("challenge canceled"); }
    /**
     * Same teardown as doCancel, but it does not call host or onRevealed.
     */
    void abandon(String reason) { if (completed || canceled) return; canceled = true; destroyWebView(); listener.onCanceled(); }
    /**
     * The bridge and timer are removed before destroy, and any exception is swallowed; setting the
     * field to null makes later loadWidget calls return early.
     */
    private void destroyWebView() { if (webView != null) { try { webView.removeCallbacks(timeout); webView.removeJavascriptInterface("TurnstileBridge"); webView.stopLoading(); webView.destroy(); } catch (Exception ignored) {} webView = null; } }
    /**
     * JavascriptInterface methods run off the main thread, so each one reposts its work through
     * Sdk.runOnMain; onInteractive(false) leaves the card as it is.
     */
    private final class Bridge { @JavascriptInterface public void onSuccess(String token) { Sdk.get().runOnMain(() -> onToken(token)); } @JavascriptInterface public void onError(String msg) { Sdk.get().runOnMain(() -> handleFailure("turnstile error: " + msg)); } @JavascriptInterface public void onExpired() { Sdk.get().runOnMain(() -> handleFailure("challenge expired")); } @JavascriptInterface public void onInteractive(boolean active) { Sdk.get().runOnMain(() -> { if (active) reveal(); }); } }
}
