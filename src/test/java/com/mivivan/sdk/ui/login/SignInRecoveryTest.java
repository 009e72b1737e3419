/*
 * Stops the backend once the method list is up, so the guest sign-in ends on the network error
 * screen without a failure reaching the game. A new backend on the same port then lets Retry
 * finish the sign-in.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.backend.BackendStub;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: a sign-in while the backend is unreachable shows the network error screen; "Retry" signs in once it is back. */
@RunWith(RobolectricTestRunner.class)
public class SignInRecoveryTest {
    @Test
    public void networkErrorThenRetry() {
        AppHarness app = new AppHarness(0).boot();
        BackendStub back = null;
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 15000));
            app.backend.stop();
            assertTrue(app.tap("Play now as a guest"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Network error. Please try again."), 30000));
            assertFalse(app.has("onLoginFail"));

            // The same port keeps the host URL given to the SDK at boot valid.
            back = BackendStub.start(app.backend.port());
            assertTrue(app.tap("Retry"));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
        } finally {
            // Only this backend is still running; the first was stopped above.
            if (back != null) back.stop();
        }
    }
}
