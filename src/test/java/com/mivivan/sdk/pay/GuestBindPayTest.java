package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J48: a guest who pays is asked to link an account first; "Not now" cancels, linking resumes the payment. */
@RunWith(RobolectricTestRunner.class)
public class GuestBindPayTest {
    @Test
    public void guestLinksAnEmailThenPaysTheParkedOrder() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            app.pump(2000);
            PayJobs.recharge(app, PayJobs.product("cp-48a"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Link your account first"), 10000));
            assertTrue(PayJobs.tap("Not now"));
            assertTrue(app.pumpUntil(() -> app.has("onPay"), 5000));
            assertEquals("onPayFail user canceled", app.events.get(app.events.size() - 1));

            PayJobs.recharge(app, PayJobs.product("cp-48b"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Link your account first"), 10000));
            assertTrue(PayJobs.tap("Link account and continue"));
            app.pump(1000);
            assertTrue(PayJobs.tap("Link email"));
            app.pump(1000);
            AppHarness.type("Enter your email", "guest@example.com");
            AppHarness.type("Enter password", "Secret123!");
            assertTrue(PayJobs.tap("Send code"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("We sent a code"), 10000));
            AppHarness.typeAt(0, app.backend.lastCode("guest@example.com"));
            // Linked: the parked order opens in the checkout sheet.
            assertTrue(app.pumpUntil(() -> PayJobs.showing("100 gems") && PayJobs.showing("Pay $4.99"), 10000));
            // The account is no longer a guest; the order is paid at the provider and the status poll credits it.
            app.backend.markPaid("cp-48b");
            assertTrue(PayJobs.tap("Pay $4.99"));
            app.pump(2000);
            PayJobs.follow("Back to the game");
            assertTrue(app.pumpUntil(() -> app.has("onPaySuccess"), 20000));
            assertTrue(PayJobs.showing("Payment successful"));
        } finally {
            app.close();
        }
    }
}
