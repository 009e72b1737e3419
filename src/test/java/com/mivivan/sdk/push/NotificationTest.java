/*
 * Drives two notification paths into the shadow NotificationManager. In the first, the SDK is
 * asked for a local notification, requests the post permission through the activity, and posts
 * only after the permission result is fed back. In the second, the permission is granted up front,
 * and a hand-built FCM message goes straight to the SDK's messaging service. Both tests read back
 * what was posted through the shared posted helper. The order of grant, then result callback, is
 * what the first test relies on.
 */
package com.mivivan.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** J54 a local notification (permission asked on API 33+), J55 a push message shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The same array is used to grant the permission and to build the simulated result, so both
     * name one permission.
     */
    private static final String[] POST = {Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Returns every notification the shadow manager has recorded in posting order, so get(0) is
     * the first posted one; the list is empty until something posts.
     */
    private static List<Notification> posted(AppHarness app) {
        return shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void localNotificationAsksPermissionThenPostsOnceGranted() {
        AppHarness app = new AppHarness(null).boot();
        GWYxdSDK.getInstance().sendLocalNotification(app.activity, 0, "Energy full", "Come back and play");
        // Robolectric keeps the last permission request made through the activity; its requestCode
        // is what the activity must pass back below for the SDK to match the answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(20011, asked.requestCode);
        // Nothing may be posted while the permission answer is still pending.
        assertTrue(posted(app).isEmpty());

        // Calling onRequestPermissionsResult alone does not change the application's permission
        // state, so the grant is applied first; a permission check made during the callback then
        // sees it as granted.
        shadowOf(app.activity.getApplication()).grantPermissions(POST);
        // The system answers the activity, which hands the result on to the SDK.
        app.activity.onRequestPermissionsResult(20011, POST, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Energy full", posted(app).get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pushMessageWithNotificationIsShown() {
        AppHarness app = new AppHarness(null).boot();
        // Granted before the message arrives, so posting needs no permission round trip.
        shadowOf(app.activity.getApplication()).grantPermissions(POST);
        // The extras of the com.google.android.c2dm.intent.RECEIVE intent FCM delivers.
        Bundle extras = new Bundle();
        // These keys form the notification part of the RemoteMessage; the title and body below are
        // what the posted notification is expected to carry.
        extras.putString("from", "1234567890");
        extras.putString("google.message_id", "0:1");
        extras.putString("gcm.n.e", "1");
        extras.putString("gcm.notification.title", "New event");
        extras.putString("gcm.notification.body", "Double rewards today");
        // create() runs the service's onCreate before onMessageReceived is called directly,
        // skipping real FCM delivery.
        Robolectric.buildService(FirebaseMessagingServiceImpl.class).create().get()
                .onMessageReceived(new RemoteMessage(extras));
        // The notification is read only after a pump, so the test does not depend on the service
        // posting on the calling thread.
        app.pump(100);
        Notification n = posted(app).get(0);
        assertEquals("New event", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double rewards today", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
