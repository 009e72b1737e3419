/*
 * Checks that Support's Send email hands a composed message to a mail app, and that closing the
 * manual mail card returns to the support page. Robolectric's package manager gets a fake compose
 * activity that accepts SENDTO intents with the mailto scheme, so the app has a mail app to start.
 * The started intent is read back from the activity's shadow. It must carry the support address
 * and, in its text, the account's uid and e-mail.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportMailTest {

    /** J29: Support -> Send email hands the mail app a mailto: to the support address with the account's details. */
    @Test
    public void sendEmailOpensMailAppWithAccountDetails() {
        AppHarness app = new AppHarness(0).boot();
        try {
            // A mail app on the device.
            ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
            IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("mailto");
            // The activity and its filter are both registered because intent resolution needs a
            // filter matching SENDTO, the default category and the mailto scheme.
            shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(mail);
            shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

            app.backend.addEmailAccount("ann@example.com", "Secret123");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Support");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Send email"), 30000));
            app.tap("Send email");

            Intent sent = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, sent.getAction());
            assertEquals("mailto:support@example.com", sent.getDataString());
            String body = sent.getStringExtra(Intent.EXTRA_TEXT);
            // The body is passed as the assertion message so that a failure prints the whole text.
            assertTrue(body, body.contains("Pass ID: " + app.user.uid));
            assertTrue(body, body.contains("ann@example.com"));

            // Closing the manual mail card goes back to the support page, the account center stays.
            app.tap("Copy details");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Email us"), 5000));
            app.tap("✕");
            // There is no condition to poll for after the close, so a fixed 500 ms pump lets the
            // UI settle before the check.
            app.pump(500);
            assertTrue(AppHarness.showing("Send email"));
        } finally {
            app.close();
        }
    }
}
