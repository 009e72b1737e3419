package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.login.AccountSwitchTest;
import com.mivivan.sdk.session.DeviceAccounts;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: "Remove from this device" in the switch list forgets a remembered account; "Undo" brings it back. */
@RunWith(RobolectricTestRunner.class)
public class ForgetDeviceAccountTest {
    @Test
    public void removeThenUndo() {
        AppHarness app = new AppHarness(0).boot();
        try {
            AccountSwitchTest.annThenBob(app);
            GWYxdSDK.getInstance().switchAccount();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("ann@example.com"), 5000));
            assertTrue(app.tap("Remove from this device"));
            // The short 2-second wait fits a notice that appears right after the tap.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Removed from this device."), 2000));
            assertFalse(AppHarness.showing("ann@example.com"));
            // The stored list must lose the entry at once, not only the row on screen.
            assertTrue(DeviceAccounts.list().stream().noneMatch(a -> "ann@example.com".equals(a.email)));
            assertTrue(app.tap("Undo"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("ann@example.com"), 2000));
            // Undo must put the entry back in storage as well as on screen.
            assertTrue(DeviceAccounts.list().stream().anyMatch(a -> "ann@example.com".equals(a.email)));
        } finally {
            app.close();
        }
    }
}
