/*
 * Routes analytics calls to one IDataStatistic instance per EDataEventClazz, held in a map behind
 * a lazily created singleton. init must run before the other calls: it saves the context, creates
 * each channel by reflection and initialises them. Account, login and custom events go to the
 * channel picked by ad type (Facebook or Firebase), then to Yxd and Tiktok. Purchases follow their
 * own rules, gated by a local file flag and by whether the account was created today. Lifecycle
 * calls go to every registered channel.
 */
package com.mivivan.sdk.datastatistic;

import android.app.Application;
import android.content.Context;

import com.mivivan.sdk.config.SDKConstant;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.utils.FileUtils;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.util.HashMap;
import java.util.Map;

public class DataStatisticMgr {
    private static final String CLASS_NAME =  "DataStatisticMgr";
    private static DataStatisticMgr instance = null;

    private Context mContext         =  null;

    private final Map<EDataEventClazz, IDataStatistic> channels = new HashMap<>();

    /**
     * Evaluated once when the class loads, so creating or deleting the file later has no effect
     * until the process restarts.
     */
    private static boolean PURCHASE_LOCAL = FileUtils.isFileExitInSdCard("purchase_filter");

    /**
     * Only this getter is synchronized; the channel map and mContext are not guarded.
     */
    public static synchronized DataStatisticMgr getInstance() {
        if (instance == null) { instance = new DataStatisticMgr(); }
        return instance;
    }

    DataStatisticMgr() {}

    /**
     * Order matters: channels must be registered before dataStatisticInit loops over them. Calling
     * init again creates fresh instances, replaces the map entries and initialises them again.
     */
    public void init(Context _context) {
        mContext = _context;
        initDataClazz();
        dataStatisticInit(_context,"");
    }

    private void initDataClazz() {
        for (EDataEventClazz clazz : EDataEventClazz.values()) {
            // Each class is built through its no-arg constructor. A failure is printed and that
            // channel is left out, so later lookups return null and are skipped.
            try {
                getInstance().register(clazz, 
                        clazz.getClazz().newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void uploadEvent(String str) {
        // Null or empty payloads are dropped before any channel sees them.
        if ( str == null || str.isEmpty() ) {
            return;
        }
        dataStatisticUploadEvent(mContext,str);
    }

    public void applicationOnCreate(Application app) {
        dataStatisticApplicationOnCreate(app);
    }

    public void onCreate(Context context) {
        dataStatisticOnCreate(context);
    }

    public void onStart(Context context) {
        // The passed context is not forwarded. Every lifecycle fan-out hands channels the mContext
        // saved by init, including onCreate.
        dataStatisticOnstart();
    }

    public void onPause(Context context) {
        dataStatisticOnPause();
    }

    public void onResume(Context context) {
        dataStatisticOnResume();
    }

    public void onStop(Context context) {
        dataStatisticOnStop();
    }

    public void onDestroy(Context context) {
        dataStatisticOnDestroy();
    }

    private void register(EDataEventClazz event, IDataStatistic impl) {
        channels.put(event, impl);
    }

    private void dataStatisticInit(Context context,String str) {
        YxdLog.LogInfo(CLASS_NAME, "dataStatistic Init");
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.init(context);
        }
    }

    public void dataStatisticRegisterAccount(Context context, String str) {
        YxdLog.LogInfo(CLASS_NAME, "dataStatistic RegisterAccount");
        // Up to three channels receive each registration: the ad-type channel, Yxd and Tiktok,
        // each only if it registered successfully.
        IDataStatistic dataStatistic = getDataStatistic();
        if (dataStatistic != null) {
            dataStatistic.registerAccount(context, str);
        }
        IDataStatistic yxdStatistic = channels.get(EDataEventClazz.Yxd);
        if (yxdStatistic != null) {
            yxdStatistic.registerAccount(context, str);
        }
        IDataStatistic tiktokStatistic = channels.get(EDataEventClazz.Tiktok);
        if (tiktokStatistic != null) {
            tiktokStatistic.registerAccount(context, str);
        }
    }

    public void dataStatisticAccountLogin(Context context, String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "dataStatistic AccountLogin");
        IDataStatistic dataStatistic = getDataStatistic();
        if (dataStatistic != null) {
            dataStatistic.accountLogin(context, jsonStr);
        }
        IDataStatistic yxdStatistic = channels.get(EDataEventClazz.Yxd);
        if (yxdStatistic != null) {
            yxdStatistic.accountLogin(context, jsonStr);
        }
        IDataStatistic tiktokStatistic = channels.get(EDataEventClazz.Tiktok);
        if (tiktokStatistic != null) {
            tiktokStatistic.accountLogin(context, jsonStr);
        }
    }

    private IDataStatistic getDataStatistic() {
        IDataStatistic dataStatistic = null;
        // Any ad type other than the two constants yields null, so only Yxd and Tiktok get the
        // event.
        if (SDKConstant.AD_TYPE_FB.equals(YxdSdkImpl.getInstance().getAdType())) {
            dataStatistic = channels.get(EDataEventClazz.Facebook);
        } else if (SDKConstant.AD_TYPE_GOOGLE.equals(YxdSdkImpl.getInstance().getAdType())) {
            dataStatistic = channels.get(EDataEventClazz.Firebase);
        }
        YxdLog.LogInfo(CLASS_NAME, "投放平台：" + dataStatistic);
        return dataStatistic;
    }

    public void dataStatisticPurchase(Context context,String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "dataStatistic Purchase");

        // When the local filter file existed at class load, no channel receives purchases,
        // including Yxd.
        if (PURCHASE_LOCAL) {
            YxdLog.LogInfo(CLASS_NAME, "测试支付事件，不上报");
            return;
        }

        // With ad type FB and an account created yesterday, Facebook and Yxd report and the method
        // then returns. With ad type Google and an account created today, Yxd, Firebase and Tiktok
        // report.
        String adType = YxdSdkImpl.getInstance().getAdType();
        if(SDKConstant.AD_TYPE_FB.equals(adType)) {
            reportPurchase(EDataEventClazz.Facebook, context, jsonStr);
        }
        reportPurchase(EDataEventClazz.Yxd, context, jsonStr);

        // The gate applies only to Firebase and Tiktok, which come after it. A creation time that
        // fails to parse arrives as 0 and is compared like any other timestamp.
        if (!SdkUtil.isSameDay(createdTimeMillis(), System.currentTimeMillis())) {
            YxdLog.LogInfo(CLASS_NAME, "不是当天用户，跳过广告平台支付上报");
            return;
        }

        if(SDKConstant.AD_TYPE_GOOGLE.equals(adType)) {
            IDataStatistic dataStatistic = getDataStatistic();
            if (dataStatistic != null) {
                dataStatistic.purchase(context, jsonStr);
            }
        }
        IDataStatistic tiktokStatistic = channels.get(EDataEventClazz.Tiktok);
        if (tiktokStatistic != null) {
            tiktokStatistic.purchase(context, jsonStr);
        }
    }

    private void reportPurchase(EDataEventClazz clazz, Context context,String jsonStr) {
        IDataStatistic dataStatistic1 = channels.get(clazz);
        if (dataStatistic1 != null) {
            dataStatistic1.purchase(context, jsonStr);
        }
    }

    private void dataStatisticUploadEvent(Context context,String jsonStr) {
        YxdLog.LogInfo(CLASS_NAME, "dataStatistic UploadEvent："+jsonStr);
        IDataStatistic dataStatistic = getDataStatistic();
        if (dataStatistic != null) {
            dataStatistic.upLoadEvent(context, jsonStr);
        }
        IDataStatistic yxdStatistic = channels.get(EDataEventClazz.Yxd);
        if (yxdStatistic != null) {
            yxdStatistic.upLoadEvent(context, jsonStr);
        }
        IDataStatistic tiktokStatistic = channels.get(EDataEventClazz.Tiktok);
        if (tiktokStatistic != null) {
            tiktokStatistic.upLoadEvent(context, jsonStr);
        }
    }

    //启动入口事件(Application)
    private void dataStatisticApplicationOnCreate(Application app) {
        // channels is a HashMap, so the order in which channels receive lifecycle calls is not
        // defined.
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.applicationOnCreate(app);
        }
    }

    private void dataStatisticOnCreate(Context context) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onCreate(mContext);
        }
    }

    private void dataStatisticOnstart() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onStart(mContext);
        }
    }

    private void dataStatisticOnResume() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onResume(mContext);
        }
    }

    private void dataStatisticOnPause() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onPause(mContext);
        }
    }

    private void dataStatisticOnStop() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onStop(mContext);
        }
    }

    private void dataStatisticOnDestroy() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onDestroy(mContext);
        }
    }

    /**
     * 账号创建时间（毫秒）。秒级时间戳会换算为毫秒，解析失败返回 0。
     */
    private static long createdTimeMillis() {
        try {
            long ts = Long.parseLong(SessionManager.get().user().createdTime());
            // Values between 1 and 100000000000 are treated as seconds: 1600000000 becomes
            // 1600000000000. Larger values pass through as milliseconds, and zero or negative
            // values pass through unchanged.
            return (ts > 0 && ts < 100000000000L) ? ts * 1000 : ts;
        } catch (Exception e) { return 0L; }
    }
}
