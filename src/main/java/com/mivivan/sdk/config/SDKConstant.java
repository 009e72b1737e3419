package com.mivivan.sdk.config;

/**
 * Fixed SDK values. None of them can be told from the code, so each takes its plainest form.
 */
public final class SDKConstant {
    private SDKConstant() { }

    /**
     * Decrypts an optional yxd_encrypt_key in appinfo.properties. The shipped file sets none, so
     * traffic stays plain; this placeholder only has to be a valid 16-byte AES key.
     */
    public static final String AES_KEY = "0123456789abcdef";

    /** Order currency that is paid with G coins. */
    public static final String CURRENCY_GWC = "GWC";

    /** Ad channels the host passes to setAdType. */
    public static final String AD_TYPE_FB = "facebook";
    public static final String AD_TYPE_GOOGLE = "google";

    /** A product id containing this is a subscription. */
    public static final String SUB_FLAG = "sub";
}
