/*
 * Checks whether a server-supplied version string is newer than the installed one and, if so,
 * walks the user through updating. checkUpdate stores the passed context in the static mContext,
 * which updateApk, download and both installApk overloads read later, so checkUpdate must run
 * first with an Activity context. updateApk shows a dialog the user cannot dismiss, and its button
 * routes by updateType to a browser jump, a DownloadManager download or a store jump. The paths
 * that hand off to another app then finish the Activity and call System.exit(0), ending the
 * process.
 */
package com.mivivan.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mivivan.sdk.utils.prefs.SpUtil;
import com.mivivan.sdklib.R;

import java.io.File;

public class AppUpdate {
    /**
     * Set only by checkUpdate and read by updateApk, download and installApk; the casts to
     * Activity in those methods require it to hold an Activity.
     */
    private static Context mContext;
    //检测更新apk
    public static boolean checkUpdate(Context context, String newVersion) {
        mContext = context;
        // A null or empty version gives nothing to compare, so it reports no update before any
        // parsing.
        if (TextUtils.isEmpty(newVersion)) {
            YxdLog.LogInfo("Apk Update", "isUpdate: 缺少新版本信息");
            return false;
        }
        // When the installed version has more segments, the extra ones are never read, so a new
        // "1.2" against an installed "1.2.0" or "1.2.5" gives false.
        String oldVersion = SdkUtil.getAppLocalVersion(context);
        // Splits on a literal dot and compares numerically, one segment at a time. "1.10" against
        // "1.9" is true because 10 > 9. Extra non-zero segments in the new version count as newer,
        // so "1.2.1" against "1.2" is true. A non-numeric segment throws NumberFormatException.
        String[] newArr = newVersion.split("\\.");
        String[] oldArr = oldVersion.split("\\.");
        for (int i = 0, len = Math.min(newArr.length, oldArr.length); i < len; i++) {
            int newValue = Integer.parseInt(newArr[i]);
            int oldValue = Integer.parseInt(oldArr[i]);
            if (newValue > oldValue) {
                return true;
            }
            if (newValue < oldValue) {
                return false;
            }
        }
        // Every shared segment is equal; only a non-zero extra segment in the new version counts.
        for (int i = oldArr.length; i < newArr.length; i++) {
            if (Integer.parseInt(newArr[i]) > 0) {
                return true;
            }
        }
        return false;
    }
    //跳转下载页面或应用市场页面 1是网页跳转、2是sdk自行下载apk、3是应用市场
    public static void updateApk(String downloadUrl,int updateType){
        // updateApk depends on checkUpdate having stored a context; without one there is no
        // Activity to show the dialog on, so it only logs.
        if(mContext == null){
            YxdLog.LogInfo("AppUpdate, updateApkOrAab was failed. mContext is null.");
            return;
        }
        // An empty URL would leave every update type with nothing to open, so no dialog is shown.
        if (TextUtils.isEmpty(downloadUrl)) {
            YxdLog.LogInfo("downloadUrl不正确");
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getIdentifier resolves the name at run time and returns 0 when the string is
                // missing, and getString(0) then throws Resources.NotFoundException.
                int updateId = mContext.getResources().getIdentifier("yxd_update_title", "string",
                        mContext.getPackageName());
                int btnUpdateId = mContext.getResources().getIdentifier("yxd_update_title", "string",
                        mContext.getPackageName());
                int cancelId = mContext.getResources().getIdentifier("yxd_confirm", "string",
                        mContext.getPackageName());
                AlertDialog.Builder builder = new AlertDialog.Builder((Activity) mContext);
                builder.setMessage(mContext.getResources().getString(updateId));
                builder.setTitle(mContext.getResources().getString(btnUpdateId));
                builder.setPositiveButton(mContext.getResources().getString(cancelId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An updateType outside 1 to 3 only dismisses the dialog. Types 1 and 3
                        // end the process through System.exit, so dismiss is reached for them only
                        // when that path fails or its exit is delayed.
                        switch (updateType){
                            case 1:
                                jump2Html(mContext, downloadUrl);
                                break;
                            case 2:
                                download(downloadUrl);
                                break;
                            case 3:
                                jump2Store(mContext, downloadUrl);
                                break;
                            default:
                                break;
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                // Neither a touch outside nor the back key closes the dialog, so the button is the
                // only way out.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }
    /**
     * Type 2: DownloadManager fetches the APK into the external files dir "Download/"; ApkReceiver
     * installs it when the download with the stored id completes.
     */
    private static void download(String downloadUrl) {
        try {
            // DownloadManager never overwrites, it would pick another name next to an old file.
            File apk = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ApkReceiver.APK_NAME);
            if (apk.exists()) {
                apk.delete();
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, ApkReceiver.APK_NAME);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // The enqueue id is persisted so ApkReceiver can match the completion broadcast to
            // this download; a newer download overwrites the stored id.
            SpUtil.setLong(mContext, ApkReceiver.KEY_DOWNLOAD_ID, dm.enqueue(request));
        } catch (Exception e) {
            // A bad URL or no external storage: same toast as a failed store jump.
            YxdLog.LogErr("AppUpdate", "download failed: " + e);
            Toast.makeText(mContext, mContext.getResources().getString(R.string.yxd_automatic_update_failed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens downloadUrl with any activity that can view it. If an activity
     * matches, the app finishes and the process exits.
     */
    public static void jump2Store(Context context,final String downloadUrl) {
        // 市场跳转
        try {
            Uri uri = Uri.parse(downloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A URL that no installed app can open takes the else branch instead of reaching
            // startActivity.
            if (SdkUtil.isIntentAvailable(context, intent)) { // 是否可以匹配到相应的intent
                context.startActivity(intent);
                ((Activity) context).finish();
                System.exit(0);
            } else { // 匹配不到时提示用户，2秒后退出
                Toast toast = Toast.makeText(context,
                        context.getResources().getString(R.string.yxd_update_app_store), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The exit runs on a separate thread so the toast stays visible for two seconds
                // without blocking the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            ((Activity) context).finish();
                            System.exit(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e1) {
            // Catches URL parsing, launch and Activity cast failures; the app keeps running in
            // that case.
            Toast.makeText(context, context.getResources().getString(R.string.yxd_automatic_update_failed), Toast.LENGTH_LONG).show();
        }
    }
    private static void jump2Html(Context context, final String downloadUrl) {
        // A null context or URL returns without leaving the app.
        if (context == null || downloadUrl == null) {
            return;
        }
        Uri uri = Uri.parse(downloadUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).finish();
        System.exit(0);
    }
    /**
     * Hands an APK uri to the package installer, then finishes the Activity and exits the process.
     */
    public static void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null uri returns before mContext is touched, so nothing is launched and the app stays
        // alive.
        if (uri == null) {
            return;
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open a content uri that belongs to this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
        System.exit(0);
    }
    /**
     * Same flow as installApk(Uri), but builds the uri from a file path.
     */
    public static void installApk(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (path == null) {
            return;
        }
        // A file:// uri may not leave the app on Android 7+; the app's FileProvider serves the file instead.
        intent.setDataAndType(FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mContext.startActivity(intent);
        ((Activity) mContext).finish();
        System.exit(0);
    }
}
