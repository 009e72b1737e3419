package com.mivivan.sdk.core;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import java.util.Locale;

/**
 * Locale forms the SDK sends: the short pay language code and the login locale tag.
 */
public final class Locales {

    private Locales() { }

    private static Locale locale(Context c) {
        if (c == null) return Locale.getDefault();
        Configuration conf = c.getResources().getConfiguration();
        return conf.getLocales().isEmpty() ? Locale.getDefault() : conf.getLocales().get(0);
    }

    /** "cn", "tw" (Traditional Chinese: Hant / TW / HK / MO), "idn" or "en". */
    public static String payLocale(Context c) {
        Locale l = locale(c);
        String lang = l.getLanguage();
        if ("zh".equals(lang)) {
            String region = l.getCountry();
            boolean traditional = "Hant".equals(l.getScript()) || "TW".equals(region)
                    || "HK".equals(region) || "MO".equals(region);
            return traditional ? "tw" : "cn";
        }
        // Java reports Indonesian as "in" on older runtimes.
        if ("id".equals(lang) || "in".equals(lang)) return "idn";
        return "en";
    }

    /** Locale tag with underscores, e.g. "zh_CN", "zh_Hant_HK", "ja". */
    public static String loginLocale(Context c) {
        return locale(c).toLanguageTag().replace('-', '_');
    }

    public static boolean isRtl(Context c) {
        if (c == null) return false;
        return c.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
