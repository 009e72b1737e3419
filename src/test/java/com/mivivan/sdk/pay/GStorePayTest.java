package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J46: G Store opens the store page with a single-use ticket; leaving it returns to checkout, closing cancels. */
@RunWith(RobolectricTestRunner.class)
public class GStorePayTest {
    @Test
    public void gStoreOpensTicketPageAndClosingCancels() {
        AppHarness app = PayJobs.signedIn("38,2");
        try {
            PayJobs.recharge(app, PayJobs.product("cp-46"));
            assertTrue(app.pumpUntil(() -> PayJobs.showing("More methods"), 10000));
            PayJobs.choose(app, "G Store");
            assertTrue(PayJobs.tap("Pay $4.99"));
            assertTrue(app.pumpUntil(() -> PayJobs.top() instanceof GstoreDialog, 10000));
            String url = shadowOf(PayJobs.webView(PayJobs.top().getWindow().getDecorView())).getLastLoadedUrl();
            assertTrue(url, url.startsWith(app.backend.url() + "/store/ticket#ticket="));

            // The player leaves the store: back at checkout without a status check; closing the sheet cancels.
            PayJobs.top().onBackPressed();
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Powered by G Store"), 5000));
            PayJobs.top().onBackPressed();
            assertTrue(app.pumpUntil(() -> app.has("onPay"), 5000));
            assertEquals("onPayFail user canceled", app.events.get(app.events.size() - 1));
        } finally {
            app.close();
        }
    }
}
