/*
 * Signs in as a guest, opens the account center from the float ball, and goes through guest data
 * deletion past the link prompt and the typed DELETE gate. It then checks the game's callbacks,
 * the return to the login screen, and that the backend now refuses the old token.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestDeletionTest {

    /** J38: a guest deletes its data past the link prompt: the game hears deleteAccount and logoutResult. */
    @Test
    public void guestDeletesData() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            // The token is kept before deletion so it can be tested against the backend
            // afterwards.
            String token = app.user.yxdToken;
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Delete guest data"), 10000));
            // "Delete anyway" dismisses the prompt to link the account first.
            assertTrue(app.pumpUntil(() -> app.tap("Delete anyway"), 5000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            // tapLast picks the last view with this label, the confirm button, since the entry
            // that opened the dialog carries the same text.
            app.tapLast("Delete guest data");

            assertTrue(app.pumpUntil(() -> app.has("deleteAccount 100017"), 10000));
            assertTrue(app.has("logoutResult 100016"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 10000));
            // The old token now gets status 51006, which LoginFailure treats as a revoked session.
            assertEquals(51006, app.backendPost("/user/info", token).optInt("status"));
        } finally {
            app.close();
        }
    }
}
