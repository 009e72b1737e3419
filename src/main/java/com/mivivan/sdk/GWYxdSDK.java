/*
 * Forwards a game's SDK calls to one shared YxdSdkImpl, logging most of them through YxdLog first.
 * Callers get the facade from getInstance. getInstance also caches the implementation in a static
 * field that nearly every method then uses. Account, payment, sharing, notification, web view,
 * binding and lifecycle calls pass straight through. getNftInfo reads NftLauncher instead, onExit
 * and setAdType fetch the implementation again, and the three reward video methods only log. The
 * lifecycle methods depend on the host application and activity calling them from their own
 * matching callbacks.
 */
package com.mivivan.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.IAdvertisementCallBack;
import com.mivivan.sdk.listeners.IBindCallback;
import com.mivivan.sdk.listeners.ILoginCallback;
import com.mivivan.sdk.listeners.INativeShareCallBack;
import com.mivivan.sdk.listeners.IPayCallback;
import com.mivivan.sdk.listeners.ISDKListener;
import com.mivivan.sdk.nft.NftLauncher;
import com.mivivan.sdk.pay.SDKPayInfo;
import com.mivivan.sdk.share.NativeShareInfo;
import com.mivivan.sdk.utils.YxdLog;

import java.util.List;

import org.json.JSONObject;

public class GWYxdSDK {
    /**
     * Tag used for every log line this facade writes.
     */
    private static final String CLASS_NAME = "GWYxdSDK";

    private static GWYxdSDK instance = null;

    /**
     * Set in getInstance right after the facade is created. Since the constructor is private, any
     * method reached through an instance finds it already filled.
     */
    private static YxdSdkImpl implInstance = null;

    /**
     * Creates the facade on the first call and returns the same object after that. The
     * implementation check runs on every call, so a null implInstance is fetched again even when
     * the facade already exists.
     */
    public static GWYxdSDK getInstance() {
        if (instance == null) {
            instance = new GWYxdSDK();
        }

        if (implInstance == null) {
            implInstance = YxdSdkImpl.getInstance();
        }

        return instance;
    }

    private GWYxdSDK() {
    }

    /**
     * sdk初始化
     */
    public void initialize(String agentId, String channel, String appId, boolean isScreen, ISDKListener initListener) {
        YxdLog.LogInfo(CLASS_NAME, "initialize appId:" + agentId);
        implInstance.initialize(agentId, channel, appId, isScreen, initListener);
    }

    /**
     * 登录
     */
    public void login(ILoginCallback loginCallBack) {
        YxdLog.LogInfo(CLASS_NAME, "login");
        implInstance.login(loginCallBack);
    }

    /**
     * 切换账号
     */
    public void switchAccount() {
        YxdLog.LogInfo(CLASS_NAME, "switchAccount");
        implInstance.switchAccount();
    }

    /**
     * 删除账号
     */
    public void deleteAccount(String json) {
        YxdLog.LogInfo(CLASS_NAME, "deleteAccount");
        implInstance.deleteAccount(json);
    }

    /**
     * 获取NFT信息
     */
    public String getNftInfo() {
        // Reads NFT info from NftLauncher rather than the implementation, and writes no log entry.
        return NftLauncher.get().info();
    }

    /**
     * 打开NFT
     */
    public void openNft(Activity activity) {
        YxdLog.LogInfo(CLASS_NAME, "openNft");
        implInstance.openNft(activity);
    }

    /**
     * 上报数据
     */
    public void uploadEvent(String eventType) {
        // Passes the event type through without logging it, unlike most calls here.
        implInstance.uploadEvent(eventType);
    }

    /**
     * 原生调用分享
     */
    public void shareNative(Activity activity, NativeShareInfo nativeShareInfo, INativeShareCallBack shareCallBack) {
        YxdLog.LogInfo(CLASS_NAME, "shareNative");
        implInstance.shareNative(activity, nativeShareInfo, shareCallBack);
    }

    /**
     * 应用内评价
     */
    public void showPlayStoreScoreUi(Activity activity) {
        YxdLog.LogInfo(CLASS_NAME, "showPlayStoreScoreUi");
        implInstance.showPlayStoreScoreUi(activity);
    }

    /**
     * 加载视频广告（仅记录日志）
     */
    public void loadRewardVideo(Activity activity) {
        // Does nothing beyond logging, and the activity argument is ignored. showRewardVideo and
        // setRewardVideoCallback below behave the same way, so no ad is loaded or shown and the
        // callback is not stored.
        YxdLog.LogInfo(CLASS_NAME, "loadRewardVideo");
    }

    /**
     * 展示视频广告（仅记录日志）
     */
    public void showRewardVideo() {
        YxdLog.LogInfo(CLASS_NAME, "showRewardVideo");
    }

    /**
     * 视频广告回调（仅记录日志）
     */
    public void setRewardVideoCallback(IAdvertisementCallBack advertisementCallBack) {
        YxdLog.LogInfo(CLASS_NAME, "setRewardVideoCallback");
    }

    /**
     * 隐藏浮窗
     */
    public void hideFloat() {
        YxdLog.LogInfo(CLASS_NAME, "hideFloat");
        implInstance.hideFloat();
    }

    /**
     * 退出SDK
     */
    public void onExit() {
        // Calls YxdSdkImpl.getInstance directly instead of using implInstance; setAdType below
        // does the same.
        YxdLog.LogInfo(CLASS_NAME, "onExit");
        YxdSdkImpl.getInstance().onExit();
    }

    /**
     * 设置广告类型
     */
    public void setAdType(String adType) {
        YxdLog.LogInfo(CLASS_NAME, "setAdType："+adType);
        YxdSdkImpl.getInstance().setAdType(adType);
    }

    /**
     * 充值
     */
    public void recharge(Context context, SDKPayInfo sdkPayInfo, IPayCallback iPayCallback) {
        YxdLog.LogInfo(CLASS_NAME, "recharge info:" + sdkPayInfo);
        implInstance.recharge(context, sdkPayInfo, iPayCallback);
    }

    /**
     * 预加载商品
     *
     * @param productIds      商品id集合
     * @param subProductIds   订阅商品id集合
     */
    public void preloadProduct(JSONObject info, List<String> productIds, List<String> subProductIds) {
        // A null productIds list logs as the text "null" through string concatenation.
        // subProductIds is checked first because calling toString on null would throw. Both lists
        // reach preloadProduct unchanged, null included.
        YxdLog.LogInfo(CLASS_NAME, "preloadProduct productIds:" + productIds);
        if (subProductIds != null) {
            YxdLog.LogInfo(CLASS_NAME, "preloadProduct subProductIds:" + subProductIds.toString());
        }
        implInstance.preloadProduct(info,productIds, subProductIds);
    }

    /**
     * 系统订阅
     */
    public void loadSysSubscribe() {
        YxdLog.LogInfo(CLASS_NAME, "loadSysSubscribe");
        implInstance.loadSysSubscribe();
    }

    /**
     * 本地通知
     *
     * @param smallIconResId 推送图标的资源Id
     * @param title          通知标题
     * @param messageBody    通知内容
     */
    public void sendLocalNotification(Activity activity, int smallIconResId, String title, String messageBody) {
        // Logs the full notification title and body along with the icon resource id before
        // forwarding.
        YxdLog.LogInfo(CLASS_NAME, "sendLocalNotification smallIconResId："+smallIconResId+"; title:" + title + "; messageBody:" + messageBody);
        implInstance.sendLocalNotification(activity, smallIconResId, title, messageBody);
    }

    /**
     * 游戏内网页展示
     */
    public void showWebView(Activity activity,String from,String notWebView){
        YxdLog.LogInfo(CLASS_NAME, "showWebView");
        implInstance.showWebView(activity,from,notWebView);
    }

    /**
     * Forwards the debug flag without logging. The only calls in this class that write no log
     * entry are setDebug, showBindView, uploadEvent and getNftInfo.
     */
    public void setDebug(boolean isDebug){
        implInstance.setDebug(isDebug);
    }

    public void showBindView(Activity activity){
        implInstance.showBindView(activity);
    }

    public void getBindList(Context context,IBindCallback iBindCallback) {
        YxdLog.LogInfo(CLASS_NAME, "getBindList");
        implInstance.getBindList(context,iBindCallback);
    }

    /**
     * 绑定账号
     */
    public void bindAccount(Context context,int loginType,IBindCallback iBindCallback) {
        YxdLog.LogInfo(CLASS_NAME, "bindAccount");
        implInstance.bindAccount(context,loginType,iBindCallback);
    }

    /**
     * 设置 Turnstile 参数信息
     */
    public void setTurnstileInfo(String name, String value) {
        YxdLog.LogInfo(CLASS_NAME, "setTurnstileInfo");
        implInstance.setTurnstileInfo(name, value);
    }

    /**
     * 在 application 的 onCreate 中调用
     */
    public void applicationOnCreate(Application application) {
        YxdLog.LogInfo(CLASS_NAME, "applicationOnCreate");
        implInstance.applicationOnCreate(application);
    }

    /**
     * Only this lifecycle callback passes an activity. onStart through onDestroy carry no
     * arguments, so the activity given here is the only one this lifecycle path supplies to the
     * implementation.
     */
    public void onCreate(Activity activity) {
        YxdLog.LogInfo(CLASS_NAME, "onCreate");
        implInstance.onCreate(activity);
    }

    public void onStart() {
        YxdLog.LogInfo(CLASS_NAME, "onStart");
        implInstance.onStart();
    }

    public void onResume() {
        YxdLog.LogInfo(CLASS_NAME, "onResume");
        implInstance.onResume();
    }

    public void onPause() {
        YxdLog.LogInfo(CLASS_NAME, "onPause");
        implInstance.onPause();
    }

    public void onStop() {
        YxdLog.LogInfo(CLASS_NAME, "onStop");
        implInstance.onStop();
    }

    public void onDestroy() {
        YxdLog.LogInfo(CLASS_NAME, "onDestroy");
        implInstance.onDestroy();
    }

    /**
     * The host activity has to forward its own onActivityResult and onRequestPermissionsResult
     * here with the arguments unchanged. Otherwise the implementation never sees those results.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        YxdLog.LogInfo(CLASS_NAME, "onActivityResult");
        implInstance.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        YxdLog.LogInfo(CLASS_NAME, "onRequestPermissionsResult");
        implInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


}
