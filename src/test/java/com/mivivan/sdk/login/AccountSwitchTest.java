/*
 * Drives the SDK's UI through AppHarness. annThenBob signs a first e-mail account in and signs it
 * out from the float ball's Account page. It then starts the game login again and signs a second
 * account in, so the device now knows two accounts. The test opens switchAccount, picks the first
 * account, and checks that it signs back in with its old uid and that the game receives the logout
 * result for the identity change. Each pumpUntil waits for a UI step to appear before the next
 * tap.
 */
package com.mivivan.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: the game's switchAccount lists the accounts used on this device; picking another signs it in. */
@RunWith(RobolectricTestRunner.class)
public class AccountSwitchTest {
    /** Ann signs in and out, the game starts its login again and Bob signs in: both are remembered. Returns Ann's uid. */
    public static String annThenBob(AppHarness app) {
        app.backend.addEmailAccount("ann@example.com", "Secret123");
        app.backend.addEmailAccount("bob@example.com", "Secret456");
        assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
        String ann = app.user.uid;
        // tapFloatBall is retried until it succeeds, because the ball need not be on screen right
        // after login.
        assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
        app.tap("Account");
        assertTrue(app.pumpUntil(() -> app.tap("Sign out"), 10000));
        assertTrue(app.pumpUntil(() -> AppHarness.showing("Sign out?"), 5000));
        // The dialog asks "Sign out?" and tapLast picks the last "Sign out" shown, which is the
        // confirming button rather than the one that opened the dialog.
        app.tapLast("Sign out");
        assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 10000));
        GWYxdSDK.getInstance().login(app.loginCallback);
        app.tap("Continue with email");
        assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "bob@example.com"), 10000));
        AppHarness.type("Enter password", "Secret456");
        app.tap("Sign in");
        // The wait ends only when a logged-in user's uid differs from the first one, which means
        // the second account is in. The extra pump lets remaining work settle before the caller
        // continues.
        assertTrue(app.pumpUntil(() -> app.user != null && !ann.equals(app.user.uid), 15000));
        app.pump(4000);
        return ann;
    }

    @Test
    public void switchToAnotherRememberedAccount() {
        AppHarness app = new AppHarness(0).boot();
        try {
            String ann = annThenBob(app);
            // Clearing the events makes the final contains check see only what the switch
            // produced.
            app.events.clear();
            GWYxdSDK.getInstance().switchAccount();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Switch account"), 5000));
            assertTrue(AppHarness.showing("Current account"));
            assertTrue(app.tap("ann@example.com"));
            // Ann's session ended at sign-out: the e-mail form opens prefilled.
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter password", "Secret123"), 5000));
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertEquals(ann, app.user.uid);
            // The game learns of the switch through logoutResult with code 100016.
            assertTrue(app.events.contains("logoutResult 100016 identity changed"));
        } finally {
            app.close();
        }
    }
}
