package com.mivivan.sdk.utils;

import android.util.Log;

import com.mivivan.sdk.config.SDKGlobal;

/**
 * SDK logger. Info lines print only while SDKGlobal.DEBUG is on; errors always print.
 */
public final class YxdLog {
    private static final String TAG = "YxdSDK";

    private YxdLog() { }

    public static void LogInfo(String msg) {
        LogInfo(TAG, msg);
    }

    public static void LogInfo(String tag, String msg) {
        if (SDKGlobal.DEBUG) {
            // Log rejects a null message, so it is printed as "null".
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void LogErr(String msg) {
        LogErr(TAG, msg);
    }

    public static void LogErr(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
