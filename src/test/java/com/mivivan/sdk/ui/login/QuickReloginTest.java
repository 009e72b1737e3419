/*
 * Signs in with e-mail, opens the account center from the floating ball and turns auto sign-in
 * off. A restart keeps stored preferences, so the SDK offers the remembered account, and entering
 * only the password signs in the same user.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: with auto sign-in off, the next start offers the remembered account; continuing asks only its password. */
@RunWith(RobolectricTestRunner.class)
public class QuickReloginTest {
    @Test
    public void continueAsTheRememberedAccount() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            String uid = app.user.uid;
            // The tap is retried until the account center shows its toggle.
            assertTrue(app.pumpUntil(() -> app.tap("Auto sign-in"), 10000));

            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Welcome back, ann@example.com"), 10000));
            // restart cleared the events, so the onLoginSuccess awaited below can only come from
            // this sign-in.
            assertTrue(app.tap("Continue as ann@example.com"));
            // The e-mail form comes prefilled with the remembered address.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("ann@example.com") && AppHarness.showing("Forgot password?"), 5000));
            assertTrue(AppHarness.type("Enter password", "Secret123"));
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertEquals(uid, app.user.uid);
        } finally {
            app.close();
        }
    }
}
