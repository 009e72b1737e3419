/*
 * Checks that loadSysSubscribe, called once a guest has signed in, starts a single view intent for
 * the Play store subscriptions page, filtered to this app's package. The test reads that intent
 * from Robolectric's record of started activities instead of opening a real store.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J51: loadSysSubscribe opens the store's subscription centre for this app. */
@RunWith(RobolectricTestRunner.class)
public class SysSubscribeTest {
    @Test
    public void opensPlaySubscriptionsForThisPackage() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            app.pump(1000);
            GWYxdSDK.getInstance().loadSysSubscribe();
            app.pump(500);
            // getNextStartedActivity returns null if the SDK never started an activity, so the
            // getAction call below would fail with a NullPointerException rather than an assertion
            // message.
            Intent opened = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            // The package query parameter must match the harness app's application id exactly, so
            // this string changes whenever that id does.
            assertEquals("https://play.google.com/store/account/subscriptions?package=fun.selviren.veltetra",
                    opened.getDataString());
        } finally {
            // close runs in finally so a failed assertion still tears down the harness and the
            // next test starts clean.
            app.close();
        }
    }
}
