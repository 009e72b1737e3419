/*
 * Firebase Analytics channel. init obtains an analytics instance only when Firebase is available,
 * and every other method returns early while it is null. Event payloads are JSON strings mapped
 * onto standard Firebase events and parameters. Purchases convert cents to USD and add a one-time
 * first-purchase event per role id, remembered in SharedPreferences.
 */
package com.mivivan.sdk.datastatistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mivivan.sdk.push.FirebaseMessage;
import com.mivivan.sdk.utils.YxdLog;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计工具
 */
public class FirebaseEvent implements IDataStatistic {
    private static final String CLASS_NAME = "FirebaseEvent";

    /**
     * Null means analytics is disabled, either because Firebase is not available or because
     * getInstance threw.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void init(Context context) {
        // Checked first so that getInstance is never called when Firebase is not available.
        if (!FirebaseMessage.isAvailable(context)) {
            YxdLog.LogInfo(CLASS_NAME, "Firebase not configured (no google-services.json), analytics disabled");
            return;
        }
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Throwable t) {
            YxdLog.LogErr(CLASS_NAME, "Firebase analytics init failed: " + t);
        }
    }

    @Override
    public void upLoadEvent(Context context, String str) {
        if (mFirebaseAnalytics == null) return;
        try {
            // Same payload shape as the Facebook channel; event_value goes out as the standard
            // CONTENT parameter.
            JSONObject json = new JSONObject(str);
            String eventName = json.optString("event_name");
            String eventValue = json.optString("event_value");
            // 打点就一个参数，不自定义
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT, eventValue);
            mFirebaseAnalytics.logEvent(eventName, params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //注册账号
    @Override
    public void registerAccount(Context context, String str) {
        if (mFirebaseAnalytics == null) return;
        try {
            JSONObject json = new JSONObject(str);
            //平台标识
            String tempPlatform = json.getString("platform");
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT, tempPlatform); //注册方式
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //玩家登录
    @Override
    public void accountLogin(Context context, String jsonStr) {
        if (mFirebaseAnalytics == null) return;
        YxdLog.LogInfo(CLASS_NAME, "firebase accountLogin 事件  jsonStr: " + jsonStr);
        // Login is sent with no parameters, so nothing from jsonStr reaches Firebase.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, null);
    }

    //首儲通常只針對第一次購買的玩家，而且只統計1次發送到Firebase
    @Override
    public void purchase(Context context, String jsonStr) {
        if (mFirebaseAnalytics == null) return;
        YxdLog.LogInfo(CLASS_NAME, "firebase purchase 事件  jsonStr: " + jsonStr);
        try {
            JSONObject json = new JSONObject(jsonStr);
            String role_id = json.getString("role_id");
            //充值时得金额
            String priceStr = json.getString("price");  // 分
            String product_id = json.getString("product_id");

            // price is cents as an integer string: "1999" gives 19.99. A non-integer string
            // throws, and neither event is logged.
            double price_float = Integer.parseInt(priceStr) * 0.01;

            YxdLog.LogInfo(CLASS_NAME,"金额amount_float : " + price_float);

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, product_id);
            params.putDouble(FirebaseAnalytics.Param.PRICE, price_float);
            params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
            params.putInt(FirebaseAnalytics.Param.QUANTITY, 1);

            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);

            //处理首冲
            firstPurchase(context, role_id, product_id, price_float);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //首冲
    private void firstPurchase(Context context, String role_uid, String product_id, double amount_float) {
        // This prefs file is separate from the Facebook channel's, so each channel tracks its
        // first purchases on its own.
        SharedPreferences preferences = context.getSharedPreferences("gw_firebaseFirstPurchase", Context.MODE_PRIVATE);
        boolean hasUser = preferences.contains(role_uid);
        if (!hasUser) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(role_uid, amount_float + "");
            editor.apply();

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT, "gwFirstPurchase");
            params.putString(FirebaseAnalytics.Param.ITEM_ID, product_id);
            params.putDouble(FirebaseAnalytics.Param.PRICE, amount_float);
            params.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
            params.putInt(FirebaseAnalytics.Param.QUANTITY, 1);
            mFirebaseAnalytics.logEvent("hd_ggfirst_purchase", params);
            editor.clear();
        }
    }
}
