package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: e-mail + password sign-in; a wrong password shows its message and signs nobody in. */
@RunWith(RobolectricTestRunner.class)
public class EmailPasswordSignInTest {
    @Test
    public void wrongPasswordShowsItsMessageThenTheRightOneSignsIn() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            // Seeds the backend with the account, using an empty nickname.
            SignInSteps.emailAccount(app, "ann@example.com", "Secret123", "");
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
            app.tap("Continue with email");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "ann@example.com"), 5000));
            AppHarness.type("Enter password", "Wrong1234");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Incorrect email or password."), 15000));
            // Checked right after the message appears, so the failed attempt has not also reported
            // success.
            assertFalse(app.has("onLoginSuccess"));

            // Only the password field is retyped; the e-mail stays from the first attempt.
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            SignInSteps.assertSignedInAs(app, "ann@example.com");
        } finally {
            app.close();
        }
    }
}
