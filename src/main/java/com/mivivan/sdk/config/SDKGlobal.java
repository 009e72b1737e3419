package com.mivivan.sdk.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Legacy process-wide state. The maps are read from worker threads (YxdEvent), so they are
 * synchronized; they accept null values, which a mirrored app key may be.
 */
public final class SDKGlobal {
    private SDKGlobal() { }

    public static boolean DEBUG = false;
    public static boolean initState = false;
    public static boolean loginStatus = false;
    public static boolean APK_UPDATE = false;
    public static boolean showFloatBar = false;

    public static String message_token = "";
    public static String LOGIN_GOOGLE_VALUE = "";
    public static String LOGIN_FACEBOOK_VALUE = "";

    /** app_id / app_key of the running app. */
    public static final Map<String, String> appInfo = Collections.synchronizedMap(new HashMap<String, String>());
    /** Mirror of the logged-in user's fields (SessionManager.mirrorLegacy). */
    public static final Map<String, String> userInfo = Collections.synchronizedMap(new HashMap<String, String>());
}
