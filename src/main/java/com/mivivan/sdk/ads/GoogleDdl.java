package com.mivivan.sdk.ads;

import android.app.Activity;
import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.YxdLog;

import java.util.TreeMap;

/**
 * Google Play install referrer. The result goes to YxdSdkImpl.googleDdlResult: install_referrer,
 * referrer_click_timestamp_seconds, install_begin_timestamp_seconds, google_play_instant, or an
 * empty map when the referrer service has nothing (no Play Store, not supported, error).
 */
public class GoogleDdl {
    private static final String CLASS_NAME = "GoogleDdl";

    private static GoogleDdl instance;

    interface ReferrerCallback {
        void onReferrer(TreeMap<String, String> map);
    }

    private GoogleDdl() { }

    public static synchronized GoogleDdl getInstance() {
        if (instance == null) {
            instance = new GoogleDdl();
        }
        return instance;
    }

    /** Never throws: InitMgr calls it unguarded. */
    public void onCreate(Activity act) {
        readReferrer(act, map -> YxdSdkImpl.getInstance().googleDdlResult(map));
    }

    /** Reads the referrer once and hands the map to cb exactly once; shared with GoogleUtm. */
    static void readReferrer(Context ctx, ReferrerCallback cb) {
        ReferrerListener listener = new ReferrerListener(cb);
        try {
            listener.client = InstallReferrerClient.newBuilder(ctx.getApplicationContext()).build();
            listener.client.startConnection(listener);
        } catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "install referrer: " + t);
            listener.report(new TreeMap<String, String>());
        }
    }

    private static final class ReferrerListener implements InstallReferrerStateListener {
        private final ReferrerCallback cb;
        private InstallReferrerClient client;
        private boolean reported;

        ReferrerListener(ReferrerCallback cb) {
            this.cb = cb;
        }

        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
            TreeMap<String, String> map = new TreeMap<>();
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                try {
                    ReferrerDetails d = client.getInstallReferrer();
                    map.put("install_referrer", String.valueOf(d.getInstallReferrer()));
                    map.put("referrer_click_timestamp_seconds", String.valueOf(d.getReferrerClickTimestampSeconds()));
                    map.put("install_begin_timestamp_seconds", String.valueOf(d.getInstallBeginTimestampSeconds()));
                    map.put("google_play_instant", String.valueOf(d.getGooglePlayInstantParam()));
                } catch (Exception e) {
                    YxdLog.LogErr(CLASS_NAME, "getInstallReferrer: " + e);
                }
                client.endConnection();
            } else {
                YxdLog.LogInfo(CLASS_NAME, "install referrer unavailable, response " + responseCode);
            }
            report(map);
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
            // A later connection is not tried; a disconnect before the setup result reports nothing.
        }

        /** Only the first report counts, so a throwing listener is not answered twice. */
        void report(TreeMap<String, String> map) {
            if (reported) {
                return;
            }
            reported = true;
            try {
                cb.onReferrer(map);
            } catch (Throwable t) {
                YxdLog.LogErr(CLASS_NAME, "referrer result listener: " + t);
            }
        }
    }
}
