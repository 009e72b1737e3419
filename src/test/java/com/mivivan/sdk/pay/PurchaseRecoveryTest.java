package com.mivivan.sdk.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * J50: signing in and resuming the game look for unfinished Google purchases; the billing client answers that
 * billing is unavailable, which the recovery only logs (no pay callback, no toast).
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRecoveryTest {
    @Test
    public void recoveryWithoutPlayBillingEndsQuietly() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            GWYxdSDK.getInstance().setDebug(true);
            assertTrue(app.initAndLoginAsGuest());
            app.controller.pause().resume();
            // No toast shows while the recovery's connection attempts run out.
            assertFalse(app.pumpUntil(() -> AppHarness.find(app.activity.getWindow().getDecorView(),
                    "Google Play purchases") != null, 8000));
            boolean unavailable = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GooglePay")) {
                unavailable |= item.msg.startsWith("onBillingSetupFinished: 3");
            }
            assertTrue(unavailable);
            // The recovery did run for the signed-in player (its time stamp throttles the next one).
            Field at = GooglePay.class.getDeclaredField("lastReplenishAt");
            at.setAccessible(true);
            assertTrue((long) at.get(GooglePay.getInstance()) > 0);
            assertFalse(app.has("onPay"));
        } finally {
            app.close();
        }
    }
}
