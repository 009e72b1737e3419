package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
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
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Delete account"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            app.tapLast("Delete account");

            assertTrue(app.pumpUntil(() -> app.has("deleteAccount"), 10000));
            assertTrue(app.events.contains("deleteAccount 100017 "));
            assertTrue(app.has("logoutResult 100016"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 10000));
            assertEquals(51010, app.backendPost("/user/login/email/password", null,
                    "email", "ann@example.com", "password", "Secret123").optInt("status"));
        } finally {
            app.close();
        }
    }
}
