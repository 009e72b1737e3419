package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountDeletionTest {

    /** J37 (a): "Delete account" in the center, gated by typing DELETE: the game hears deleteAccount, the server cools. */
    @Test
    public void deleteFromAccountCenter() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(() -> app.tap("Delete account"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            app.tapLast("Delete account");

            assertTrue(app.pumpUntil(() -> app.has("deleteAccount"), 10000));
            assertTrue(app.events.contains("deleteAccount 100017 "));
            assertTrue(app.has("logoutResult 100016"));
            // Signing in again meets the cooling period (51010) and is offered the undo, not a password error.
            assertTrue(app.pumpUntil(() -> app.tap("Continue with email"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "ann@example.com"), 5000));
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Account deletion pending"), 15000));
        } finally {
            app.close();
        }
    }
}
