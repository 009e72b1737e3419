/*
 * Robolectric tests that run the attribution classes with no services available and check that
 * each one reports an empty map through the host listener. setUp builds a live activity and plants
 * a recording listener in the YxdSdkImpl singleton. Each test then calls the attribution entry
 * points and reads what the listener stored under "fb", "ir" or "utm".
 */
package com.mivivan.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.ISDKListener;

import java.lang.reflect.Field;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Offline the attribution services have nothing: each class reports an empty map to the host
 * listener on the calling thread and throws nothing (InitMgr calls them unguarded).
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    /**
     * Keyed by source. A source that never reported gives null here, so comparing with an empty
     * map tells an empty report apart from no report at all.
     */
    private final TreeMap<String, TreeMap<String, String>> results = new TreeMap<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ISDKListener listener = new ISDKListener() {
            @Override public void initResult(int code, String message) { }
            @Override public void logoutResult(int code, String message) { }
            @Override public void fbDdlResult(TreeMap<String, String> p) { results.put("fb", p); }
            @Override public void googleIRResult(TreeMap<String, String> p) { results.put("ir", p); }
            @Override public void googleUTMResult(TreeMap<String, String> p) { results.put("utm", p); }
        };
        // Only initialize() sets the listener, and it starts the whole init; the test sets it alone.
        Field f = YxdSdkImpl.class.getDeclaredField("mSdkListener");
        // Lets the write reach the field whatever its access modifier.
        f.setAccessible(true);
        f.set(YxdSdkImpl.getInstance(), listener);
    }

    @Test
    public void facebookNotInitialisedReportsEmptyDeepLink() {
        // Precondition: nothing in the test environment has initialised the Facebook SDK.
        assertFalse(FacebookSdk.isInitialized());
        FBDeepLink.getInstance().deferredDeepLinking(activity);
        assertEquals(new TreeMap<String, String>(), results.get("fb"));
    }

    @Test
    public void referrerServiceUnavailableReportsEmptyReferrerAndUtm() {
        GoogleDdl.getInstance().onCreate(activity);
        GoogleUtm.googleCollectAndUpload(activity);
        // Runs any tasks queued on the main looper, so results posted there are recorded before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new TreeMap<String, String>(), results.get("ir"));
        assertEquals(new TreeMap<String, String>(), results.get("utm"));
    }
}
