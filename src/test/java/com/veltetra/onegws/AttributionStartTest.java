package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.listeners.ISDKListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * J5 from the start: initialize brings the Facebook SDK up (analytics channel) before the deferred deep link is
 * asked, so the Graph request is made (unlike AttributionTest, which calls the classes with Facebook down).
 * Offline the services have nothing: the game gets all three results, empty.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionStartTest {

    @Test
    public void initializeReportsDeepLinkReferrerAndUtmToTheGame() {
        AppHarness app = new AppHarness(0).boot();
        Map<String, TreeMap<String, String>> got = new ConcurrentHashMap<>();
        try {
            GWYxdSDK.getInstance().initialize("10001", "test-app-key", "", false, new ISDKListener() {
                @Override public void initResult(int code, String message) { }
                @Override public void logoutResult(int code, String message) { }
                @Override public void fbDdlResult(TreeMap<String, String> p) { got.put("fb", p); }
                @Override public void googleIRResult(TreeMap<String, String> p) { got.put("ir", p); }
                @Override public void googleUTMResult(TreeMap<String, String> p) { got.put("utm", p); }
            });
            assertTrue(FacebookSdk.isInitialized());
            assertTrue(app.pumpUntil(() -> got.size() == 3, 60000));
            assertEquals("{}", got.get("fb").toString());
            assertEquals("{}", got.get("ir").toString());
            assertEquals("{}", got.get("utm").toString());
        } finally {
            app.close();
        }
    }
}
