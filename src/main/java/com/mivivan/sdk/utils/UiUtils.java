package com.mivivan.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Store pages opened from the host's activity (main thread).
 */
public final class UiUtils {
    private static final String CLASS_NAME = "UiUtils";

    private UiUtils() { }

    /** Rating: the app's page in the store app, or the web store page when no store app is there. */
    public static void showPlayStoreScoreUi(Activity a) {
        if (a == null) {
            YxdLog.LogErr(CLASS_NAME, "showPlayStoreScoreUi: activity is null");
            return;
        }
        String pkg = a.getPackageName();
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            open(a, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }

    /** The Play subscription centre for this app. */
    public static void loadSysSubscribe(Activity a) {
        if (a == null) {
            YxdLog.LogErr(CLASS_NAME, "loadSysSubscribe: activity is null");
            return;
        }
        open(a, "https://play.google.com/store/account/subscriptions?package=" + a.getPackageName());
    }

    private static void open(Activity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            YxdLog.LogErr(CLASS_NAME, "no activity for " + url);
        }
    }
}
