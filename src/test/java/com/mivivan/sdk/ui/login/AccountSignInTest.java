/*
 * Signs in with account name and password after reaching that method through an e-mail address
 * that is already registered. The account is created and bound to the e-mail directly on the
 * backend. SignInSteps then drives registration to the taken-address screen and picks Account. The
 * uid the game receives must match the backend's user_id for the original token.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: account + password, reached from the methods bound to a taken e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
    @Test
    public void signsInWithAccountAndPassword() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            String token = SignInSteps.post(app, null, "/user/register/account", "account", "player01",
                    "password", "Secret123").getString("yxdtoken");
            SignInSteps.bindEmail(app, token, "acc@example.com", "Secret123");
            SignInSteps.registerTakenEmailThenUse(app, "acc@example.com", "Account");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your account", "player01"), 5000));
            AppHarness.type("Enter password", "Secret123");
            assertTrue(SignInSteps.tapExact("Sign in"));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            // The comparison ties the game's session to the account registered first, not to a new
            // one.
            assertEquals(SignInSteps.post(app, token, "/user/info").getString("user_id"), app.user.uid);
        } finally {
            app.close();
        }
    }
}
