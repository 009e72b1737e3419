/*
 * Posts a local notification that reopens the calling activity, handling the Android 13 runtime
 * notification permission first. sendNotification either posts directly, asks for the permission
 * once while parking the message in instance fields, or opens system notification settings at most
 * once a week. The host must forward permission results to onRequestPermissionsResult, which posts
 * the parked message when the permission is granted and clears it either way. startSendN resolves
 * an icon, builds the tap intent, ensures the channel exists and posts. State lives in the
 * singleton's fields and in two Prefs keys.
 */
package com.mivivan.sdk.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.utils.PermissionUtil;
import com.mivivan.sdk.utils.ResUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.util.List;

public class NotificationMgr {
    private static final String CLASS_NAME = NotificationMgr.class.getSimpleName();
    private static final String channel_1 = "channel_1";
    private static final String channel_name_1 = "game activity";
    // Notification kept pending while the permission request is open
    private Activity context;
    /**
     * Together with title and messageBody, set only on the first-ask path and read back in
     * onRequestPermissionsResult.
     */
    private int smallIconResId;
    private String title;
    private String messageBody;


    /**
     * Lazily created under the class lock, so every caller shares the same parked notification
     * fields.
     */
    public static synchronized NotificationMgr getInstance(){
        if (instance == null){
            instance = new NotificationMgr();
        }

        return instance;
    }
    private static NotificationMgr instance;
    private NotificationMgr(){

    }

    public void sendNotification(Activity activity, int smallIconResId, String title, String messageBody){
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so no check is made.
        if(Build.VERSION.SDK_INT < 33){
            YxdLog.LogInfo(CLASS_NAME, "API Level <  33 ，直接发送通知");
            startSendN(activity, smallIconResId, title, messageBody);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            YxdLog.LogInfo(CLASS_NAME, "有通知权限 ");
        } else {
            // 没有权限
            YxdLog.LogInfo(CLASS_NAME, "没通知权限 ");
            // This is false on the first ask, which leads to the system dialog. After one ask has
            // been made (flag kept in Prefs), the settings fallback below is used instead.
            boolean showRationale = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            YxdLog.LogInfo(CLASS_NAME,"shouldShowRationale: " + showRationale);
            final String kNotifAsked = "yxd_notification_requested";
            // Anything but the stored "1", including the "0" default, means the system dialog has
            // not been requested yet.
            boolean asked = "1".equals(Prefs.get(kNotifAsked, "0"));
            // The flag is written before requesting, so this branch runs at most once per
            // installation's Prefs; later calls fall through to the settings nudge.
            if(!showRationale && !asked){
                Prefs.put(kNotifAsked, "1");
                this.context = activity;
                this.smallIconResId = smallIconResId;
                this.title = title;
                this.messageBody = messageBody;
                String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
                // The request code must match the one tested in onRequestPermissionsResult, or the
                // parked message is never sent or cleared.
                PermissionUtil.getInstance().requestRunPermission(activity, permissions, 20011);
                return;
            }


            // notification nudge: throttle the "open system notification settings" fallback to once per
            // week (timestamp kept in Prefs).
            final String kNotifNudgeAt = "yxd_notification_prompt_at";
            long last = 0L;
            try {
                // An unparsable stored value leaves last at 0, which is treated as never prompted.
                last = Long.parseLong(Prefs.get(kNotifNudgeAt, "0"));
            } catch (Exception ignore) {}
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week; for example, a prompt three days ago
            // (259200000 ms) returns here without opening settings or posting.
            if (last > 0 && System.currentTimeMillis() - last < 604800000L) {
                YxdLog.LogInfo(CLASS_NAME, "notification permission prompted less than a week ago");
                return;
            }
            // The timestamp is saved before opening settings, so the week is counted from this
            // prompt whether or not the user grants the permission there; the current message is
            // dropped.
            Prefs.put(kNotifNudgeAt, String.valueOf(System.currentTimeMillis()));
            PermissionUtil.getInstance().goToNotificationSetting(activity);
            return;
        }
        startSendN(activity, smallIconResId, title, messageBody);
    }
    private void startSendN(Activity activity, int smallIconResId, String title, String messageBody){

        try{


            // Any id of 0 or below counts as absent, so a caller passing -1 falls back to
            // drawable, then mipmap, ic_launcher.
            if(smallIconResId <= 0){
                smallIconResId = ResUtil.drawable(activity, "ic_launcher");
            }
            if(smallIconResId <= 0){
                smallIconResId = ResUtil.mipmap(activity, "ic_launcher");
            }
            if(smallIconResId <= 0){
                YxdLog.LogInfo(CLASS_NAME,"smallIcon 图标无效，请检查icon配置");
                return;
            }
            // 1. 创建跳转到游戏的 Intent
            String gameActivityName = activity.getClass().getName();
            // The target is the caller's own activity class, so tapping the notification reopens
            // the activity that posted it.
            ComponentName componentName = new ComponentName(activity.getPackageName(), gameActivityName);

            Intent gameIntent = new Intent();
            gameIntent.setComponent(componentName);
            // CLEAR_TOP brings an existing instance of that activity forward and removes
            // activities above it rather than stacking another.
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 is shared by every notification, and FLAG_ONE_SHOT lets this intent
            // fire only once.
            PendingIntent gamePendingIntent = PendingIntent.getActivity(
                    activity,
                    0,
                    gameIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, channel_1)
                    .setSmallIcon(smallIconResId)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(gamePendingIntent);
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager == null){
                YxdLog.LogInfo(CLASS_NAME,"notificationManager is null");
                return;
            }
            // Channels exist only from API 26; creating one whose id already exists does not reset
            // the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Since android Oreo notification channel is needed.
                NotificationChannel channel = new NotificationChannel(
                        channel_1,
                        channel_name_1,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // A fixed id of 0 means a new notification replaces one from this class that is still
            // showing.
            notificationManager.notify(0, notificationBuilder.build());

        }catch (Exception e){
            // Failures are only printed; the caller receives no error signal.
            e.printStackTrace();
        }
    }


    /**
     * Sends the pending notification once the POST_NOTIFICATIONS request (code 20011) is granted,
     * then clears it.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if (requestCode == 20011){
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Nothing is sent when no message was parked or it has an empty title.
                if(!TextUtils.isEmpty(this.title) && context != null){
                    startSendN(context, this.smallIconResId, this.title, this.messageBody);
                }

            }


            // Cleared whether the permission was granted or denied, so a later grant cannot resend
            // a stale message.
            this.title = null;
            this.messageBody = null;
            this.context = null;

        }


    }
    private void test(Activity activity){
        PackageManager pm = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo resolveInfo : resolveInfoList) {
            // 从 ResolveInfo 中获取 ActivityInfo，再从 ActivityInfo 中获取 ApplicationInfo
            Drawable icon = pm.getApplicationIcon(
                    resolveInfo.activityInfo.applicationInfo
            );

        }

    }
}
