package com.mivivan.sdk.core;

import com.mivivan.sdklib.R;

/**
 * Global brand set from the init response ("brand", default "onegws"). The GW brand shows as
 * "GWsvip" with the yxd_ball_gw logo; every other brand as "ONEGWS".
 */
public final class Brand {

    private static final String DEFAULT_NAME = "ONEGWS";
    private static final String GW_NAME = "GWsvip";

    private static volatile String brand = "onegws";

    private Brand() { }

    public static void apply(String value) { brand = value == null ? "" : value.trim(); }

    /** "gw" or "gwsvip", any case. */
    public static boolean isGW() {
        return "gw".equalsIgnoreCase(brand) || "gwsvip".equalsIgnoreCase(brand);
    }

    public static int ball() { return isGW() ? R.drawable.yxd_ball_gw : R.drawable.yxd_ball; }

    public static String name() { return isGW() ? GW_NAME : DEFAULT_NAME; }

    /** Login strings are written for ONEGWS; the GW brand swaps in its own name. */
    public static String text(String s) {
        if (s == null) return "";
        return isGW() ? s.replace(DEFAULT_NAME, GW_NAME) : s;
    }
}
