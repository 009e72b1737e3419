package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivivan.sdk.ui.pay.CheckoutSheetDialog;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J40: recharge checks its parameters, then the sign-in, then routes by the account's pay channels (zfmode). */
@RunWith(RobolectricTestRunner.class)
public class RechargeRoutingTest {
    @Test
    public void rechargeChecksParamsAndSignInThenGoogleOnlyGoesStraightToTheStore() {
        AppHarness app = PayJobs.started("22");
        try {
            PayJobs.recharge(app, PayJobs.product(""));
            PayJobs.recharge(app, PayJobs.product("cp-route-1"));
            assertEquals(Arrays.asList("onPayFail 参数异常", "onPayFail not logged in"), app.events);

            // Signed in with Google Play as the only channel: no checkout sheet, straight to the store,
            // which answers as a device without Play does.
            PayJobs.signIn(app);
            app.events.clear();
            PayJobs.recharge(app, PayJobs.product("cp-route-2"));
            assertFalse(CheckoutSheetDialog.isOpen());
            app.pumpUntil(() -> app.has("onPay"), 15000);
            assertEquals(Arrays.asList("onPayFail google play unavailable"), app.events);
        } finally {
            app.close();
        }
    }
}
