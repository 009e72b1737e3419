/*
 * Boots the app with a test backend, registers a Play Store install-referrer service in
 * Robolectric's package manager, then calls initialize and waits for three attribution callbacks:
 * Facebook's deferred deep link, the raw install referrer and the UTM fields parsed from it.
 * ReferrerService is the binder that answers the referrer query with a fixed bundle, so the
 * expected strings follow from its values and the referrer passed in. Results are collected by key
 * and compared through TreeMap's sorted toString.
 */
package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.facebook.FacebookSdk;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.listeners.ISDKListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * J5 from the start: initialize brings the Facebook SDK up (analytics channel) before the deferred deep link is
 * asked, so the Graph request is made (unlike AttributionTest, which calls the classes with Facebook down), and
 * reads the install referrer from the device's Play Store. Offline, Facebook's deep link is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionStartTest {

    @Test
    public void initializeReportsDeepLinkReferrerAndUtmToTheGame() {
        AppHarness app = new AppHarness(0).boot();
        // Registered before initialize so the referrer service already resolves when the SDK binds
        // to it. The referrer holds a gclid, three UTM keys and an encoded space.
        offerPlayStoreReferrer("gclid=g1&utm_source=x&utm_medium=y&utm_campaign=z%20w");
        // A concurrent map because the callbacks need not arrive on the test thread. A repeated
        // callback overwrites its key "fb", "ir" or "utm", so the size counts kinds of callback,
        // not calls.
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
            // TreeMap prints keys in sorted order. Every value comes from ReferrerService.c, and
            // the referrer is passed through still URL-encoded.
            assertEquals("{google_play_instant=false, install_begin_timestamp_seconds=1700000100, "
                    + "install_referrer=gclid=g1&utm_source=x&utm_medium=y&utm_campaign=z%20w, "
                    + "referrer_click_timestamp_seconds=1700000000}", got.get("ir").toString());
            // Only the utm_ keys survive: gclid is dropped and z%20w is decoded to "z w".
            assertEquals("{utm_campaign=z w, utm_medium=y, utm_source=x}", got.get("utm").toString());
        } finally {
            app.close();
        }
    }

    /** A Play Store whose install-referrer service answers with the given referrer, as on a device. */
    private static void offerPlayStoreReferrer(String referrer) {
        Application application = RuntimeEnvironment.getApplication();
        // The component the bind intent must resolve to. The package is installed and the service
        // given an intent filter for the bind action so that intent resolution finds it.
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        packages.installPackage(store);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // A bindService to that component is handed this binder directly.
        shadowOf(application).setComponentNameAndServiceForBindService(service, new ReferrerService(referrer));
    }

    private static final class ReferrerService extends Binder implements IGetInstallReferrerService {
        private final String referrer;

        ReferrerService(String referrer) {
            this.referrer = referrer;
            // attachInterface makes queryLocalInterface return this object, so the client's
            // asInterface uses it in process instead of a proxy.
            attachInterface(this, IGetInstallReferrerService.class.getName());
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle b = new Bundle();
            b.putString("install_referrer", referrer);
            b.putLong("referrer_click_timestamp_seconds", 1700000000L);
            b.putLong("install_begin_timestamp_seconds", 1700000100L);
            b.putBoolean("google_play_instant", false);
            return b;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
