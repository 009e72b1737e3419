/*
 * Runs two QR-code orders in one session. Alipay, first in the channel list "4,5", is paid without
 * choosing, while WeChat Pay is picked through More methods.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J45: Alipay / WeChat Pay answer a QR code; "Done" checks the order; closing unpaid fails, paid succeeds. */
@RunWith(RobolectricTestRunner.class)
public class QrCodePayTest {
    @Test
    public void qrCodeUnpaidClosesAsFailAndPaidEndsInSuccess() {
        AppHarness app = PayJobs.signedIn("4,5");
        try {
            PayJobs.recharge(app, PayJobs.product("cp-qr-1"));
            assertTrue(PayJobs.tap("Pay $4.99"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Scan the QR code with Alipay"), 10000));
            // The order is still unpaid, so Done leaves the QR page showing; only Back to game
            // ends it, as a cancel.
            assertTrue(PayJobs.tap("Done"));
            app.pump(1000);
            assertTrue(PayJobs.showing("Scan the QR code with Alipay"));
            assertTrue(PayJobs.tap("Back to game"));
            assertTrue(app.pumpUntil(() -> app.has("onPayFail user canceled"), 5000));

            // Cleared so that index 0 is the second order's first callback.
            app.events.clear();
            PayJobs.recharge(app, PayJobs.product("cp-qr-2"));
            PayJobs.choose(app, "WeChat Pay");
            assertTrue(PayJobs.tap("Pay $4.99"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Scan the QR code with WeChat"), 10000));
            // Marking the order paid before Done lets that status check end in success.
            app.backend.markPaid("cp-qr-2");
            assertTrue(PayJobs.tap("Done"));
            assertTrue(app.pumpUntil(() -> app.has("onPaySuccess"), 5000));
            assertEquals("onPaySuccess success", app.events.get(0));
            assertTrue(PayJobs.showing("Payment successful"));
        } finally {
            app.close();
        }
    }
}
