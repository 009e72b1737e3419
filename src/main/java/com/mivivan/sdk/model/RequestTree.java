/*
 * Builds a request parameter map that starts with shared fields read from Sdk.get() in the
 * constructor, takes extra fields through put, and is signed by signMap. Entries sit in a TreeMap,
 * so they always iterate in ascending key order.
 */
package com.mivivan.sdk.model;

import android.text.TextUtils;

import com.mivivan.sdk.core.Locales;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.utils.SdkUtil;

import java.util.TreeMap;

public class RequestTree {
    public TreeMap<String, String> mTreeMap;
    public RequestTree(){
        mTreeMap = new TreeMap<>();
        Sdk sdk = Sdk.get();
        mTreeMap.put("app_id", sdk.appId());
        mTreeMap.put("time", String.valueOf(System.currentTimeMillis()/1000));
        mTreeMap.put("lang", Locales.payLocale(sdk.context()));
        mTreeMap.put("platform", "android");
        mTreeMap.put("device_id",sdk.deviceId());
        mTreeMap.put("device_model",sdk.deviceModel());
        mTreeMap.put("sdk_version","1.1.3");
    }

    public TreeMap<String, String> signMap(){
        // An earlier sign is removed first so it is not passed into generateMd5 along with the
        // other entries.
        mTreeMap.remove("sign");
        // time is refreshed here, so the signed value reflects the moment of signing rather than
        // when the tree was built.
        mTreeMap.put("time", String.valueOf(System.currentTimeMillis()/1000));
        mTreeMap.put("sign", SdkUtil.generateMd5(mTreeMap, Sdk.get().signingKey()));
        return mTreeMap;
    }

    public void put(String key, String value){
        // Empty keys and null values are dropped silently, so put never stores null; an
        // empty-string value is still stored.
        if(TextUtils.isEmpty(key) || value==null){
            return;
        }
        mTreeMap.put(key, value);
    }

    public String get(String key){
        return TextUtils.isEmpty(key) ? null : mTreeMap.get(key);
    }

    public TreeMap<String, String> getMap(){
        return mTreeMap;
    }
}
