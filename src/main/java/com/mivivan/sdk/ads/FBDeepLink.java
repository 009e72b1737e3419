package com.mivivan.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.AttributionIdentifiers;
import com.facebook.internal.Utility;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.YxdLog;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Facebook deferred deep link. The result goes to YxdSdkImpl.fbDdlResult: the link's fields
 * (applink_url, applink_args, ...) plus the query parameters of applink_url, or an empty map
 * when there is none (Facebook not initialised, no link, no network).
 */
public class FBDeepLink {
    private static final String CLASS_NAME = "FBDeepLink";

    private static FBDeepLink instance;

    private FBDeepLink() { }

    public static synchronized FBDeepLink getInstance() {
        if (instance == null) {
            instance = new FBDeepLink();
        }
        return instance;
    }

    /** Never throws: InitMgr calls it unguarded. */
    public void deferredDeepLinking(Activity act) {
        try {
            if (act == null || !FacebookSdk.isInitialized()) {
                YxdLog.LogInfo(CLASS_NAME, "Facebook not initialised, no deferred deep link");
                report(new TreeMap<String, String>());
                return;
            }
            final Context ctx = act.getApplicationContext();
            // The Graph call blocks, so it runs on the Facebook SDK's executor.
            FacebookSdk.getExecutor().execute(() -> report(fetch(ctx)));
        } catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "deferredDeepLinking: " + t);
            report(new TreeMap<String, String>());
        }
    }

    /**
     * The request AppLinkData.fetchDeferredAppLinkData makes; that class is in facebook-applinks,
     * which is not served, so it is made here with facebook-core.
     */
    private TreeMap<String, String> fetch(Context ctx) {
        TreeMap<String, String> result = new TreeMap<>();
        try {
            JSONObject params = new JSONObject();
            params.put("event", "DEFERRED_APP_LINK");
            Utility.setAppEventAttributionParameters(params, AttributionIdentifiers.getAttributionIdentifiers(ctx),
                    AppEventsLogger.getAnonymousAppDeviceGUID(ctx), FacebookSdk.getLimitEventAndDataUsage(ctx), ctx);
            params.put("application_package_name", ctx.getPackageName());
            JSONObject data = GraphRequest.newPostRequest(null, FacebookSdk.getApplicationId() + "/activities",
                    params, null).executeAndWait().getJSONObject();
            if (data == null) {
                return result;
            }
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, data.optString(key));
            }
            String url = data.optString("applink_url");
            if (!TextUtils.isEmpty(url)) {
                Uri link = Uri.parse(url);
                for (String name : link.getQueryParameterNames()) {
                    if (!result.containsKey(name)) {
                        result.put(name, link.getQueryParameter(name));
                    }
                }
            }
        } catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "fetch deferred app link: " + t);
        }
        return result;
    }

    private void report(TreeMap<String, String> map) {
        YxdLog.LogInfo(CLASS_NAME, "fbDdlResult: " + map);
        try {
            YxdSdkImpl.getInstance().fbDdlResult(map);
        } catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "fbDdlResult listener: " + t);
        }
    }
}
