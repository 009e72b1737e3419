/*
 * Signs in as a guest, ends every session on the backend and restarts: the SDK shows the
 * signed-out screen instead of signing in quietly, and Retry followed by the guest option brings
 * back the same user.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J23: a start with a session that was ended elsewhere shows "Signed out"; "Retry" leads back to the sign-in methods. */
@RunWith(RobolectricTestRunner.class)
public class SessionRevokedTest {
    @Test
    public void revokedSessionBackToTheLoginWindow() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            String uid = app.user.uid;
            app.pump(4000);
            // Revoking before the restart makes the restarted SDK meet an ended session.
            app.backend.revokeSessions();

            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Signed out"), 15000));
            // Events were cleared by restart, so no success may have reached the game before
            // Retry.
            assertFalse(app.has("onLoginSuccess"));
            assertTrue(app.tap("Retry"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 5000));
            app.tap("Play now as a guest");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertEquals(uid, app.user.uid);
        } finally {
            app.close();
        }
    }
}
