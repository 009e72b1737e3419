/*
 * Turns on Firebase Cloud Messaging and fetches this device's registration token, but only when at
 * least one FirebaseApp is registered for the given context. init checks isAvailable first, then
 * enables auto-init and asks for the token asynchronously, storing a successful result in
 * SDKGlobal.message_token.
 */
package com.mivivan.sdk.push;

import android.content.Context;

import androidx.annotation.NonNull;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.utils.YxdLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase Cloud Messaging 初始化.
 * <p>
 * Push registration only runs when Firebase is configured ({@link #isAvailable(Context)}); any failure while
 * initialising messaging is caught and logged.
 */
public class FirebaseMessage {

    private static final String CLASS_NAME = FirebaseMessage.class.getSimpleName();

    /** Whether the integrator configured Firebase (a FirebaseApp exists, i.e. google-services.json present). */
    public static boolean isAvailable(Context context) {
        try {
            // A null context counts as unconfigured; otherwise an empty list of registered
            // FirebaseApp instances means Firebase was never initialised.
            return context != null && !FirebaseApp.getApps(context).isEmpty();
        } catch (Throwable t) {
            // Any Throwable, errors included, yields false, so callers skip push instead of
            // crashing.
            return false;
        }
    }

    public static void init(Context context) {
        if (!isAvailable(context)) {
            YxdLog.LogInfo(CLASS_NAME, "Firebase not configured (no google-services.json), push token skipped");
            return;
        }
        YxdLog.LogInfo(CLASS_NAME, "init ");

        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure the token field is left untouched and keeps whatever
                            // value it held before.
                            if (!task.isSuccessful()) {
                                YxdLog.LogInfo(CLASS_NAME, "Fetching FCM registration token failed : " + task.getException());
                                return;
                            }
                            SDKGlobal.message_token = task.getResult();
                            YxdLog.LogInfo(CLASS_NAME, "FirebaseMessage, token: " + SDKGlobal.message_token);
                        }
                    });
        } catch (Throwable e) {
            // Only exceptions thrown synchronously while starting the request land here; token
            // fetch failures arrive through the task above.
            YxdLog.LogErr(CLASS_NAME, "Firebase messaging init failed: " + e);
        }
    }
}
