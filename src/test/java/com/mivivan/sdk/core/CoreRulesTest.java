/*
 * Checks small core helpers against the Robolectric application, which the @Before method attaches
 * to the SDK before each test. The helpers are prefix removal in Prefs, mapping a context's locale
 * to a short pay code, single-pass HTML entity decoding, and how Sdk chooses its device id.
 */
package com.mivivan.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Before
    public void attach() {
        Sdk.get().attachApplication(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void prefsRemoveWithPrefixKeepsOtherKeys() {
        Prefs.put("yxd:g:a:u:order:1", "x");
        Prefs.put("yxd:g:a:u:order:2", "y");
        Prefs.put("yxd:g:a:u:last_provider", "stripe");
        // Only keys that begin with the whole prefix are removed. last_provider shares the leading
        // part of the key but not the ":order:" segment, so it survives.
        Prefs.removeWithPrefix("yxd:g:a:u:order:");
        assertNull(Prefs.get("yxd:g:a:u:order:1"));
        assertNull(Prefs.get("yxd:g:a:u:order:2"));
        assertEquals("stripe", Prefs.get("yxd:g:a:u:last_provider"));
    }

    @Test
    public void payLocaleMapsToShortCodes() {
        // Traditional-script Chinese maps to "tw" even with region HK, simplified Chinese for
        // China to "cn", and Indonesian to "idn". A language with no mapping, such as French,
        // falls back to "en".
        assertEquals("tw", Locales.payLocale(withLocale("zh-Hant-HK")));
        assertEquals("cn", Locales.payLocale(withLocale("zh-CN")));
        assertEquals("idn", Locales.payLocale(withLocale("id-ID")));
        assertEquals("en", Locales.payLocale(withLocale("fr-FR")));
    }

    @Test
    public void serverTextDecodesEntitiesOnce() {
        assertEquals("<Tom & \"Jerry\">", ServerText.decode("&lt;Tom &amp; &quot;Jerry&quot;&gt;"));
        // Decoding runs once, so "&amp;lt;" becomes "&lt;" and is not decoded again into "<".
        assertEquals("&lt;", ServerText.decode("&amp;lt;"));
        assertEquals("", ServerText.decode(null));
    }

    @Test
    public void deviceIdPrefersServerIdElseKeepsLocalOne() {
        // The server id is removed first, so deviceId has to use a locally made id. A second call
        // returning the same value shows that id is kept, not made again. A stored device_id then
        // takes over, and the final removal leaves app info as the test found it.
        Sdk.get().appInfo().remove("device_id");
        String local = Sdk.get().deviceId();
        assertFalse(local.isEmpty());
        assertEquals(local, Sdk.get().deviceId());
        Sdk.get().appInfo().put("device_id", "server-id");
        assertEquals("server-id", Sdk.get().deviceId());
        Sdk.get().appInfo().remove("device_id");
    }

    /**
     * Builds a context whose configuration carries the locale from a BCP 47 tag. payLocale reads
     * the locale from this context, and the application's own configuration is left unchanged.
     */
    private static Context withLocale(String tag) {
        Configuration conf = new Configuration();
        conf.setLocale(Locale.forLanguageTag(tag));
        return RuntimeEnvironment.getApplication().createConfigurationContext(conf);
    }
}
