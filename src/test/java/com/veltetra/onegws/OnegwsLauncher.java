package com.veltetra.onegws;

import com.mivivan.sdk.internal.YxdSdkImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;

/**
 * The start: boots OnegwsApplication and OnegwsUnityPlayerActivity under Robolectric with the backend stand-in on
 * the port that SDK_HOST of assets/appinfo.properties names, does the game's part (initialize, then login on 10005)
 * and prints each callback the SDK gives the game and the texts of the SDK window then showing.
 * Run with: mvn -B test -Dtest=OnegwsLauncher   (-Dbackend=off starts it without the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class OnegwsLauncher {

    @Test
    public void start() {
        boolean backendOn = !"off".equals(System.getProperty("backend"));
        int port = URI.create(YxdSdkImpl.getInstance().getHost()).getPort();
        AppHarness app = new AppHarness(backendOn ? port : null);
        try {
            app.boot();
            System.out.println("[start] backend stand-in " + (backendOn ? "on " + app.backend.url() : "not running"));
            app.initAndLogin();
            app.pumpUntil(() -> AppHarness.window() != null || app.has("onLogin"), 15000);
            app.pump(500);
            for (String e : app.events) {
                System.out.println("[game] " + e);
            }
            System.out.println("[window] " + (AppHarness.window() == null ? "none" : AppHarness.screenTexts()));
        } finally {
            app.close();
        }
    }
}
