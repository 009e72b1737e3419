/*
 * Creates two extra server sessions for the same e-mail account from other device models, signs in
 * on this device, and opens the device list from the float ball. It then signs out one other
 * device from its row and afterwards all the rest. Finally it asks the backend directly, with this
 * device's token, that only one session is left.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** J28: the device list shows every signed-in device; one, then all others, are signed out. */
    @Test
    public void listAndSignOutDevices() {
        AppHarness app = new AppHarness(0).boot();
        try {
            // The other devices' sessions are made by posting straight to the backend, so they
            // exist before this device signs in.
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            for (String model : new String[] {"Pixel Other", "Tablet Two"}) {
                app.backendPost("/user/login/email/password", null,
                        "email", "ann@example.com", "password", "Secret123", "device_model", model);
            }
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Devices"), 30000));
            app.tap("Devices");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Pixel Other") && AppHarness.showing("Tablet Two"), 30000));

            // The first "Sign out" is the first other device's row (this device comes first and has none).
            app.tap("Sign out");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Device signed out."), 30000));
            // After one sign-out, the two other devices are no longer both listed.
            assertFalse(AppHarness.showing("Pixel Other") && AppHarness.showing("Tablet Two"));
            app.tap("Sign out all other devices");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("All other devices have been signed out."), 30000));
            // Neither other device remains listed.
            assertFalse(AppHarness.showing("Pixel Other") || AppHarness.showing("Tablet Two"));
            // The session list read with this device's token holds only its own session.
            assertEquals(1, app.backendPost("/user/session/list", app.user.yxdToken)
                    .optJSONArray("data").length());
        } finally {
            app.close();
        }
    }
}
