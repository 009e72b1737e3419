package com.mivivan.sdk.ui;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.pay.PayProviders;
import com.mivivan.sdklib.R;

/**
 * Login-method and pay-provider names mapped to the bundled drawables and display names.
 */
public final class Icons {
    private Icons() { }

    /** Login method icon. "account", "" and unknown methods show the brand ball. */
    public static int provider(String provider) {
        switch (provider == null ? "" : provider) {
            case "google": return R.drawable.yxd_login_google;
            case "facebook": return R.drawable.yxd_login_facebook;
            case "email": return R.drawable.yxd_login_email;
            case "guest": return R.drawable.yxd_login_guest;
            case "mobile": return R.drawable.yxd_login_phone;
            case "apple": return R.drawable.yxd_login_apple;
            case "discord": return R.drawable.yxd_login_discord;
            case "wechat": return R.drawable.yxd_login_wechat;
            default: return Brand.ball();
        }
    }

    /**
     * Login method name for display. Brand names stay untranslated, an unknown name is shown as
     * is, and null gives "".
     */
    public static String providerLabel(String provider) {
        String p = provider == null ? "" : provider;
        switch (p) {
            case "email":
            case "mobile":
            case "account":
            case "guest": return I18n.t(p);
            case "google": return "Google";
            case "facebook": return "Facebook";
            case "apple": return "Apple";
            case "discord": return "Discord";
            case "wechat": return "WeChat";
            default: return p;
        }
    }

    /** Pay provider logo, or 0 when none is bundled. */
    public static int payLogo(String providerId) {
        switch (providerId == null ? "" : providerId) {
            case PayProviders.STRIPE: return R.drawable.yxd_pay_stripe;
            case PayProviders.PAYPAL: return R.drawable.yxd_pay_paypal;
            case PayProviders.XSOLLA: return R.drawable.yxd_pay_xsolla;
            case PayProviders.PAYERMAX: return R.drawable.yxd_pay_payermax;
            case PayProviders.GOOGLE: return R.drawable.yxd_pay_googlepay;
            case PayProviders.ALIPAY: return R.drawable.yxd_pay_alipay;
            case PayProviders.WXPAY: return R.drawable.yxd_pay_wxpay;
            case PayProviders.CODAPAY: return R.drawable.yxd_pay_codapay;
            case PayProviders.PAYSSION: return R.drawable.yxd_pay_payssion;
            case PayProviders.YXDCOIN: return R.drawable.yxd_pay_gstore_en;
            default: return 0;
        }
    }
}
