/*
 * Creates a verified e-mail account before the SDK starts, then walks the forgot-password screens:
 * request a code, enter it, set and confirm a new password. It then checks the game is signed in
 * as that account and the backend refuses the old password.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13: reset a forgotten password with an e-mailed code; the new password then signs the player in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {
    @Test
    public void resetByEmailThenSignedInWithTheNewPassword() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            SignInSteps.emailAccount(app, "bob@example.com", "OldPass123", "");
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
            app.tap("Continue with email");
            assertTrue(app.pumpUntil(() -> AppHarness.tapLink("Forgot password?"), 5000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "bob@example.com"), 5000));
            app.tap("Send code");
            // Both conditions are awaited so the code typed next is already recorded and not null.
            assertTrue(app.pumpUntil(() -> app.backend.lastCode("bob@example.com") != null
                    && AppHarness.showing("We sent a code to bob@example.com"), 15000));
            AppHarness.typeAt(0, app.backend.lastCode("bob@example.com"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Set new password"), 15000));
            // These fields have no hint, so they are filled by position: 0 the password, 1 its
            // confirmation.
            AppHarness.typeAt(0, "NewPass456");
            AppHarness.typeAt(1, "NewPass456");
            app.tap("Reset password");
            // The reset signs in with the new password by itself.
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            SignInSteps.assertSignedInAs(app, "bob@example.com");
            // The old password no longer signs anyone in.
            assertEquals(51015, app.backendPost("/user/login/email/password", null,
                    "email", "bob@example.com", "password", "OldPass123").getInt("status"));
        } finally {
            app.close();
        }
    }
}
