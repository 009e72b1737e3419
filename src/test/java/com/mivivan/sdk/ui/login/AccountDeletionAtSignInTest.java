/*
 * Runs two deletion paths in one app session. First a guest deletes its data, which takes effect
 * at once, and playing as that guest again shows the deleted notice. Then a Google account
 * requests deletion and signs in again. It sees the pending notice, undoes it and must come back
 * with the same uid. Google sign-in uses the shadowed credential service from GoogleSignInTest,
 * and pickGoogleAccount answers each pending request.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J22: signing in to an account whose deletion is pending offers "Undo deletion", which signs it in; a guest whose
 * data was deleted sees "Account deleted".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInTest.CredentialService.class)
public class AccountDeletionAtSignInTest {
    @Test
    public void undoPendingDeletionAndCompletedNotice() {
        AppHarness app = new AppHarness(0).boot();
        try {
            // A guest deletes its data (no cooling period), then plays as that guest again.
            assertTrue(app.initAndLoginAsGuest());
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            // Using tap as the polling condition retries it until the button exists, since the hub
            // may not have drawn it yet.
            assertTrue(app.pumpUntil(() -> app.tap("Delete guest data"), 10000));
            assertTrue(app.pumpUntil(() -> app.tap("Delete anyway"), 5000));
            // The confirmation word goes into the field hinted DELETE; the short pump afterwards
            // lets the screen update before the final tap.
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            // "Delete guest data" labels both the opening button and the confirm button, so
            // tapLast picks the confirm one.
            app.tapLast("Delete guest data");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 10000));
            // Starts a new login with the harness callback so that the second guest attempt is
            // shown and reported.
            GWYxdSDK.getInstance().login(app.loginCallback);
            app.tap("Play now as a guest");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("This account has been deleted."), 10000));
            assertTrue(app.tap("Choose another method"));
            // Clears the recorded events so the later onLoginSuccess check can only be met by the
            // Google sign-in.
            app.events.clear();

            // A Google account asks for deletion (15 days of cooling), then signs in again and undoes it.
            assertTrue(app.pumpUntil(() -> app.tap("Continue with Google"), 5000));
            GoogleSignInTest.pickGoogleAccount(app, "g-3003", "kim@gmail.com");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            String uid = app.user.uid;
            app.pump(4000);
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Delete account"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            app.tapLast("Delete account");
            // Waits for the callback record "deleteAccount 100017" before expecting the login
            // window.
            assertTrue(app.pumpUntil(() -> app.has("deleteAccount 100017"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with Google"), 10000));
            // Cleared again so that the final onLoginSuccess check cannot be met by the first
            // Google sign-in.
            app.events.clear();
            GWYxdSDK.getInstance().login(app.loginCallback);
            app.tap("Continue with Google");
            GoogleSignInTest.pickGoogleAccount(app, "g-3003", "kim@gmail.com");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Account deletion pending"), 10000));
            assertTrue(app.tap("Undo deletion"));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            // The same uid shows that the undo restored the original account rather than creating
            // a new one.
            assertEquals(uid, app.user.uid);
        } finally {
            app.close();
        }
    }
}
