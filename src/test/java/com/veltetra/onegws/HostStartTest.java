/*
 * Checks the host app's wiring into the SDK. The Application's start hands the SDK its context,
 * host and debug flag, and boot registers the activity, whose lifecycle and result calls reach an
 * attached callback. A Turnstile site key set by the game ends up in the challenge page, and
 * setDebug gates the SDK's info logs. The first and last tests work without AppHarness.
 */
package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.IActivityCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** J1 the Application starts the SDK, J2 the activity's lifecycle reaches it, J6 setTurnstileInfo, J7 setDebug. */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {

    @Test
    public void applicationReadsAppinfoPropertiesAndTheDebugFlag() {
        // OnegwsApplication.onCreate has run before the test, as at process start.
        assertSame(RuntimeEnvironment.getApplication(), Sdk.get().context());
        // Host read from SDK_HOST in appinfo.properties: loopback on port 18321.
        assertEquals("http://127.0.0.1:18321", YxdSdkImpl.getInstance().getHost());
        assertFalse(Sdk.get().config().isDebug());
        assertFalse(SDKGlobal.DEBUG);
        // The same app installed debuggable: its next start turns the SDK's debug mode on, and off again without.
        OnegwsApplication app = (OnegwsApplication) RuntimeEnvironment.getApplication();
        // Only the flag changes. Calling onCreate again stands for the next start of the same
        // install, and clearing the flag afterwards shows debug follows it both ways rather than
        // staying on.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertTrue(SDKGlobal.DEBUG);
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();
        assertFalse(SDKGlobal.DEBUG);
    }

    @Test
    public void activityLifecycleReachesTheSdk() {
        // null: no backend, as nothing here touches the network.
        AppHarness app = new AppHarness(null).boot();
        assertSame(app.activity, Sdk.get().activity());
        List<String> seen = new ArrayList<>();
        YxdSdkImpl.getInstance().attachActivityCallback(new IActivityCallback() {
            @Override public void onPause() { seen.add("pause"); }
            @Override public void onStop() { seen.add("stop"); }
            @Override public void onDestroy() { seen.add("destroy"); }
            @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { seen.add("result " + requestCode); }
        });
        Intent pick = new Intent(Intent.ACTION_PICK);
        // Request code 7 comes back as "result 7" once receiveResult delivers the result to the
        // activity.
        app.activity.startActivityForResult(pick, 7);
        shadowOf(app.activity).receiveResult(pick, Activity.RESULT_OK, null);
        // Set just before destroy so the final assertion shows destroy logs the player out.
        SDKGlobal.loginStatus = true;
        // The recorded order must match this pause, stop, destroy sequence, after the earlier
        // result.
        app.controller.pause().stop().destroy();
        assertEquals("[result 7, pause, stop, destroy]", seen.toString());
        assertFalse(SDKGlobal.loginStatus);
    }

    @Test
    public void turnstileSiteKeyFromTheGameWinsOverTheBackendsInTheChallenge() {
        AppHarness app = new AppHarness(0).boot();
        try {
            // Makes guest login on the backend demand a risk check, which is what brings up the
            // challenge page.
            app.backend.requireRisk("/user/login/visitor");
            // Set before initAndLogin so the key is in place before the challenge is built.
            GWYxdSDK.getInstance().setTurnstileInfo("site_key", "game-site-key");
            app.initAndLogin();
            app.pumpUntil(() -> AppHarness.window() != null, 10000);
            app.tap("Play now as a guest");
            assertTrue(app.pumpUntil(() -> {
                WebView w = AppHarness.viewOf(WebView.class);
                // The WebView may not exist yet, so null counts as not done. The check passes only
                // when the loaded HTML contains the game's key.
                ShadowWebView.LoadDataWithBaseURL d = w == null ? null : shadowOf(w).getLastLoadDataWithBaseURL();
                return d != null && d.data.contains("game-site-key");
            }, 20000));
        } finally {
            app.close();
        }
    }

    @Test
    public void debugSwitchTurnsInfoLogsOnAndOff() {
        GWYxdSDK.getInstance().setDebug(true);
        GWYxdSDK.getInstance().onExit();
        assertTrue(ShadowLog.getLogsForTag("YxdSdkImpl").stream().anyMatch(l -> "onExit".equals(l.msg)));
        // Cleared so the second check does not see the line logged by the first onExit.
        ShadowLog.clear();
        GWYxdSDK.getInstance().setDebug(false);
        GWYxdSDK.getInstance().onExit();
        assertTrue(ShadowLog.getLogsForTag("YxdSdkImpl").isEmpty());
    }
}
