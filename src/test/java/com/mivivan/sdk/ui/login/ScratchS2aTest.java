package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchS2aTest {
    @Test
    public void j18() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Auto sign-in"), 10000));
            app.restart().initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue as"), 10000));
            System.out.println("J18 A " + AppHarness.screenTexts());
            app.tap("Continue as");
            app.pump(1500);
            System.out.println("J18 B " + AppHarness.screenTexts());
            AppHarness.type("Enter password", "Secret123");
            app.tap("Sign in");
            app.pumpUntil(() -> app.has("onLoginSuccess"), 15000);
            System.out.println("J18 C " + AppHarness.screenTexts() + app.events);
        } finally {
            app.close();
        }
    }
}
