/*
 * Turns auto sign-in off from the account center of an e-mail user, checks that SessionManager now
 * reports it off for that uid, then restarts the app. After the restart, the login flow must stop
 * at the "Continue as" prompt without the game hearing onLoginSuccess.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.session.SessionManager;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginToggleTest {

    /** J36: with auto sign-in switched off in the account center, the next start asks the player instead of signing in. */
    @Test
    public void autoSignInOff() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            // The uid is read before the restart, while this user is still signed in.
            String uid = app.user.uid;
            assertTrue(app.pumpUntil(() -> app.tap("Auto sign-in"), 10000));
            assertFalse(SessionManager.get().autoLoginEnabled(uid));

            // restart returns the harness, so initAndLogin runs on the restarted app.
            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue as"), 10000));
            // The extra pump gives a stray automatic sign-in time to happen before the absence is
            // asserted.
            app.pump(1000);
            assertFalse(app.has("onLoginSuccess"));
        } finally {
            app.close();
        }
    }
}
