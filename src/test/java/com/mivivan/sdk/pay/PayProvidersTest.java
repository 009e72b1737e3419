/*
 * Unit checks of PayProviders' lookups, with no app booted.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** zfmode resolution, the Google-only shortcut and provider locales used by RechargeMgr and the checkout sheet. */
@RunWith(RobolectricTestRunner.class)
public class PayProvidersTest {

    @Test
    public void modeResolvesAliasesNumbersAndCanonicalIds() {
        // Modes are trimmed and matched ignoring case, and numeric codes map to ids ("2" gives
        // yxdcoin). Unknown or null input gives an empty string, not null.
        assertEquals("paypal", PayProviders.providerForMode(" PayPal "));
        assertEquals("yxdcoin", PayProviders.providerForMode("2"));
        assertEquals("", PayProviders.providerForMode("zz"));
        assertEquals("", PayProviders.providerForMode(null));
    }

    @Test
    public void csvResolvesInOrderDroppingZeroUnknownAndDuplicates() {
        // Traces "4, ALIPAY,0,paypal,zz,,38": 4 and ALIPAY both give alipay, which is kept once.
        // 0, zz and the empty entry are dropped, 38 gives stripe, and first-seen order is kept.
        assertEquals(Arrays.asList("alipay", "paypal", "stripe"),
                PayProviders.resolve("4, ALIPAY,0,paypal,zz,,38"));
        assertEquals(Collections.emptyList(), PayProviders.resolve(null));
    }

    @Test
    public void nativeOnlyWhenGoogleIsTheSingleProvider() {
        // "22" and "google" together still count as one provider; 34, alone or added to 22, is not
        // native-only.
        assertTrue(PayProviders.isNativeOnly("22,google"));
        assertFalse(PayProviders.isNativeOnly("22,34"));
        assertFalse(PayProviders.isNativeOnly("34"));
    }

    @Test
    public void providerLocaleMapsPerProvider() {
        // PayPal maps tw to zh-TW and null to en-US, Xsolla maps idn to id, and Stripe passes idn
        // through unchanged.
        assertEquals("zh-TW", PayProviders.providerLocale(PayProviders.PAYPAL, "tw"));
        assertEquals("en-US", PayProviders.providerLocale(PayProviders.PAYPAL, null));
        assertEquals("id", PayProviders.providerLocale(PayProviders.XSOLLA, "idn"));
        assertEquals("idn", PayProviders.providerLocale(PayProviders.STRIPE, "idn"));
    }
}
