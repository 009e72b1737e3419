/*
 * Signs in to an e-mail registration that was started on the backend but never verified, and
 * checks that the app finishes it. The password sign-in leads to an "Email not verified" screen,
 * and sending a code there makes the backend record one. The test reads that code back from the
 * backend, types it, and passes the welcome screen to reach onLoginSuccess.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J12: signing in to a registration whose code was never entered finishes it with a new code. */
@RunWith(RobolectricTestRunner.class)
public class EmailPendingTest {
    @Test
    public void unverifiedRegistrationIsFinishedWithACode() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            // Starts the registration on the backend without entering its code, which leaves it
            // unverified.
            SignInSteps.beginEmail(app, "late@example.com", "Abcdef12");
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
            app.tap("Continue with email");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "late@example.com"), 5000));
            AppHarness.type("Enter password", "Abcdef12");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Email not verified"), 15000));
            app.tap("Send code and continue");
            // Waiting for both the stored code and the screen text keeps the next line from typing
            // a null code before the backend has issued one.
            assertTrue(app.pumpUntil(() -> app.backend.lastCode("late@example.com") != null
                    && AppHarness.showing("We sent a code to late@example.com"), 15000));
            // The code is typed into the first input on screen, the first box of the code field.
            AppHarness.typeAt(0, app.backend.lastCode("late@example.com"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Start playing"), 15000));
            app.tap("Start playing");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            SignInSteps.assertSignedInAs(app, "late@example.com");
        } finally {
            app.close();
        }
    }
}
