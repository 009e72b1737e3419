package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Steps the sign-in job tests share: accounts that exist on the server before the job starts (made elsewhere, set up
 * through the stand-in's paths), and the e-mail registration that finds its address taken.
 */
public final class SignInSteps {
    private SignInSteps() { }

    /** Posts the form to the stand-in and returns the envelope's data; fails on any status but 0. */
    static JSONObject post(AppHarness app, String token, String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(app.backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("yxdtoken", token == null ? "" : token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) body.write(b, 0, n);
        }
        JSONObject envelope = new JSONObject(body.toString("UTF-8"));
        if (envelope.getInt("status") != 0) throw new IllegalStateException(path + ": " + envelope);
        return envelope.getJSONObject("data");
    }

    /** An unverified e-mail registration (the code was never entered). */
    static void beginEmail(AppHarness app, String email, String password) throws Exception {
        post(app, null, "/user/register/email/begin", "email", email, "password", password, "nickname", "");
    }

    /** A verified e-mail account with the given nickname (or none); returns its access token. */
    public static String emailAccount(AppHarness app, String email, String password, String nickname) throws Exception {
        String registration = post(app, null, "/user/register/email/begin", "email", email, "password", password,
                "nickname", nickname).getString("registration_id");
        String challenge = post(app, null, "/user/login/email/code", "email", email, "purpose", "sign_in",
                "registration_id", registration).getString("challenge_id");
        return post(app, null, "/user/login/email", "challenge_id", challenge, "code", app.backend.lastCode(email))
                .getString("yxdtoken");
    }

    /** The game's onLoginSuccess names the account of that e-mail address, the one its session belongs to. */
    static void assertSignedInAs(AppHarness app, String email) throws Exception {
        JSONObject me = post(app, app.user.yxdToken, "/user/info");
        assertEquals(email, me.getString("email"));
        assertEquals(me.getString("user_id"), app.user.uid);
    }

    /** Binds an e-mail address (with a password) to the signed-in account of the token. */
    static void bindEmail(AppHarness app, String token, String email, String password) throws Exception {
        String registration = post(app, token, "/user/email/bind/begin", "email", email, "password", password)
                .getString("registration_id");
        String challenge = post(app, token, "/user/login/email/code", "email", email, "purpose", "link",
                "registration_id", registration).getString("challenge_id");
        post(app, token, "/user/identity/bind", "provider", "email", "challenge_id", challenge,
                "code", app.backend.lastCode(email), "registration_id", registration);
    }

    /**
     * The player starts an e-mail registration with an address the server already knows and sends it before the
     * availability check (500 ms after typing) runs: the server's answer lists the methods bound to the address,
     * and the player taps the one labelled {@code method}. The looper runs without moving its clock meanwhile.
     */
    static void registerTakenEmailThenUse(AppHarness app, String email, String method) throws InterruptedException {
        app.initAndLogin();
        assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
        app.tap("Continue with email");
        assertTrue(app.pumpUntil(() -> AppHarness.tapLink("Register"), 5000));
        assertTrue(app.pumpUntil(() -> AppHarness.showing("Register with email"), 5000));
        AppHarness.type("Enter password", "Abcdef12");
        AppHarness.type("Enter your email", email);
        app.tap("Send code");
        View button = null;
        for (long end = System.currentTimeMillis() + 15000; button == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            button = AppHarness.window() == null ? null : exact(AppHarness.window().getWindow().getDecorView(), method);
        }
        assertTrue(String.valueOf(AppHarness.screenTexts()), button != null && button.performClick());
    }

    /** Clicks the view whose whole text is the given text (where other texts contain it too). */
    static boolean tapExact(String text) {
        View v = AppHarness.window() == null ? null : exact(AppHarness.window().getWindow().getDecorView(), text);
        return v != null && v.performClick();
    }

    /** The clickable view holding a TextView whose whole text is the given text. */
    private static View exact(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            while (v != null && !v.isClickable()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = exact(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
