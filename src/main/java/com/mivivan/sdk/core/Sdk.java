package com.mivivan.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.model.SdkConfig;
import com.mivivan.sdk.utils.YxdLog;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide runtime holder: contexts, app id and signing key, the live AppInfo, and the
 * main-thread / IO executors.
 */
public final class Sdk {

    private static final String CLASS_NAME = "Sdk";
    private static final String DEVICE_ID_KEY = "yxd_local_device_id";

    // Created with the class, so get() is thread-safe without locking.
    private static final Sdk INSTANCE = new Sdk();

    private final AppInfo appInfo = new AppInfo();
    private final AtomicInteger ioCount = new AtomicInteger(1);
    // Daemon threads, so pending IO never keeps the process alive.
    private final ExecutorService io = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "yxd-io-" + ioCount.getAndIncrement());
        t.setDaemon(true);
        return t;
    });

    private volatile Context appContext;
    private volatile Activity activity;
    private volatile SdkConfig config;
    private volatile String appId = "";
    private volatile String signingKey = "";
    private String localDeviceId;

    private Sdk() { }

    public static Sdk get() { return INSTANCE; }

    public void attachApplication(Application app, SdkConfig config) {
        this.appContext = app;
        this.config = config;
        YxdLog.LogInfo(CLASS_NAME, "attachApplication");
    }

    public void attachActivity(Activity activity) { this.activity = activity; }

    /** Sets app id and signing key; both are mirrored into the legacy SDKGlobal.appInfo map. */
    public void setApp(String appId, String key) {
        this.appId = appId == null ? "" : appId;
        this.signingKey = key == null ? "" : key;
        appInfo.put("app_id", this.appId);
        SDKGlobal.appInfo.put("app_id", this.appId);
        SDKGlobal.appInfo.put("app_key", this.signingKey);
    }

    /** Application context, or the activity while no application is attached. */
    public Context context() {
        Context c = appContext;
        return c != null ? c : activity;
    }

    public Activity activity() { return activity; }

    public SdkConfig config() { return config; }

    public AppInfo appInfo() { return appInfo; }

    public String appId() { return appId; }

    public String signingKey() { return signingKey; }

    /** The init-issued device_id, else a local UUID kept in Prefs. */
    public String deviceId() {
        String id = appInfo.get("device_id");
        if (!TextUtils.isEmpty(id)) return id;
        synchronized (this) {
            if (TextUtils.isEmpty(localDeviceId)) localDeviceId = Prefs.get(DEVICE_ID_KEY);
            if (TextUtils.isEmpty(localDeviceId)) {
                localDeviceId = UUID.randomUUID().toString();
                Prefs.put(DEVICE_ID_KEY, localDeviceId);
            }
            return localDeviceId;
        }
    }

    public String deviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }

    /** Runs r at once when already on the main thread, otherwise posts it there. */
    public void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public void postMain(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }

    public ExecutorService io() { return io; }

    public void runOnIo(Runnable r) { io.execute(r); }
}
