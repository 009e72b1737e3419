package com.mivivan.sdk.core;

import android.text.TextUtils;

import com.mivivan.sdk.config.HttpConfig;

/**
 * User agreement and privacy policy URLs: terms_url / privacy_url from the init response, else
 * pages under the SDK host.
 */
public final class LegalLinks {

    private LegalLinks() { }

    public static String terms() { return link("terms_url", "/terms"); }

    public static String privacy() { return link("privacy_url", "/privacy"); }

    private static String link(String key, String path) {
        String url = Sdk.get().appInfo().get(key).trim();
        return !TextUtils.isEmpty(url) ? url : HttpConfig.URLBase() + path;
    }
}
