package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.config.SDKConstant;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J47: GWC coins pay without a sheet; the server refuses an unpaid coin order and credits a paid one. */
@RunWith(RobolectricTestRunner.class)
public class GwcCoinPayTest {
    @Test
    public void coinOrderFailsUnpaidAndSucceedsOncePaid() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            app.pump(2000);
            SDKPayInfo info = PayJobs.product("cp-47a");
            info.setCurrency(SDKConstant.CURRENCY_GWC);
            PayJobs.recharge(app, info);
            assertTrue(app.pumpUntil(() -> app.has("onPay"), 15000));
            assertEquals("onPayFail not enough G coins", app.events.get(app.events.size() - 1));

            // The game's server has taken the coins for the next order: the same call now succeeds.
            app.backend.markPaid("cp-47b");
            info.setCpOrderId("cp-47b");
            PayJobs.recharge(app, info);
            assertTrue(app.pumpUntil(() -> app.has("onPaySuccess"), 15000));
            assertEquals("onPaySuccess GWC币支付成功", app.events.get(app.events.size() - 1));
        } finally {
            app.close();
        }
    }
}
