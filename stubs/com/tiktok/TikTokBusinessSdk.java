// Stand-in for the TikTok Business SDK (com.tiktok:tiktok-business-android-sdk, which no
// registry here serves): only the members TiktokEvent calls. No network: tracked events are
// kept in memory in TRACKED for tests to read.
package com.tiktok;

import android.content.Context;
import android.text.TextUtils;

import com.tiktok.appevents.base.TTBaseEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TikTokBusinessSdk {
    /** Every event passed to trackTTEvent, in order. */
    public static final List<TTBaseEvent> TRACKED = new CopyOnWriteArrayList<>();

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static class TTConfig {
        final String accessToken;
        String appId;
        String ttAppId;

        public TTConfig(Context context, String accessToken) {
            this.accessToken = accessToken;
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig openDebugMode() {
            return this;
        }
    }

    /** success() when the config has an app id, a TikTok app id and a token; else fail. */
    public static void initializeSdk(TTConfig config, TTInitCallback callback) {
        if (config != null && !TextUtils.isEmpty(config.appId) && !TextUtils.isEmpty(config.ttAppId)
                && !TextUtils.isEmpty(config.accessToken)) {
            callback.success();
        } else {
            callback.fail(-1, "app id and access token are required");
        }
    }

    public static void startTrack() {
    }

    public static void trackTTEvent(TTBaseEvent event) {
        TRACKED.add(event);
    }
}
