/*
 * Boots the app as a guest and calls preloadProduct with one product mapping and a one-item list
 * for each list argument. It then waits up to 15 s for the unavailable-billing text to appear in
 * the activity's own window.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** J49: preloadProduct asks the billing client for prices; with Play billing unavailable the player is told so. */
@RunWith(RobolectricTestRunner.class)
public class PreloadProductTest {
    @Test
    public void preloadOnADeviceWithoutPlayBillingToastsUnavailable() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            app.pump(3000);
            // The billing client is expected to report billing unavailable here. The text is
            // searched in the activity's decor view, not in a dialog found through PayJobs.top.
            GWYxdSDK.getInstance().preloadProduct(new JSONObject().put("pack_1", "gem_100"),
                    Collections.singletonList("gem_100"), Collections.singletonList("vip_month"));
            assertTrue(app.pumpUntil(() -> AppHarness.find(app.activity.getWindow().getDecorView(),
                    "Google Play purchases are not available on this device.") != null, 15000));
        } finally {
            app.close();
        }
    }
}
