/*
 * Holds two tests of e-mail registration. The end-to-end test registers through the UI and reads
 * the verification code the local backend issued. It checks that the welcome screen holds back
 * onLoginSuccess until Start playing, and that the nickname typed there reaches the backend. The
 * second test builds an OtpInputView directly and checks that a pasted code containing a space is
 * reported whole through the listener's onFilled.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: register by e-mail with the code, then the welcome screen sets the nickname before the game hears of it. */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {
    @Test
    public void registerVerifyCodeWelcomeAndNickname() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 15000));
            app.tap("Continue with email");
            // Register is a link inside text, so tapLink is used and retried until the login form
            // shows it.
            assertTrue(app.pumpUntil(() -> AppHarness.tapLink("Register"), 5000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "new@example.com"), 5000));
            AppHarness.type("Enter password", "Abcdef12");
            // Waiting for the strength hint confirms the password passed the form's checks before
            // Send code is tapped.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Password looks good"), 5000));
            app.tap("Send code");
            assertTrue(app.pumpUntil(() -> app.backend.lastCode("new@example.com") != null
                    && AppHarness.showing("We sent a code to new@example.com"), 15000));
            AppHarness.typeAt(0, app.backend.lastCode("new@example.com"));

            // The welcome screen comes first; the game hears nothing until the player starts.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Start playing"), 15000));
            assertFalse(app.has("onLoginSuccess"));
            // On the welcome screen the first text field is the nickname box.
            AppHarness.typeAt(0, "Neo");
            app.tap("Start playing");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            // isNewUser is the string "1" for a fresh registration.
            assertEquals("1", app.user.isNewUser);
            String token = app.user.yxdToken;
            assertEquals("Neo", SignInSteps.post(app, token, "/user/info").getString("nick_name"));
        } finally {
            app.close();
        }
    }

    /** A code pasted with a separator between its digits still fills all six boxes. */
    @Test
    public void pastedCodeWithSeparatorFillsTheBoxes() {
        OtpInputView otp = new OtpInputView(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener store the code it receives, since a
        // captured local variable cannot be reassigned.
        String[] filled = {null};
        otp.setListener(new OtpInputView.Listener() {
            @Override public void onChanged(String code) { }
            @Override public void onFilled(String code) { filled[0] = code; }
        });
        ((EditText) otp.getChildAt(1)).setText("123 456");
        // filled[0] stays null if onFilled never fires, so this also fails when the boxes are not
        // all filled.
        assertEquals("123456", filled[0]);
    }
}
