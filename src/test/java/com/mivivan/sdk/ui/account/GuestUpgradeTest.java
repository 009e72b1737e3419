/*
 * Signs in as a guest and opens the link page. It first tries Google with the credential system
 * service removed and expects the not-available message. It then links an e-mail address with a
 * password and the code the fake backend sent. Once the profile page shows, the session's user
 * must no longer be a guest, and a direct e-mail login must return the same uid.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.mivivan.sdk.session.GuestAccount;
import com.mivivan.sdk.session.SessionManager;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

@RunWith(RobolectricTestRunner.class)
public class GuestUpgradeTest {

    /**
     * J33: a guest opens "Link account"; Google answers as a device without a credential provider does (the
     * method is not available), then the e-mail link with its code makes the guest a permanent account that signs in by e-mail.
     */
    @Test
    public void guestLinksEmail() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Link account"), 10000));
            // A device without a credential provider.
            ((ShadowContextImpl) Shadow.extract(app.activity.getBaseContext())).removeSystemService("credential");
            assertTrue(app.pumpUntil(() -> app.tap("Link Google"), 5000));
            // Dismissing this dialog with OK is needed before the e-mail link button can be
            // tapped.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("This sign-in method is not available right now."), 10000));
            app.tap("OK");

            assertTrue(app.pumpUntil(() -> app.tap("Link email"), 5000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "gus@example.com"), 5000));
            AppHarness.type("Enter password", "Secret123");
            app.tap("Send code");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("We sent a code"), 10000));
            ((EditText) AppHarness.find(AppHarness.window().getWindow().getDecorView(), "Digit 1"))
                    .setText(app.backend.lastCode("gus@example.com"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Edit profile"), 10000));

            // The guest check runs on the user SessionManager now holds.
            assertFalse(GuestAccount.isGuest(SessionManager.get().user()));
            JSONObject login = app.backendPost("/user/login/email/password", null,
                    "email", "gus@example.com", "password", "Secret123");
            // The e-mail login yields the guest's own uid, so linking upgraded the account rather
            // than creating a new one.
            assertEquals(app.user.uid, login.optJSONObject("data").optString("user_id"));
        } finally {
            app.close();
        }
    }
}
