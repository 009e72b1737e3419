package com.mivivan.sdk.ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactServiceTest {

    /** J30: a sign-in that finds the account deleted offers "Contact support", which lists the configured channels. */
    @Test
    public void contactSupportListsConfiguredChannels() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.setInit("support_email", "help@onegws.example");
            assertTrue(app.initAndLoginAsGuest());
            // A guest's deletion completes at once; the device keeps the guest's credentials.
            GWYxdSDK.getInstance().deleteAccount("");
            assertTrue(app.pumpUntil(() -> app.has("deleteAccount 100017"), 30000));
            app.pump(1500); // login calls in quick succession are dropped
            GWYxdSDK.getInstance().login(app.loginCallback);
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Play now as a guest"), 30000));
            app.tap("Play now as a guest");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Contact support"), 30000));
            app.tap("Contact support");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("help@onegws.example"), 30000));
            assertTrue(AppHarness.showing("Customer Service"));
            assertTrue(app.tap("Copy"));
            ClipboardManager cm = (ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("help@onegws.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            app.close();
        }
    }
}
