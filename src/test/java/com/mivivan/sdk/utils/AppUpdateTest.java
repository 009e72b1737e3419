/*
 * Drives AppUpdate through its update dialog under Robolectric shadows. One case follows a
 * download update from the confirm button to a queued DownloadManager request. It then sends the
 * completion broadcast twice and expects one installer start through a content uri, and checks
 * installApk with a file path the same way. The other checks version comparison and that type 3
 * opens the store page when an app resolves it.
 */
package com.mivivan.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mivivan.sdk.utils.prefs.SpUtil;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void typeTwoDownloadsAndItsCompletionInstallsOnce() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        AppUpdate.checkUpdate(act, "");
        // Type 2 takes the download path; its dialog is fetched from ShadowAlertDialog and
        // confirmed.
        AppUpdate.updateApk("http://127.0.0.1/app.apk", 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the button's listener runs from a posted message

        // The receiver's key holds the enqueued download's id; if nothing was stored, the -1
        // default finds no request and the assertion fails.
        long id = SpUtil.getLong(act, ApkReceiver.KEY_DOWNLOAD_ID, -1);
        DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
        assertNotNull(shadowOf(dm).getRequest(id));

        // The file only has to exist at the receiver's name; its content does not matter here.
        File apk = new File(act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), ApkReceiver.APK_NAME);
        apk.createNewFile();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        AppHarness.withoutExit(() -> {
            new ApkReceiver().onReceive(act, done);
            new ApkReceiver().onReceive(act, done); // the second registration gets the same broadcast
        });
        // The completion finishes the activity as well as starting the installer.
        assertTrue(act.isFinishing());

        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(act.getPackageName() + ".fileprovider", install.getData().getAuthority());
        // Masking checks the read grant is set whatever other flags the intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The repeated broadcast started no second install.
        assertNull(shadowOf(act).getNextStartedActivity());

        // A file path is handed over as a content uri too: a file:// uri may not leave the app on Android 7+.
        try {
            AppHarness.withoutExit(() -> AppUpdate.installApk(apk.getPath()));
        } catch (SecurityException exited) {
            // installApk ends the app once the installer is started
        }
        // The started-activity queue was emptied above, so this is the intent from installApk.
        assertEquals(act.getPackageName() + ".fileprovider", shadowOf(act).getNextStartedActivity().getData().getAuthority());
    }

    /** A patch release on top of the installed 1.0.15 is an update, and type 3 opens the store's page for it. */
    @Test
    public void patchReleaseIsAnUpdateAndTypeThreeOpensTheStore() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(AppUpdate.checkUpdate(act, "1.0.15.1"));
        // A fourth part above zero counts as newer; a fourth part of zero does not.
        assertFalse(AppUpdate.checkUpdate(act, "1.0.15.0"));

        String page = "market://details?id=" + act.getPackageName();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Registering an activity for the view intent lets the store page resolve, so type 3 can
        // start it.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), store);
        AppUpdate.updateApk(page, 3);
        // There is no catch here, so the store path must finish without calling System.exit.
        AppHarness.withoutExit(() -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertEquals(page, shadowOf(act).getNextStartedActivity().getDataString());
    }
}
