/*
 * Sets the backend's init answer to demand an update, then follows the flow through the failed
 * initResult, the update dialog and the download queued in DownloadManager. After the completion
 * broadcast it checks the install intent for the APK, shared through this app's FileProvider.
 */
package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.mivivan.sdk.GWYxdSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * J4: /game/init asks for an update of the download type: init fails with "app update required", the dialog
 * shows, its button downloads through DownloadManager and the completion broadcast hands the APK to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void requiredUpdateDownloadsAndInstallsTheApk() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            String apkUrl = app.backend.url() + "/game.apk";
            // These init fields ask for version 99.0.0 with url_type 2, the download type, from an
            // APK address on the same backend.
            app.backend.setInit("update_version", "99.0.0");
            app.backend.setInit("url_type", "2");
            app.backend.setInit("update_url", apkUrl);
            GWYxdSDK.getInstance().initialize("10001", "test-app-key", "", true, app.listener);   // 4th: check for updates
            assertTrue(app.pumpUntil(() -> app.has("initResult"), 20000));
            assertEquals("initResult 10004 初始化失败(app update required)", app.events.get(0));

            // The update prompt is the latest alert dialog shown. Its positive button starts the
            // download.
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(update.isShowing());
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.pump(100);
            DownloadManager dm = (DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // An unfiltered query whose first row must be the APK download. Its id is what the
            // completion broadcast has to carry.
            Cursor queued = dm.query(new DownloadManager.Query());
            assertTrue(queued.moveToFirst());
            assertEquals(apkUrl, queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
            long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));

            // DownloadManager has written the file and says so.
            new File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk").createNewFile();
            AppHarness.withoutExit(() -> {
                // Carries the id of the queued download so the completion refers to the update.
                app.activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
                app.pump(100);
            });
            // Handing off to the installer also finishes the activity.
            assertTrue(app.activity.isFinishing());
            Intent install = shadowOf(app.activity.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is shared as a content URI whose authority is this app's package name plus
            // ".fileprovider".
            assertEquals(app.activity.getPackageName() + ".fileprovider", install.getData().getAuthority());
            // A second call returns null, so exactly one activity was started.
            assertNull(shadowOf(app.activity.getApplication()).getNextStartedActivity());
        } finally {
            app.close();
        }
    }
}
