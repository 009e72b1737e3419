package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchS2cTest {
    @Test
    public void j22() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Delete account"), 10000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            app.tapLast("Delete account");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with email"), 10000));
            app.events.clear();
            app.tap("Continue with email");
            app.pump(1000);
            System.out.println("J22 A " + AppHarness.screenTexts());
            AppHarness.type("Enter your email", "ann@example.com");
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            app.pump(3000);
            System.out.println("J22 B " + AppHarness.screenTexts());
            app.tap("Undo deletion");
            app.pumpUntil(() -> app.has("onLoginSuccess"), 15000);
            System.out.println("J22 C " + AppHarness.screenTexts() + app.events);
        } finally {
            app.close();
        }
    }
}
