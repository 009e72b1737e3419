package com.mivivan.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mivivan.sdk.listeners.INativeShareCallBack;
import com.mivivan.sdk.utils.YxdLog;

import java.io.File;

/**
 * Native share through Android's share sheet (ACTION_SEND chooser).
 */
public class ShareMgr {
    private static final String CLASS_NAME = "ShareMgr";
    /** The sheet was shown; Android does not tell whether the user then shared. */
    private static final int SHARE_OPENED = 0;
    /** Nothing to share, no activity, or the sheet could not be started. */
    private static final int SHARE_FAILED = -1;

    private static ShareMgr instance;

    private ShareMgr() { }

    public static synchronized ShareMgr getInstance() {
        if (instance == null) {
            instance = new ShareMgr();
        }
        return instance;
    }

    /**
     * Opens the share sheet with the info's text and link (one text) and image, then reports
     * SHARE_OPENED (0) or SHARE_FAILED (-1) through callBack.onShareComplete.
     */
    public void shareNative(Activity activity, NativeShareInfo info, INativeShareCallBack callBack) {
        int code = SHARE_FAILED;
        try {
            Intent send = info == null || activity == null ? null : sendIntent(activity, info);
            if (send != null) {
                activity.startActivity(Intent.createChooser(send, info.title));
                code = SHARE_OPENED;
            } else {
                YxdLog.LogErr(CLASS_NAME, "shareNative: nothing to share or no activity");
            }
        } catch (Exception e) {
            YxdLog.LogErr(CLASS_NAME, "shareNative failed: " + e);
        }
        if (callBack != null) {
            callBack.onShareComplete(code);
        }
    }

    /** Null when the info holds neither text, link nor image. */
    private Intent sendIntent(Activity activity, NativeShareInfo info) {
        String text = TextUtils.isEmpty(info.text) ? "" : info.text;
        if (!TextUtils.isEmpty(info.link)) {
            text = text.isEmpty() ? info.link : text + " " + info.link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        if (!TextUtils.isEmpty(info.imagePath)) {
            // Throws when the file lies outside the provider's paths; shareNative reports that as failed.
            Uri image = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                    new File(info.imagePath));
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else if (!text.isEmpty()) {
            send.setType("text/plain");
        } else {
            return null;
        }
        if (!text.isEmpty()) {
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        return send;
    }
}
