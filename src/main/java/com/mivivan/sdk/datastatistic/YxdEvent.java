/*
 * Reports role and device data to the SDK's own HTTP endpoints. upLoadEvent reads role fields from
 * a JSON string, picks an endpoint from event_type and hands them to reportRoleData.
 * reportRoleData builds a key-sorted parameter map from SDKGlobal app and user info, adds an MD5
 * sign made with the app key and posts it on the shared thread pool. upLoadDeviceId builds a
 * similar signed map of device identifiers and posts it on a new thread.
 */
package com.mivivan.sdk.datastatistic;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivivan.sdk.config.HttpConfig;
import com.mivivan.sdk.config.SDKGlobal;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.utils.HttpPostUtil;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class YxdEvent implements IDataStatistic {
    /**
     * Lazily created by getInstance under the class lock; the constructor is public, so other
     * instances can also exist.
     */
    private static YxdEvent yarEvent;
    private Context mContext = null;

    public static synchronized YxdEvent getInstance() {
        if (yarEvent == null) {
            yarEvent = new YxdEvent();
        }

        return yarEvent;
    }

    public YxdEvent() {

    }

    @Override
    public void init(Context context) {
        mContext = context;
        YxdLog.LogInfo("YxdEvent,  init:");
    }

    @Override
    public void applicationOnCreate(Application application) {

    }

    @Override
    public void upLoadEvent(Context context, String jsonStr) {
        // An empty string and an empty JSON object both return without reporting; malformed JSON
        // is caught below.
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.length() == 0) {
                Log.e("GWSDK", "YxdEvent uploadEvent failed, param is empty.");
                return;
            }
            // Absent numeric fields default to 0 and absent string fields to null, so a missing
            // event_type matches no case.
            int eventType = jsonObject.optInt("event_type", 0);
            int serverId = jsonObject.optInt("server_id", 0);
            int role_level = jsonObject.optInt("role_level", 0);
            int role_vip = jsonObject.optInt("role_vip", 0);
            String role_id = jsonObject.optString("role_id", null);
            String role_name = jsonObject.optString("role_name", null);
            String create_time = jsonObject.optString("create_time", null);
            String area_code = jsonObject.optString("area_code", null);
            String server_name = jsonObject.optString("server_name", null);

            String url = null;
            // Type 2 goes to role registration and 3 to role login, while 4 and 5 share the role
            // info endpoint. Any other type leaves url null and nothing is sent.
            switch (eventType) {
                case 2: {
                    url = HttpConfig.URLRoleRegister();
                    break;

                }
                case 3: {
                    url = HttpConfig.URLRoleLogin();
                    break;
                }
                case 4:
                case 5: {
                    url = HttpConfig.URLRoleInfo();
                    break;
                }
            }

            if (!TextUtils.isEmpty(url)) {
                reportRoleData(url, serverId, role_level, role_vip, role_id, role_name,
                        create_time, area_code, server_name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void reportRoleData(final String url, int serverId, int role_level, int role_vip, String role_id,
                                String role_name, String create_time, String area_code, String server_name) {
        // Without a yxdtoken in SDKGlobal.userInfo the report is dropped silently, so role data is
        // sent only once a token is present.
        if (TextUtils.isEmpty(SDKGlobal.userInfo.get("yxdtoken"))) {
            return;
        }
        // TreeMap keeps keys in sorted order, which is the order generateMd5 receives them in.
        final TreeMap<String, String> map = new TreeMap<>();
        map.put("app_id", SDKGlobal.appInfo.get("app_id"));
        map.put("yxdtoken", SDKGlobal.userInfo.get("yxdtoken"));

        map.put("server_id", String.valueOf(serverId));
        map.put("server_name", server_name);
        map.put("role_id", role_id);
        map.put("role_name", role_name);
        map.put("role_level", String.valueOf(role_level));
        map.put("role_vip", String.valueOf(role_vip));
        // This time is in milliseconds, unlike the seconds used in upLoadDeviceId.
        map.put("time", String.valueOf(System.currentTimeMillis()));

        // create_time and area_code are left out of the map, and so out of the sign, when they are
        // empty or absent.
        if (!TextUtils.isEmpty(create_time)) {
            map.put("create_time", create_time);
        }
        if (!TextUtils.isEmpty(area_code)) {
            map.put("area_code", area_code);
        }

        // The sign is computed before it is added, so it covers every other parameter but not
        // itself.
        String sign = SdkUtil.generateMd5(map, SDKGlobal.appInfo.get("app_key"));
        map.put("sign", sign);

        // The map is not changed after this point, so the background post sends exactly the signed
        // parameters.
        YxdSdkImpl.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpPostUtil.sendPost(url, map, 1);
            }
        });
    }

    /**
     * 上报设备信息
     */
    public void upLoadDeviceId(Context context) {

        final TreeMap<String, String> map = new TreeMap<>();
        map.put("app_id", SDKGlobal.appInfo.get("app_id"));
        // Unlike reportRoleData, there is no token check here; the token is sent as whatever
        // SDKGlobal.userInfo holds.
        map.put("yxdtoken", SDKGlobal.userInfo.get("yxdtoken"));
        map.put("platform", "android");
        map.put("device", SdkUtil.getDeviceID(context));
        // oaid is always sent as an empty string.
        map.put("oaid", "");
        map.put("uuid", SdkUtil.getUuid(context));
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        String sign = SdkUtil.generateMd5(map, SDKGlobal.appInfo.get("app_key"));
        map.put("sign", sign);

        // Each call starts a new thread rather than using YxdSdkImpl.threadPoolExecutor.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpPostUtil.sendPost(HttpConfig.URLUserDevice(), map, 1);
            }
        }).start();
    }

}
