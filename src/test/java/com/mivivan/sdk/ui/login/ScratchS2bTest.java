package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchS2bTest {
    @Test
    public void j19j20() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            app.backend.addEmailAccount("bob@example.com", "Secret456");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Sign out"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Sign out?"), 5000));
            app.tapLast("Sign out");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 10000));
            GWYxdSDK.getInstance().login(app.loginCallback);
            app.events.clear();
            app.tap("Continue with email");
            assertTrue(app.pumpUntil(() -> AppHarness.type("Enter your email", "bob@example.com"), 10000));
            AppHarness.type("Enter password", "Secret456");
            app.tap("Sign in");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            app.pump(4000);
            app.events.clear();
            GWYxdSDK.getInstance().switchAccount();
            app.pump(2000);
            System.out.println("J19 B " + AppHarness.screenTexts());
            app.tap("Remove from this device");
            app.pump(500);
            System.out.println("J20 A " + AppHarness.screenTexts());
            app.tap("Undo");
            app.pump(500);
            System.out.println("J20 B " + AppHarness.screenTexts());
            app.tap("ann@example.com");
            app.pump(2000);
            System.out.println("J19 C " + AppHarness.screenTexts() + app.events);
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            app.pumpUntil(() -> app.has("onLoginSuccess"), 15000);
            app.pump(2000);
            System.out.println("J19 D " + AppHarness.screenTexts() + app.events);
        } finally {
            app.close();
        }
    }
}
