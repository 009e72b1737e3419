package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: the first start opens the method list; later starts with the saved session sign in without a screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInStartTest {
    @Test
    public void secondStartSignsInQuietlyAndRefreshesAnExpiredToken() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
            assertTrue(app.tap("Play now as a guest"));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            String uid = app.user.uid;
            String token = app.user.yxdToken;
            app.pump(4000);

            // Second start: quick login with the saved session, the same token.
            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertFalse(AppHarness.showing("Continue with email"));
            assertEquals(uid, app.user.uid);
            assertEquals(token, app.user.yxdToken);
            app.pump(4000);

            // Third start after the access token expired on the server: refreshed, a new token.
            app.backend.expireAccessTokens();
            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertEquals(uid, app.user.uid);
            assertNotEquals(token, app.user.yxdToken);
        } finally {
            app.close();
        }
    }
}
