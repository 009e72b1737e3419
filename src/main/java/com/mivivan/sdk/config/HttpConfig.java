package com.mivivan.sdk.config;

import com.mivivan.sdk.internal.YxdSdkImpl;

/**
 * Absolute URLs on the SDK host. The host is read on every call, so a switch to the second host
 * applies at once.
 */
public final class HttpConfig {
    private HttpConfig() { }

    private static String host() {
        String host = YxdSdkImpl.getInstance().getHost();
        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    public static String URLBase() {
        return host();
    }

    /** Origin given to the Turnstile page. */
    public static String URLTurnstile() {
        return host();
    }

    public static String URLRoleRegister() {
        return host() + "/event/role/register";
    }

    public static String URLRoleLogin() {
        return host() + "/event/role/login";
    }

    public static String URLRoleInfo() {
        return host() + "/event/role/info";
    }

    public static String URLUserDevice() {
        return host() + "/event/user/device";
    }
}
