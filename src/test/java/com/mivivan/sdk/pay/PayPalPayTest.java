/*
 * Checks PayPal's Custom Tab path twice in one session: first an order the player abandons by
 * leaving the tab, then a paid order whose page link returns through the app's deep link. The
 * package manager is first given a browser and a Custom Tabs service so the launch intent can
 * resolve. Lifecycle calls on app.controller act out the game going to the background and coming
 * back.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.mivivan.sdklib.R;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/** J43: PayPal opens in a Custom Tab; the page's return deep link reaches PayReturnActivity and the sheet confirms. */
@RunWith(RobolectricTestRunner.class)
public class PayPalPayTest {
    @Test
    public void payPalInCustomTabReturnsThroughDeepLink() throws Exception {
        AppHarness app = PayJobs.signedIn("34,38");
        try {
            // The device has a browser with Custom Tabs.
            ShadowPackageManager pm = shadowOf(app.activity.getPackageManager());
            ComponentName browser = new ComponentName("com.android.chrome", "Browser");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addCategory(Intent.CATEGORY_BROWSABLE);
            web.addDataScheme("http");
            pm.addActivityIfNotPresent(browser);
            pm.addIntentFilterForActivity(browser, web);
            ComponentName tabs = new ComponentName("com.android.chrome", "CustomTabs");
            pm.addServiceIfNotPresent(tabs);
            pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

            // First order: the player closes the tab without paying and comes back to the game.
            PayJobs.recharge(app, PayJobs.product("cp-paypal-1"));
            app.pump(5000);   // the PayPal button waits until the product info has settled
            assertTrue(PayJobs.tapImage(PayJobs.top().getWindow().getDecorView(), R.drawable.yxd_pay_paypal_wordmark));
            // Peeking leaves the started intent queued, so getNextStartedActivity can still take
            // it on the next line.
            assertTrue(app.pumpUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10000));
            Intent tab = shadowOf(app.activity).getNextStartedActivity();
            // The activity is stopped and then resumed with no return intent; the test expects
            // this alone to end on the cancelled screen.
            app.controller.pause().stop();
            app.controller.restart().resume();
            assertTrue(app.pumpUntil(() -> PayJobs.showing("Payment cancelled."), 20000));
            assertTrue(PayJobs.tap("Back to game"));
            assertTrue(app.pumpUntil(() -> app.has("onPayFail user canceled"), 5000));

            // Cleared so that index 0 in the final check is the second order's first callback.
            app.events.clear();
            // Second order: paid in the tab, whose page sends the player back through the app's scheme.
            PayJobs.recharge(app, PayJobs.product("cp-paypal-2"));
            app.pump(5000);
            assertTrue(PayJobs.tapImage(PayJobs.top().getWindow().getDecorView(), R.drawable.yxd_pay_paypal_wordmark));
            assertTrue(app.pumpUntil(() -> shadowOf(app.activity).peekNextStartedActivity() != null, 10000));
            tab = shadowOf(app.activity).getNextStartedActivity();
            assertEquals("com.android.chrome", tab.getPackage());
            app.controller.pause().stop();
            // The order is marked paid while the game is stopped, before the return link is
            // followed.
            app.backend.markPaid("cp-paypal-2");
            // Builds the return intent from the "Back to the game" link on the tab's page and
            // checks that the manifest routes it to PayReturnActivity.
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(PayJobs.link(tab.getDataString(), "Back to the game")));
            assertEquals(PayReturnActivity.class.getName(),
                    app.activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
            PayReturnActivity ret = Robolectric.buildActivity(PayReturnActivity.class, back).setup().get();
            // PayReturnActivity is expected to start the game's activity; that intent is handed
            // over through newIntent before restart and resume.
            Intent front = shadowOf(ret).getNextStartedActivity();
            assertEquals(app.activity.getClass().getName(), front.getComponent().getClassName());
            app.controller.newIntent(front).restart().resume();
            assertTrue(app.pumpUntil(() -> app.has("onPaySuccess success"), 15000));
            assertTrue(PayJobs.showing("Payment successful"));
            assertEquals("onPaySuccess success", app.events.get(0));
        } finally {
            app.close();
        }
    }
}
