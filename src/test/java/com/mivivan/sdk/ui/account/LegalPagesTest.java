/*
 * Checks that two legal links open external pages: the terms link on the login window and the
 * privacy link on a guest's e-mail link page. After each tap, the test takes the next started
 * activity from Robolectric's shadow of the host activity. It expects a VIEW intent whose URL is
 * the local backend's base URL plus a path.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalPagesTest {

    /** J31: the terms link of the login window and the privacy link of the guest's e-mail link page open their pages. */
    @Test
    public void termsAndPrivacyLinksOpenTheirPages() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("User Agreement"), 30000));
            assertTrue(AppHarness.tapLink("User Agreement"));
            Intent terms = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, terms.getAction());
            // The expected URL is built from backend.url(), so it follows whatever address the
            // harness backend runs on.
            assertEquals(app.backend.url() + "/terms", terms.getDataString());

            app.tap("Play now as a guest");
            // The guest sign-in is needed before the second link, because this test reaches the
            // privacy link through the guest's account center and its Link account page.
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 30000));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Link account"), 30000));
            app.tap("Link account");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Link email"), 30000));
            app.tap("Link email");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Privacy Policy"), 30000));
            assertTrue(AppHarness.tapLink("Privacy Policy"));
            Intent privacy = shadowOf(app.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, privacy.getAction());
            assertEquals(app.backend.url() + "/privacy", privacy.getDataString());
        } finally {
            app.close();
        }
    }
}
