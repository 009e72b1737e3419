/*
 * Follows the floating ball through a session. It appears after e-mail sign-in and hides while the
 * account hub it opens is showing. It returns when the hub is closed. After the host calls
 * hideFloat it stays hidden, even across a pause and resume of the activity. Visibility is read
 * directly from the FloatBar singleton.
 */
package com.mivivan.sdk.ui.floatbar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.ui.login.SignInSteps;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatBarTest {

    /**
     * J39 + J25: the ball shows after sign-in, its menu opens the account hub with the player's nickname and e-mail,
     * GWYxdSDK.hideFloat hides it.
     */
    @Test
    public void ballShowsAfterSignInOpensHubAndHostHidesIt() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            // Seeds the backend account with nickname Annie so that the hub has a name to show.
            SignInSteps.emailAccount(app, "ann@example.com", "Secret123", "Annie");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(() -> FloatBar.get().isVisible(), 5000));
            assertTrue(app.tapFloatBall());
            assertTrue(app.tap("Account"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Edit profile"), 30000));
            assertTrue(AppHarness.screenTexts().toString(), AppHarness.screenTexts().contains("Annie"));
            assertTrue(AppHarness.screenTexts().toString(), AppHarness.showing("ann@example.com"));
            // The ball is hidden while the hub covers the game.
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
