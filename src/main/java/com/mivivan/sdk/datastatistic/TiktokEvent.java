/*
 * Forwards game analytics calls to the TikTok Business SDK. init reads the app id and token from
 * application metadata and starts the SDK. Each tracking method returns early while initFail is
 * set; otherwise it parses its JSON argument and sends a TikTok event. purchase converts a price
 * in hundredths to a decimal amount, maps the currency and sends a purchase event. It then calls
 * firstPurchase, which keeps SharedPreferences entries keyed by role id and sends an extra event
 * only the first time a role pays.
 */
package com.mivivan.sdk.datastatistic;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.mivivan.sdk.config.SDKConstant;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;
import com.tiktok.appevents.contents.TTContentParams;
import com.tiktok.appevents.contents.TTContentsEventConstants;
import com.tiktok.appevents.contents.TTPurchaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class TiktokEvent implements IDataStatistic {
    private static final String CLASS_NAME = "TiktokEvent";
    public static final String DESCRIPTION = "description";
    /**
     * Set when metadata is missing or the SDK init callback reports failure, and cleared on
     * success. It starts false, so tracking calls made before the callback arrives are still sent.
     */
    private boolean initFail = false;

    @Override
    public void init(Context context) {

        String tikTokAppId = (String) SdkUtil.readMetaDataFromApplication(context, "tiktokAppId");
        String tikTokToken = (String) SdkUtil.readMetaDataFromApplication(context, "tiktokToken");
        YxdLog.LogInfo(CLASS_NAME, "tikTokAppId: " + tikTokAppId + " tikTokToken set: " + !TextUtils.isEmpty(tikTokToken));
        // Both metadata values are required; if either is empty the SDK is never initialized and
        // all later tracking calls are skipped.
        if (TextUtils.isEmpty(tikTokAppId) || TextUtils.isEmpty(tikTokToken)) {
            initFail = true;
            return;
        }
        String packageName = context.getPackageName();
        // The host package name is passed as the app id, while the metadata value becomes the
        // TikTok app id.
        TikTokBusinessSdk.TTConfig ttConfig = new TikTokBusinessSdk.TTConfig(context.getApplicationContext(), tikTokToken)
                .setAppId(packageName).setTTAppId(tikTokAppId);

        if (YxdSdkImpl.getInstance().getSdkConfig().isDebug()) {
            YxdLog.LogInfo(CLASS_NAME, "抖音事件测试包，openDebugMode ");
            ttConfig.openDebugMode();
        }
        TikTokBusinessSdk.initializeSdk(ttConfig, new TikTokBusinessSdk.TTInitCallback() {
            @Override
            public void success() {
                initFail = false;
                YxdLog.LogInfo(CLASS_NAME, "initializeSdk success");
            }

            @Override
            public void fail(int code, String msg) {
                initFail = true;
                YxdLog.LogInfo(CLASS_NAME, "initializeSdk fail");
            }
        });
        // Tracking is started right after initializeSdk is requested, without waiting for the
        // success callback.
        TikTokBusinessSdk.startTrack();

    }

    @Override
    public void upLoadEvent(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "upLoadEvent jsonStr: " + jsonStr);
        if (initFail) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // optString returns an empty string for missing keys, so an event without event_name
            // is still built and sent with an empty name.
            String eventName = jsonObject.optString("event_name");
            String eventValue = jsonObject.optString("event_value");
            YxdLog.LogInfo(CLASS_NAME, "upLoadEvent eventName: " + eventName);
            TTBaseEvent ttBaseEvent = TTBaseEvent.newBuilder(eventName)
                    .addProperty(DESCRIPTION, eventValue)
                    .build();
            TikTokBusinessSdk.trackTTEvent(ttBaseEvent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void registerAccount(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "registerAccount jsonStr: " + jsonStr);
        if (initFail) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getString throws when platform is absent, and the catch below then drops the event.
            String registerType = jsonObject.getString("platform");
            TTBaseEvent ttBaseEvent = TTBaseEvent.newBuilder(EventName.REGISTRATION.toString())
                    .addProperty(DESCRIPTION, registerType)
                    .build();
            TikTokBusinessSdk.trackTTEvent(ttBaseEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void accountLogin(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "accountLogin 事件  jsonStr: " + jsonStr);
        if (initFail) {
            return;
        }
        // The login event carries no properties; jsonStr is only logged.
        TTBaseEvent ttBaseEvent = TTBaseEvent.newBuilder(EventName.LOGIN.toString()).build();
        TikTokBusinessSdk.trackTTEvent(ttBaseEvent);

    }

    @Override
    public void purchase(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "tiktok purchase 事件  jsonStr: " + jsonStr);
        if (initFail) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // role_id, price and product_id are required; if one is missing the call throws and
            // the catch skips both the purchase and first-purchase events.
            String roleId = jsonObject.getString("role_id");
            String price = jsonObject.getString("price");
            String productId = jsonObject.getString("product_id");
            String localCurrency = jsonObject.optString("currency");
            String contentType;
            // Product ids containing SDKConstant.SUB_FLAG are reported as subscriptions, all
            // others as in-app items.
            if (productId.contains(SDKConstant.SUB_FLAG)) {
                contentType = "subs";
            } else {
                contentType = "inapp";
            }
            // price is an integer count of hundredths: "499" gives 4.99. A non-integer string such
            // as "4.99" throws NumberFormatException and the event is dropped.
            double amount = 0.01 * Integer.parseInt(price);
            YxdLog.LogInfo(CLASS_NAME, "金额amount_double : " + amount);
            TTPurchaseEvent purcasheEvent = TTPurchaseEvent.newBuilder()
                    .setDescription(productId)
                    .setCurrency(getTTCurrency(localCurrency))
                    .setValue(amount)
                    .setContents(TTContentParams.newBuilder()
                            .setContentId(productId)
                            .setContentCategory("game")
                            .setPrice((float) amount)
                            .setQuantity(1)
                            .build())
                    .setContentType(contentType)
                    .build();
            TikTokBusinessSdk.trackTTEvent(purcasheEvent);
            // Runs only after the purchase event has been handed to the SDK.
            firstPurchase(context, roleId, productId, amount, localCurrency);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only KRW, IDR, VND and JPY are matched. Any other code, including the empty string from a
     * missing currency, falls back to USD, and the amount itself is not converted.
     */
    private TTContentsEventConstants.Currency getTTCurrency(String localCurrency) {
        TTContentsEventConstants.Currency currency = null;
        switch (localCurrency) {
            case "KRW":
                currency = TTContentsEventConstants.Currency.KRW;
                break;
            case "IDR":
                currency = TTContentsEventConstants.Currency.IDR;
                break;
            case "VND":
                currency = TTContentsEventConstants.Currency.VND;
                break;
            case "JPY":
                currency = TTContentsEventConstants.Currency.JPY;
                break;
            default:
                currency = TTContentsEventConstants.Currency.USD;
                break;
        }
        return currency;
    }


    /**
     * 首次充值数据统计
     */
    private void firstPurchase(Context context, String roleId, String productId, double amount, String currency) {
        // Holds one entry per role id; an empty or absent value means the role has not yet paid on
        // this install.
        SharedPreferences sp = context.getSharedPreferences("gw_ttFirstPurchase", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        String firstRecharge = sp.getString(roleId, "");
        YxdLog.LogInfo(CLASS_NAME, " firstPurchase 事件  firstRecharge: " + firstRecharge);

        if (TextUtils.isEmpty(firstRecharge)) {
            // The marker is written before the event is sent, storing the amount as text (4.99
            // becomes "4.99"), so later purchases by the same role skip this block.
            edit.putString(roleId, amount + "");
            edit.apply();
            // Unlike the purchase event, currency here is the raw input string rather than the
            // mapped enum.
            TTBaseEvent baseEvent = TTBaseEvent.newBuilder("hd_ttfirst_purchase")
                    .addProperty("currency", currency)
                    .addProperty("price", amount)
                    .addProperty("quantity", 1)
                    .addProperty("content_id", productId)
                    .build();
            TikTokBusinessSdk.trackTTEvent(baseEvent);

        }
    }
}
