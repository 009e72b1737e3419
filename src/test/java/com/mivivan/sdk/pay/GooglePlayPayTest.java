package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J41: Google Play chosen in the checkout sheet creates a Google order and starts the billing client, which answers
 * that billing is unavailable on this device: a toast, the error screen, and onPayFail when the player leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPayTest {
    @Test
    public void googlePlayUnavailableEndsInPayFail() {
        AppHarness app = PayJobs.signedIn("38,22");
        try {
            PayJobs.recharge(app, PayJobs.product("cp-41"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("More methods"), 10000));
            PayJobs.choose(app, "Google Play");
            assertTrue(PayJobs.tap("Pay $4.99"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Google Play purchases are not available"), 15000));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Payment failed"), 5000));
            assertTrue(PayJobs.showing("google play unavailable"));
            assertTrue(PayJobs.tap("Back to game"));
            assertTrue(app.pumpUntil(() -> app.has("onPay"), 5000));
            assertEquals("onPayFail google play unavailable", app.events.get(app.events.size() - 1));
        } finally {
            app.close();
        }
    }
}
