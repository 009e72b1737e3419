package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: play as guest; the guest kept on this device signs in again as the same account. */
@RunWith(RobolectricTestRunner.class)
public class GuestSignInTest {
    @Test
    public void guestSignsInAndLaterAgainAsTheSameGuest() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            String uid = app.user.uid;
            assertEquals(1, SignInSteps.post(app, app.user.yxdToken, "/user/info").getInt("is_guest"));
            app.pump(4000);

            // The session is gone (revoked elsewhere): the player is back on the method list and picks guest
            // again, which signs in with the guest credentials kept on this device.
            app.backend.revokeSessions();
            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> app.tap("Retry"), 15000));
            assertTrue(app.pumpUntil(() -> app.tap("Play now as a guest"), 5000));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertEquals(uid, app.user.uid);
        } finally {
            app.close();
        }
    }
}
