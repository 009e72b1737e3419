/*
 * Calls deleteAccount from the game twice. Signed out, the game hears failure code 100018 with the
 * server message. After an e-mail sign-in, the second call yields 100017, a logout, and a hidden
 * float ball. A direct login then hits the cooling period status.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.ui.floatbar.FloatBar;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostDeleteAccountTest {

    /**
     * J37 (b): the game calls GWYxdSDK.deleteAccount: signed out it hears 100018 with the server's message;
     * signed in, 100017, the player is signed out and the ball hidden.
     */
    @Test
    public void gameDeletesAccount() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            // The account exists but initAndLogin does not sign in, so the first delete call is
            // made with no session.
            app.initAndLogin();
            GWYxdSDK.getInstance().deleteAccount("{}");
            assertTrue(app.pumpUntil(() -> app.has("deleteAccount"), 10000));
            assertTrue(app.events.contains("deleteAccount 100018 login required"));

            // The login screen is already showing, so the tap needs no wait.
            app.tap("Continue with email");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "ann@example.com"), 5000));
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 20000));
            assertTrue(app.pumpUntil(() -> FloatBar.get().isVisible(), 5000));
            GWYxdSDK.getInstance().deleteAccount("{\"reason\":\"player request\"}");
            // The trailing space after 100017 means the message part is empty.
            assertTrue(app.pumpUntil(() -> app.events.contains("deleteAccount 100017 "), 10000));
            assertFalse(FloatBar.get().isVisible());
            assertTrue(app.has("logoutResult 100016"));
            // Logging in with the same password now returns 51010, the cooling period, not a
            // credential error.
            assertEquals(51010, app.backendPost("/user/login/email/password", null,
                    "email", "ann@example.com", "password", "Secret123").optInt("status"));
        } finally {
            app.close();
        }
    }
}
