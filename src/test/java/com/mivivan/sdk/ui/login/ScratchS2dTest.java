package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchS2dTest {
    @Test
    public void j23andGuestCompleted() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            app.pump(4000);
            app.backend.revokeSessions();
            app.restart().initAndLogin();
            app.pump(4000);
            System.out.println("J23 A " + AppHarness.screenTexts() + app.events);
            app.tap("Retry");
            app.pump(1000);
            System.out.println("J23 B " + AppHarness.screenTexts() + app.events);
            app.tap("Play now as a guest");
            app.pumpUntil(() -> app.has("onLoginSuccess"), 15000);
            System.out.println("J23 C " + AppHarness.screenTexts() + app.events);
            app.pump(4000);
            // guest deletes, then tries again
            assertTrue(app.pumpUntil(app::tapFloatBall, 5000));
            app.tap("Account");
            assertTrue(app.pumpUntil(() -> app.tap("Delete guest data"), 10000));
            assertTrue(app.pumpUntil(() -> app.tap("Delete anyway"), 5000));
            assertTrue(app.pumpUntil(() -> AppHarness.type("DELETE", "DELETE"), 5000));
            app.pump(200);
            app.tapLast("Delete guest data");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 10000));
            app.events.clear();
            app.tap("Play now as a guest");
            app.pump(3000);
            System.out.println("J22 D " + AppHarness.screenTexts() + app.events);
            app.tap("Choose another method");
            app.pump(1000);
            app.tap("Play now as a guest");
            app.pumpUntil(() -> app.has("onLoginSuccess"), 15000);
            System.out.println("J22 E " + AppHarness.screenTexts() + app.events);
        } finally {
            app.close();
        }
    }
}
