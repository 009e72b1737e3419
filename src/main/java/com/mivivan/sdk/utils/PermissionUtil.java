/*
 * Wraps runtime permission checks and requests, plus the notification switch, behind a lazily
 * created singleton. requestRunPermission narrows the asked permissions to those not yet granted
 * and requests only those; results reach the Activity's onRequestPermissionsResult with the given
 * request code, not this class. goToNotificationSetting opens the system notification settings
 * page for this app.
 */
package com.mivivan.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Holder idiom: the JVM creates instance on the first getInstance call, and class
     * initialisation makes that happen once even across threads.
     */
    public static class SingletonHelp {
        private static final PermissionUtil instance = new PermissionUtil();
    }

    public static PermissionUtil getInstance() {
        return PermissionUtil.SingletonHelp.instance;
    }

    /**
     * 判断是否有权限
     *
     * @param context
     * @param permission
     * @return
     */
    public boolean hasPermission(Context context, String permission) {
        int result = ContextCompat.checkSelfPermission(context, permission);
        // Any result other than PERMISSION_GRANTED counts as not held.
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限
     */
    public void requestPermission(Activity activity, int requestCode, String... permission) {
        for (String str : permission) {
            YxdLog.LogInfo("per3:",str);
        }
        // Requests every permission passed, granted or not; requestRunPermission is the variant
        // that skips granted ones.
        ActivityCompat.requestPermissions(activity, permission, requestCode);
    }
    /**
     * 判断 用户是否开启了通知服务
     *
     * @param context
     * @return
     */
    public boolean isNotificationEnabled(Context context) {
        // Reports the app-level notification switch as NotificationManagerCompat sees it.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * 跳转到 通知设置页面
     *
     * @param context
     */
    public void goToNotificationSetting(Context context) {
        Intent intent = new Intent();
        // Both branches use the same action; from Android 8.0 the package goes in
        // android.provider.extra.APP_PACKAGE, while older releases read app_package and app_uid.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        }
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // settings page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 检查Android运行时权限 更友好一点
     *
     * @param context     上下文
     * @param permissions 请求的权限
     * @param code        请求码
     */
    public void requestRunPermission(final Context context, final String[] permissions, int code) {
        /**
         * 判断哪些权限未授予
         */
        List<String> mPermissionList = new ArrayList<String>();
        // Asking for CAMERA and RECORD_AUDIO with CAMERA already granted leaves only RECORD_AUDIO
        // in the list.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }

        /**
         * 判断是否为空
         */
        if (mPermissionList.isEmpty()) {//未授予的权限为空，表示都授予了
            Log.e("Tag","PermissionUtil requestRunPermission listener 表示全都授权了");

        } else {//请求权限方法
            final String[] requestPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
            Log.e("Tag","PermissionUtil requestRunPermission  没有授权了:"+mPermissionList.size());
            for (String str:mPermissionList){
                Log.e("Tag","准备请求授权"+str);
            }
            // The context must be an Activity here, otherwise the cast throws ClassCastException.
            ActivityCompat.requestPermissions((Activity) context, requestPermissions, code);
        }
    }
}
