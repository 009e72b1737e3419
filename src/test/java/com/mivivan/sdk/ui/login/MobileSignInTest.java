/*
 * Creates an account by SMS sign-in and binds an e-mail address with a password to it, then drives
 * the UI: a registration with that address lists the bound methods, the phone method sends a code,
 * and entering it signs the game in as that account.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: mobile number + SMS code, reached from the methods bound to a taken e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class MobileSignInTest {
    @Test
    public void signsInWithTheSmsCode() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            // The code has to be requested first, because the mobile login below reads it back as
            // the backend's last code for that number.
            SignInSteps.post(app, null, "/security/code", "scene", "quick_login", "way", "sms", "target", "5550100");
            String token = SignInSteps.post(app, null, "/user/login/yxdsmsmobile", "mobile", "5550100",
                    "code", app.backend.lastCode("5550100")).getString("yxdtoken");
            SignInSteps.bindEmail(app, token, "cell@example.com", "Secret123");
            SignInSteps.registerTakenEmailThenUse(app, "cell@example.com", "Phone");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Phone number", "5550100"), 5000));
            app.tap("Get code");
            // A sign-in code screen, not the registration one the player came from.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("We sent a code to 5550100"), 15000));
            // That link belongs to the e-mail registration screen, so its absence shows this is
            // the phone code screen.
            assertFalse(AppHarness.showing("Change email"));
            AppHarness.typeAt(0, app.backend.lastCode("5550100"));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            // The signed-in uid must be the account created above, looked up through its token.
            assertEquals(SignInSteps.post(app, token, "/user/info").getString("user_id"), app.user.uid);
        } finally {
            app.close();
        }
    }
}
