package com.mivivan.sdk.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.mivivan.sdk.utils.prefs.SpUtil;

import java.io.File;

/**
 * Hands the APK that AppUpdate downloaded to the package installer once DownloadManager reports
 * the download complete. Registered both in the manifest and at run time (InitMgr.isUpdate).
 */
public class ApkReceiver extends BroadcastReceiver {
    private static final String CLASS_NAME = "ApkReceiver";
    /** SDK preference holding the id of the update download (written by AppUpdate.download). */
    static final String KEY_DOWNLOAD_ID = "yxd_apk_download_id";
    /** File name of the update in the app's external files dir "Download/". */
    static final String APK_NAME = "update.apk";

    public ApkReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == -1 || id != SpUtil.getLong(context, KEY_DOWNLOAD_ID, -1)) {
            return; // not our download
        }
        // Cleared first, so the second registration receiving the same broadcast installs nothing.
        SpUtil.remove(context, KEY_DOWNLOAD_ID);
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME);
        if (!apk.exists()) {
            YxdLog.LogErr(CLASS_NAME, "download " + id + " left no apk (failed or cancelled)");
            return;
        }
        try {
            // AppUpdate.installApk starts the installer from the update's activity, then ends the app.
            AppUpdate.installApk(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk));
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "install failed: " + e);
        }
    }
}
