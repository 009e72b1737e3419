package com.mivivan.sdk.push;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.YxdLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    private static final String CLASS_NAME = FirebaseMessagingServiceImpl.class.getSimpleName();
    @Override
    public void onNewToken(@NonNull String token) {
        YxdLog.LogInfo(CLASS_NAME, "Refreshed token: " + token);

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification, so title and body stay null and are logged as
        // "null".
        String title = notification != null ? notification.getTitle() : null;
        String body = notification != null ? notification.getBody() : null;

        YxdLog.LogInfo(CLASS_NAME,
                        "From: " + remoteMessage.getFrom() +"\n" +
                        " messageId: " + remoteMessage.getMessageId() +"\n" +
                        " messageType: " + remoteMessage.getMessageType() +"\n" +
                        " sentTime: " + remoteMessage.getSentTime() +"\n" +
                        " title: " + title + "\n" +
                        " body: " +  body +"\n" +
                        " data: " + remoteMessage.getData());
        // Only notification payloads are shown to the user.
        if (notification == null){
            // Data-only messages end here after logging, and nothing is shown to the user.
            return;
        }

        // sendNotification may ask for a permission or open settings on the activity, so it runs
        // on the main thread.
        YxdSdkImpl.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = YxdSdkImpl.getInstance().getContext();
                // With no current activity the message is dropped. It is neither queued nor
                // retried.
                if(activity == null){
                    return;
                }
                // An icon id of -1 makes NotificationMgr fall back to the app's ic_launcher icon.
                NotificationMgr.getInstance().sendNotification(activity, -1, title, body);
            }
        });

    }

    public void sendRegistrationToServer(String token) {
        // TODO: Implement this method to send token to your app server.
    }

}
