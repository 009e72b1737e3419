/*
 * Drives the change-password form twice on the same screen. A wrong current password must show its
 * error message. The right one must succeed, which is proven by a direct backend login with the
 * new password.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordChangeTest {

    /** J27: a wrong current password shows its message; the right one changes the password on the backend. */
    @Test
    public void changePassword() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Change password"), 30000));
            app.tap("Change password");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Confirm change"), 5000));
            // Field 0 holds the current password and field 1 the new one; the new one stays typed
            // for the retry, so only field 0 is rewritten later.
            AppHarness.typeAt(0, "Wrong1234");
            AppHarness.typeAt(1, "Newpass123");
            app.tap("Confirm change");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("The current password is incorrect."), 30000));

            AppHarness.typeAt(0, "Secret123");
            app.tap("Confirm change");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Password changed."), 30000));
            // Status 0 from a direct e-mail password login shows that the backend now accepts
            // Newpass123.
            assertEquals(0, app.backendPost("/user/login/email/password", null,
                    "email", "ann@example.com", "password", "Newpass123").optInt("status"));
        } finally {
            app.close();
        }
    }
}
