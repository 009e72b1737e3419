package com.mivivan.sdk.ads;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.YxdLog;

import java.util.TreeMap;

/**
 * The utm_* parameters of the Play install referrer, handed to YxdSdkImpl.googleUtmResult
 * (an empty map when there is no referrer). No upload URL exists in HttpConfig, so nothing is
 * uploaded; the host gets the parameters.
 */
public class GoogleUtm {
    private static final String CLASS_NAME = "GoogleUtm";

    private static GoogleUtm instance;

    private GoogleUtm() { }

    public static synchronized GoogleUtm getInstance() {
        if (instance == null) {
            instance = new GoogleUtm();
        }
        return instance;
    }

    /** Never throws: InitMgr calls it unguarded. */
    public static void googleCollectAndUpload(Activity act) {
        GoogleDdl.readReferrer(act, map -> {
            TreeMap<String, String> utm = utm(map.get("install_referrer"));
            YxdLog.LogInfo(CLASS_NAME, "googleUtmResult: " + utm);
            YxdSdkImpl.getInstance().googleUtmResult(utm);
        });
    }

    /** "utm_source=google-play&utm_medium=organic" -> {utm_medium=organic, utm_source=google-play}. */
    private static TreeMap<String, String> utm(String referrer) {
        TreeMap<String, String> map = new TreeMap<>();
        if (TextUtils.isEmpty(referrer)) {
            return map;
        }
        for (String pair : referrer.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.startsWith("utm_")) {
                map.put(key, eq < 0 ? "" : Uri.decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }
}
