package com.mivivan.sdk.ui.floatbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatBarTest {

    /** J39 + J25: the ball shows after sign-in, its menu opens the account hub, GWYxdSDK.hideFloat hides it. */
    @Test
    public void ballShowsAfterSignInOpensHubAndHostHidesIt() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            assertTrue(app.pumpUntil(() -> FloatBar.get().isVisible(), 5000));
            assertTrue(app.tapFloatBall());
            assertTrue(app.tap("Account"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Your account is not linked"), 30000));
            assertFalse(FloatBar.get().isVisible());
            app.tap("✕");
            assertTrue(app.pumpUntil(() -> FloatBar.get().isVisible(), 5000));
            assertFalse(app.has("onLoginFail"));

            GWYxdSDK.getInstance().hideFloat();
            app.pump(500);
            assertFalse(FloatBar.get().isVisible());
            // It stays hidden when the game comes back to the foreground.
            app.controller.pause().resume();
            app.pump(500);
            assertFalse(FloatBar.get().isVisible());
        } finally {
            app.close();
        }
    }
}
