/*
 * Signs out from the account center and checks three outcomes. The login window returns, the
 * game's event log holds two logoutResult records with code 100016, and the backend stops
 * answering the old token normally.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /** J35: "Sign out" in the account center, confirmed: the game hears logoutResult, the session ends on the backend. */
    @Test
    public void signOut() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            // The token is saved before signing out because it is used afterwards to query the
            // backend with the ended session.
            String token = app.user.yxdToken;
            assertTrue(app.pumpUntil(() -> app.tap("Sign out"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Sign out?"), 5000));
            // The confirm button in the dialog also reads "Sign out", so tapLast picks it over the
            // hub's button.
            app.tapLast("Sign out");

            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 10000));
            assertTrue(app.events.contains("logoutResult 100016 identity changed"));
            assertTrue(app.events.contains("logoutResult 100016 注销成功"));
            // Polls the backend until /user/info with the old token answers status 51006.
            assertTrue(app.pumpUntil(() -> app.backendPost("/user/info", token).optInt("status") == 51006, 10000));
        } finally {
            app.close();
        }
    }
}
