package com.mivivan.sdk.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J42: the sheet offers the account's pay channels; the chosen one creates the order; unpaid ends in onPayFail. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutSheetPayTest {
    @Test
    public void sheetListsEnabledChannelsAndUnpaidOrdersFail() throws Exception {
        AppHarness app = PayJobs.signedIn("39,35,5");
        try {
            // The preselected first channel: the player closes the PayerMax page unpaid.
            PayJobs.recharge(app, PayJobs.product("cp-sheet-1"));
            assertTrue(PayJobs.tap("Pay with PayerMax"));
            assertTrue(app.pumpUntil(() -> PayJobs.top() instanceof HostedCheckoutDialog, 10000));
            PayJobs.top().onBackPressed();
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Payment cancelled."), 20000));
            assertTrue(PayJobs.tap("Back to game"));
            assertTrue(app.pumpUntil(() -> app.has("onPayFail user canceled"), 5000));

            // Second order: the list holds exactly the account's channels; the player picks Xsolla, the order is
            // made there, and back from its page without paying the status stays unpaid.
            app.events.clear();
            PayJobs.recharge(app, PayJobs.product("cp-sheet-2"));
            assertTrue(PayJobs.tap("More methods"));
            app.pump(300);
            String list = PayJobs.screen();
            assertTrue(list, list.contains("PayerMax") && list.contains("Xsolla") && list.contains("WeChat Pay"));
            assertFalse(list, list.contains("Stripe") || list.contains("PayPal") || list.contains("Google Play"));
            assertTrue(PayJobs.tap("Xsolla"));
            app.pump(300);
            assertTrue(PayJobs.tap("Pay with Xsolla"));
            assertTrue(app.pumpUntil(() -> PayJobs.top() instanceof HostedCheckoutDialog, 10000));
            String page = PayJobs.page(PayJobs.hostedUrl());
            assertTrue(page, page.contains("Pay xla") && page.contains("100 gems 499 USD"));
            PayJobs.follow("Back to the game");
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Network error"), 40000));
            assertTrue(PayJobs.tap("Back to game"));
            assertTrue(app.pumpUntil(() -> app.has("onPayFail user canceled"), 5000));
            assertFalse(app.has("onPaySuccess"));
        } finally {
            app.close();
        }
    }
}
