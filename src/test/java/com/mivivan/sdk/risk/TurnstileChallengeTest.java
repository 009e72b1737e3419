/*
 * Runs a guest sign-in that the fake backend answers with a risk challenge, checks that the SDK
 * shows a WebView loading the Turnstile script, and then plays the widget's part by calling the
 * bridge's onSuccess with a token from a background thread. The test passes once the game hears
 * onLoginSuccess, meaning the token was sent back and the sign-in completed.
 */
package com.mivivan.sdk.risk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** J24: a 20008 answer opens the Turnstile card; the widget's token through its JavaScript bridge completes the request. */
@RunWith(RobolectricTestRunner.class)
public class TurnstileChallengeTest {
    @Test
    public void challengeTokenCompletesTheSignIn() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            // Makes the backend answer the visitor login path with the challenge, so tapping the
            // guest button leads to the card instead of a session.
            app.backend.requireRisk("/user/login/visitor");
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 15000));
            assertTrue(app.tap("Play now as a guest"));
            assertTrue(app.pumpUntil(() -> AppHarness.viewOf(WebView.class) != null, 10000));
            WebView web = AppHarness.viewOf(WebView.class);
            // The page must be loaded with loadDataWithBaseURL, which is all the shadow records
            // here, and its HTML must reference the Turnstile script host.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("challenges.cloudflare.com/turnstile"));
            // Returns the object registered with addJavascriptInterface under this name, or null
            // if the SDK registered none.
            Object bridge = shadowOf(web).getJavascriptInterface("TurnstileBridge");
            assertNotNull(bridge);

            // The widget calls the bridge from the WebView's own thread.
            Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class);
            // Lets the reflective call succeed even when the bridge class itself is not public.
            onSuccess.setAccessible(true);
            // Calling from a thread other than the main looper matches how a WebView delivers
            // bridge calls. A reflection failure is rethrown on that thread only, so it surfaces
            // as the sign-in never completing.
            Thread js = new Thread(() -> {
                try {
                    onSuccess.invoke(bridge, "XXXX.DUMMY.TOKEN.XXXX");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
            js.start();
            // join makes sure onSuccess has returned before the main looper is pumped for the
            // result.
            js.join();
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
        } finally {
            app.close();
        }
    }
}
