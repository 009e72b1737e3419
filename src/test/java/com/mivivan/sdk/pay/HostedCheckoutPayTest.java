/*
 * Runs five hosted-checkout providers one after another in a single signed-in session, each with
 * its own cp order id. For each provider it opens the checkout sheet, picks the provider and waits
 * for the HostedCheckoutDialog. It then marks the order paid on the backend, follows the page's
 * return link, expects one more success event and closes the result screen.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J44: Stripe, Xsolla, PayerMax, CodaPay and Payssion pay in the hosted checkout dialog. */
@RunWith(RobolectricTestRunner.class)
public class HostedCheckoutPayTest {
    @Test
    public void eachHostedCheckoutEndsInSuccessOncePaid() throws Exception {
        AppHarness app = PayJobs.signedIn("38,35,39,32,37");
        try {
            String[] providers = {"Stripe", "Xsolla", "PayerMax", "CodaPay", "Payssion"};
            for (int i = 0; i < providers.length; i++) {
                String cp = "cp-hosted-" + i;
                PayJobs.recharge(app, PayJobs.product(cp));
                PayJobs.choose(app, providers[i]);
                assertTrue(PayJobs.tap("Pay "));
                assertTrue(app.pumpUntil(() -> PayJobs.top() instanceof HostedCheckoutDialog, 10000));
                app.backend.markPaid(cp);
                PayJobs.follow("Back to the game");
                final int n = i + 1;
                // Success events pile up across loop turns, so turn i must raise the count to
                // exactly i + 1. For example, PayerMax (i = 2) waits for a count of 3.
                assertTrue(providers[i], app.pumpUntil(() -> count(app, "onPaySuccess success") == n, 15000));
                assertTrue(PayJobs.showing("Payment successful"));
                assertTrue(PayJobs.tap("Back to game"));
                app.pump(1500);
            }
            assertEquals(0, count(app, "onPayFail"));
        } finally {
            app.close();
        }
    }

    /**
     * Counts the events that start with the given prefix, so "onPayFail" matches every failure
     * message.
     */
    private static int count(AppHarness app, String event) {
        int n = 0;
        for (String e : app.events) {
            n += e.startsWith(event) ? 1 : 0;
        }
        return n;
    }
}
