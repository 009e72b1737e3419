/*
 * End-to-end Robolectric test that unlinks an e-mail identity in the account center and links it
 * again with a code. The test seeds the local backend over HTTP and signs in through the UI. After
 * each UI step it reads the backend's identity list with a second session token, which it gets
 * from a direct password login. That token goes to identities, so the backend's view is read apart
 * from the app's own session.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IdentityLinkTest {

    /** J32: a player with e-mail and Google unlinks the e-mail in the account center, then links it again by code. */
    @Test
    public void unlinkAndLinkEmail() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            // Google was linked earlier on another device.
            String other = app.backendPost("/user/login/email/password", null, "email", "ann@example.com",
                    "password", "Secret123").getJSONObject("data").getString("yxdtoken");
            // Binds Google as g-1 through that second session, so the account has two identities
            // and the center shows two Unlink buttons.
            app.backendPost("/user/identity/bind", other, "provider", "google", "identity_token", "g-1", "uid", "g-1");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            // Waits for exactly two "Unlink" texts, one per linked identity; a single one would
            // mean Google's row never appeared.
            assertTrue(app.pumpUntil(() -> Collections.frequency(AppHarness.screenTexts(), "Unlink") == 2, 10000));

            app.tapLast("Unlink");      // the e-mail row, below Google's
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Unlink Email?"), 5000));
            // The dialog's confirm button also reads "Unlink" and is last on screen, so tapLast
            // hits it rather than the row's button.
            app.tapLast("Unlink");
            assertTrue(app.pumpUntil(() -> !AppHarness.showing("ann@example.com"), 10000));
            // After the unlink the backend keeps only the Google entry, with account g-1 and an
            // empty name, compared as exact JSON text.
            assertEquals("[{\"provider\":\"google\",\"account\":\"g-1\",\"name\":\"\"}]", identities(app, other));

            app.tapLast("Link");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "ann@example.com"), 5000));
            AppHarness.type("Enter password", "Secret456");
            app.tap("Send code");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("We sent a code"), 10000));
            ((EditText) AppHarness.find(AppHarness.window().getWindow().getDecorView(), "Digit 1"))
                    .setText(app.backend.lastCode("ann@example.com"));
            // Once the code set into the first digit box is accepted, the hub shows the e-mail row
            // and Edit profile again.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("ann@example.com") && AppHarness.showing("Edit profile"), 10000));
            assertTrue(identities(app, other).contains("\"provider\":\"email\""));
        } finally {
            app.close();
        }
    }

    /**
     * Posts the token to /user/identity/list and returns the data array serialized as text, so
     * callers compare exact strings or substrings.
     */
    private static String identities(AppHarness app, String token) {
        return app.backendPost("/user/identity/list", token).optJSONArray("data").toString();
    }
}
