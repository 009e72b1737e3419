package com.mivivan.sdk.pay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.listeners.IPayCallback;
import com.veltetra.onegws.AppHarness;

import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The player's side of the payment job tests: a signed-in start, the game's recharge, taps in the SDK windows. */
final class PayJobs {
    private PayJobs() { }

    /** Boots the app against the stand-in, which knows an e-mail account with the given pay channels (zfmode). */
    static AppHarness started(String payModes) {
        AppHarness app = new AppHarness(0);
        app.backend.setPayModes(payModes);
        app.backend.addEmailAccount("player@example.com", "Secret123!");
        return app.boot();
    }

    /** The game initializes and logs in, the player signs in with the e-mail account. */
    static AppHarness signIn(AppHarness app) {
        app.initAndLogin();
        assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
        app.tap("Continue with email");
        app.pump(500);
        AppHarness.type("Enter your email", "player@example.com");
        AppHarness.type("Enter password", "Secret123!");
        app.tap("Sign in");
        assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
        // The login banner goes and the player's time passes (recharge shares login's 1 s double-call guard).
        app.pump(5000);
        return app;
    }

    static AppHarness signedIn(String payModes) {
        return signIn(started(payModes));
    }

    static SDKPayInfo product(String cpOrderId) {
        SDKPayInfo info = new SDKPayInfo();
        info.setProductId("gem_100");
        info.setProductName("100 gems");
        info.setCpOrderId(cpOrderId);
        info.setAmount(499);
        info.setCurrency("USD");
        return info;
    }

    /** The game's recharge call; its answers land in app.events as "onPaySuccess msg" / "onPayFail msg". */
    static void recharge(AppHarness app, SDKPayInfo info) {
        GWYxdSDK.getInstance().recharge(app.activity, info, new IPayCallback() {
            @Override public void onPaySuccess(String m) { app.events.add("onPaySuccess " + m); }
            @Override public void onPayFail(String m) { app.events.add("onPayFail " + m); }
        });
        app.pump(1500);
    }

    /** The newest SDK window still showing (a closed page uncovers the sheet below it). */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Texts of the top window. */
    static String screen() {
        Dialog d = top();
        return d == null ? "none" : texts(d.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    static boolean showing(String text) {
        return screen().contains(text);
    }

    private static StringBuilder texts(View v, StringBuilder out) {
        if (v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                out.append(((TextView) v).getText()).append(" | ");
            }
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Taps the first view in the top window whose text contains the given text. */
    static boolean tap(String text) {
        Dialog d = top();
        View v = d == null ? null : find(d.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v != null && v.performClick();
    }

    /** The first shown TextView whose text contains the given text. */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the shown image made from the given drawable (buttons that carry a wordmark, no text). */
    static boolean tapImage(View v, int drawableRes) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawableRes) {
            while (!v.isClickable() && v.getParent() instanceof View) {
                v = (View) v.getParent();
            }
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tapImage(((ViewGroup) v).getChildAt(i), drawableRes)) {
                return true;
            }
        }
        return false;
    }

    /** Picks a pay method through "More methods" in the checkout sheet. */
    static void choose(AppHarness app, String provider) {
        assertTrue(tap("More methods"));
        app.pump(300);
        assertTrue(tap(provider));
        app.pump(300);
    }

    static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /** The address of the hosted checkout page that the top window shows. */
    static String hostedUrl() {
        return shadowOf(webView(top().getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** The page at url as the stand-in serves it. */
    static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The address that the link with the given text on the page at url leads to. */
    static String link(String url, String text) throws Exception {
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + Pattern.quote(text)).matcher(page(url));
        assertTrue(m.find());
        return URI.create(url).resolve(m.group(1).replace("&amp;", "&")).toString();
    }

    /** The payer follows a link on the hosted checkout page that the top window shows. */
    static void follow(String text) throws Exception {
        WebView w = webView(top().getWindow().getDecorView());
        String next = link(hostedUrl(), text);
        if (!shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, next)) {
            w.loadUrl(next);
        }
    }
}
