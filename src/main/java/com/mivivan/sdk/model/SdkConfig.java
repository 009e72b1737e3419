/*
 * Holds string configuration pairs and reads them back as typed values by parsing the stored text.
 * Host lookups prefer SDK_* keys and fall back to YXD_* keys. Two static flags shared by every
 * instance make the deprecation message for each host kind appear at most once. The typed getters
 * throw the parse library's NumberFormatException on non-numeric text rather than returning a
 * default.
 */
package com.mivivan.sdk.model;

import android.text.TextUtils;

import com.mivivan.sdk.utils.YxdLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkConfig {
    /**
     * Static, so the flag is shared across all SdkConfig instances and threads.
     */
    private static final AtomicBoolean LEGACY_HOST_WARNED = new AtomicBoolean(false);
    private static final AtomicBoolean LEGACY_SECOND_HOST_WARNED = new AtomicBoolean(false);
    private Map<String, String> configMaps = new HashMap<>();
    public SdkConfig(){}
    public SdkConfig(Map<String, String> configMaps){
        if(configMaps!=null){
            for(String k : configMaps.keySet()){
                this.put(k, configMaps.get(k));
            }
        }
    }
    public boolean contains(String key){
        return configMaps.containsKey(key);
    }
    public void put(String key, String value){
        configMaps.put(key, value);
    }
    public String getString(String key){
        // An absent key gives "", but a key that is present with a null value returns null.
        String val = "";
        if(configMaps.containsKey(key)){
            val = configMaps.get(key);
        }
        return val;
    }
    public String getString(String key, String defaultValue) {
        // The default is used only when the key is absent; a present key mapped to null still
        // returns null.
        String val = defaultValue;
        if(configMaps.containsKey(key)){
            val = configMaps.get(key);
        }
        return val;
    }
    public int getIntConfig(String key, int defaultValue){
        // The default applies only to an absent key; a present but empty value gives 0 through
        // getInt, and non-numeric text throws.
        int result = defaultValue;
        if(configMaps.containsKey(key)){
            result = getInt(key);
        }
        return result;
    }

    public int getInt(String key){
        String val = getString(key);
        // Empty or missing maps to 0; parseInt does not trim, so " 5" throws
        // NumberFormatException.
        return TextUtils.isEmpty(val) ? 0 : Integer.parseInt(val);
    }
    public Float getFloat(String key){
        String val = getString(key);
        return TextUtils.isEmpty(val) ? 0.0f : Float.parseFloat(val);
    }
    public Double getDouble(String key){
        String val = getString(key);
        return TextUtils.isEmpty(val) ? 0.0d : Double.parseDouble(val);
    }
    public Long getLong(String key){
        String val = getString(key);
        return TextUtils.isEmpty(val) ? 0L : Long.parseLong(val);
    }
    public Boolean getBoolean(String key){
        String val = getString(key);
        // parseBoolean never throws: only "true" in any letter case gives true, and "yes" or "1"
        // give false.
        return TextUtils.isEmpty(val) ? false : Boolean.parseBoolean(val);
    }
    public Short getShort(String key){
        String val = getString(key);
        return TextUtils.isEmpty(val) ? 0 : Short.parseShort(val);
    }
    public Byte getByte(String key){
        String val = getString(key);
        return TextUtils.isEmpty(val) ? 0 : Byte.parseByte(val);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(String key : configMaps.keySet()){
            sb.append(key).append("=").append(configMaps.get(key)).append("\n");
        }
        return sb.toString();
    }

    public String getHost() {
        return getWithLegacyFallback("SDK_HOST", "YXD_HOST", LEGACY_HOST_WARNED);
    }

    public String getSecondHost() {
        return getWithLegacyFallback("SDK_SECOND_HOST", "YXD_SECOND_HOST", LEGACY_SECOND_HOST_WARNED);
    }

    /** Resolve SDK host from new SDK_* keys first, then legacy YXD_* keys. */
    private String getWithLegacyFallback(String sdkKey, String legacyKey, AtomicBoolean legacyWarned) {
        // Values are trimmed, so a blank SDK_HOST counts as unset and the legacy key is tried; for
        // example, with SDK_HOST missing and YXD_HOST " h ", the result is "h".
        String value = trimToEmpty(getString(sdkKey));
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        value = trimToEmpty(getString(legacyKey));
        // compareAndSet lets only the first caller that finds a legacy value log, even when
        // several threads race.
        if (!TextUtils.isEmpty(value) && legacyWarned.compareAndSet(false, true)) {
            YxdLog.LogErr("appinfo.properties: " + legacyKey + " is deprecated, rename it to " + sdkKey);
        }
        // This is "" when neither key has a non-blank value.
        return value;
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public boolean isDebug(){
        // IS_DEBUG must parse to exactly 1; a value such as "true" throws NumberFormatException
        // instead of meaning false.
        return getInt("IS_DEBUG")==1;
    }

    public boolean isEncrypt(){
        // Any non-empty key value turns encryption on; the key's content is not checked.
        return !TextUtils.isEmpty(getEncryptKey());
    }

    public String getEncryptKey(){
        return getString("yxd_encrypt_key");
    }
}
