/*
 * Calls two SDK entry points on a booted activity and checks what each opens. One gives an
 * ACTION_VIEW intent with the market URI of this app. The other gives a dialog with the given
 * title whose WebView loaded the given URL.
 */
package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.pay.HostedCheckoutDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J58 showPlayStoreScoreUi opens the app's store page; J59 showWebView opens the page in the SDK's web dialog. */
@RunWith(RobolectricTestRunner.class)
public class StorePageAndWebViewTest {

    @Test
    public void ratingOpensTheStorePageOfThisApp() {
        // No backend is needed, since the store page is only an intent.
        AppHarness app = new AppHarness(null).boot();
        GWYxdSDK.getInstance().showPlayStoreScoreUi(app.activity);
        // The intent the activity last asked to start, captured by Robolectric instead of
        // launched.
        Intent store = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.activity.getPackageName(), store.getDataString());
    }

    @Test
    public void webViewShowsThePageWithItsTitle() {
        AppHarness app = new AppHarness(0).boot();
        try {
            GWYxdSDK.getInstance().showWebView(app.activity, app.backend.url() + "/help", "Help centre");
            // Lets the main looper run so the dialog is showing and its WebView has loaded before
            // the checks.
            app.pump(100);
            assertTrue(AppHarness.window() instanceof HostedCheckoutDialog);
            assertTrue(AppHarness.showing("Help centre"));
            // The URL must arrive unchanged, path included.
            assertEquals(app.backend.url() + "/help", shadowOf(AppHarness.viewOf(WebView.class)).getLastLoadedUrl());
        } finally {
            app.close();
        }
    }
}
