/*
 * Facebook channel: init makes sure the Facebook SDK is initialised and builds an event logger.
 * The other methods return early while initFail is set. Events carry JSON strings that are parsed
 * here. Purchases convert a cent price to dollars, log a USD purchase, and log a one-time
 * first-purchase event per role id, remembered in SharedPreferences.
 */
package com.mivivan.sdk.datastatistic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.math.BigDecimal;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEvent implements IDataStatistic {
    private static final String CLASS_NAME =  "FacebookEvent";
    Context mContext        = null;
    private AppEventsLogger appEventsLogger ;

    /**
     * Starts true, so every reporting method does nothing until init has succeeded.
     */
    private boolean initFail = true;
    @Override
    public void init(Context context) {
        mContext = context;

        String fackBooKAppId = (String) SdkUtil.readMetaDataFromApplication(context, "com.facebook.sdk.ApplicationId");
        YxdLog.LogInfo(CLASS_NAME, "init" + " fackBooKAppId: " + fackBooKAppId);
        //FB 未自动初始化时手动初始化
        if (!FacebookSdk.isInitialized() && !TextUtils.isEmpty(fackBooKAppId)) {
            YxdLog.LogInfo(CLASS_NAME, "fb自动初始化失败，主动再初始化");
            FacebookSdk.setApplicationId(fackBooKAppId);
            // The context is cast to Activity to reach the Application, so this branch needs an
            // Activity context.
            FacebookSdk.sdkInitialize(((Activity)mContext).getApplication());
        }
        // Recomputed after the optional manual start, so this holds whether the SDK started on its
        // own or here.
        initFail = !FacebookSdk.isInitialized();
        YxdLog.LogInfo("fb初始化结果： " + FacebookSdk.isInitialized());
        if (initFail) return;
        appEventsLogger = AppEventsLogger.newLogger(context);
    }

    @Override
    public void upLoadEvent(Context context, String str) {
        if (initFail) return;
        try {
            // A missing event_name or event_value becomes "" through optString. The value goes out
            // under fb_content.
            JSONObject json = new JSONObject(str);
            String eventName = json.optString("event_name");
            String eventValue = json.optString("event_value");
            Bundle params = new Bundle();
            params.putString("fb_content", eventValue);
            appEventsLogger.logEvent(eventName, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //注册账号
    @Override
    public void registerAccount(Context context, String str) {
        if (initFail) return;
        try {
            JSONObject json = new JSONObject(str);
            //平台标识
            String tempPlatform = json.getString("platform");
            Bundle params = new Bundle();
            params.putString("fb_registration_method", tempPlatform); //注册方式
            appEventsLogger.logEvent("fb_mobile_complete_registration", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //玩家登录
    @Override
    public void accountLogin(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "Facebook accountLogin 事件  jsonStr: " + jsonStr);
        if (initFail) return;
        appEventsLogger.logEvent("login");
    }

    //首儲通常只針對第一次購買的玩家，而且只統計1次發送到Facebook
    @Override
    public void purchase(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "Facebook purchase 事件  jsonStr: " + jsonStr);
        if (initFail) return;
        try {

            JSONObject json = new JSONObject(jsonStr);
            String role_id = json.getString("role_id");
            //充值时得金额
            String priceStr = json.getString("price");  //价格 分
            String product_id = json.getString("product_id");

            // price must be an integer count of cents: "499" gives 4.99. A value like "4.99"
            // throws NumberFormatException, which is caught, and nothing is logged.
            double price_float = Integer.parseInt(priceStr) * 0.01;

            YxdLog.LogInfo(CLASS_NAME, "金额 price: " + price_float);

            Bundle fmtParams = new Bundle();
            fmtParams.putString("fb_content_id", product_id);
            fmtParams.putDouble("VALUE", price_float);
            fmtParams.putString("fb_currency", "USD");
            fmtParams.putInt("fb_num_items", 1);

            // The currency is always USD, whatever the payload contains.
            appEventsLogger.logPurchase(BigDecimal.valueOf(price_float), Currency.getInstance("USD"), fmtParams);

            //处理首冲
            firstPurchase(context, role_id, product_id, price_float);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //首冲
    private void firstPurchase(Context context, String role_uid, String product_id, double price){
        // Only the presence of the role_id key is tested, so each role triggers the event at most
        // once per install. The stored price text is never read back.
        SharedPreferences preferences = context.getSharedPreferences("gw_fbFirstPurchase", Context.MODE_PRIVATE);
        boolean hasUser = preferences.contains(role_uid);
        if (!hasUser) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(role_uid, price + "");
            editor.apply();

            Bundle params = new Bundle();
            params.putString("fb_content", "gwFirstPurchase");
            params.putDouble("VALUE", price);
            params.putString("fb_currency", "USD");
            params.putInt("fb_num_items", 1);
            appEventsLogger.logEvent("hd_fbfirst_purchase", params);
        }
    }

    @Override
    public void applicationOnCreate(Application application) {
        // Skips activation when the SDK is not initialised. An activateApp failure is logged and
        // also skips the debug logging setup.
        if(!FacebookSdk.isInitialized()) {
            return;
        }
        try {
            AppEventsLogger.activateApp(application);
        }catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "Facebook activateApp failed: " + t);
            return;
        }
        if (SDKGlobal.DEBUG) {
            FacebookSdk.setIsDebugEnabled(SDKGlobal.DEBUG);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }
    }
}
