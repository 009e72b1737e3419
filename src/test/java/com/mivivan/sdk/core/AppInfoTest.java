/*
 * Tests AppInfo, a string key-value store filled from init JSON. Reads of absent keys give an
 * empty string or the given default. apply merges a JSON object over the existing entries, keeping
 * nested objects as JSON text and leaving out nulls. The flag getters accept only "1" or "true" in
 * any letter case. The turnstile test shows that values set by the host through setTurnstile win
 * over values from apply.
 */
package com.mivivan.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    @Test
    public void absentKeysReadAsEmptyNotNull() {
        AppInfo info = new AppInfo();
        // contains still reports false, so an empty-string read cannot tell an absent key from one
        // stored as "". contains is the check for that: the merge test stores "" for login_methods
        // and contains then reports true.
        assertEquals("", info.get("login_methods"));
        assertEquals("", info.appName());
        assertEquals("prod", info.get("kernel_channel", "prod"));
        assertFalse(info.contains("login_methods"));
    }

    @Test
    public void applyMergesAndStoresValuesAsText() throws Exception {
        AppInfo info = new AppInfo();
        info.put("device_id", "local");
        info.put("brand", "old");
        // float_bar arrives as the number 1 and is kept as the text "1", which floatBar reads as
        // enabled. device_id is not in the JSON, so the local value stays, while brand is
        // overwritten. app_name is null, so it is not stored at all.
        info.apply(new JSONObject("{\"brand\":\"gw\",\"float_bar\":1,\"login_methods\":\"\","
                + "\"nft\":{\"a\":1},\"app_name\":null}"));
        assertEquals("local", info.get("device_id"));
        assertEquals("gw", info.get("brand"));
        assertTrue(info.floatBar());
        assertTrue(info.contains("login_methods"));
        assertEquals("{\"a\":1}", info.get("nft"));
        assertFalse(info.contains("app_name"));
    }

    @Test
    public void isEnabledOnlyForOneOrTrue() {
        AppInfo info = new AppInfo();
        info.put("a", "1");
        info.put("b", "TRUE");
        info.put("c", "0");
        info.put("d", "yes");
        assertTrue(info.isEnabled("a"));
        assertTrue(info.isEnabled("b"));
        assertFalse(info.isEnabled("c"));
        assertFalse(info.isEnabled("d"));
        assertFalse(info.isEnabled("missing"));
    }

    @Test
    public void turnstileOverrideWinsOverInitData() throws Exception {
        AppInfo info = new AppInfo();
        info.apply(new JSONObject("{\"turnstile_enabled\":\"0\",\"turnstile_site_key\":\"server\"}"));
        // Init data sets turnstile_enabled to "0" and the mode reads "managed". The setTurnstile
        // calls then enable it and replace the site key, even though apply supplied one under
        // turnstile_site_key.
        assertEquals("managed", info.turnstileMode());
        info.setTurnstile("turnstile_enabled", "1");
        info.setTurnstile("site_key", "host");
        assertTrue(info.turnstileEnabled());
        assertEquals("host", info.turnstileSiteKey());
    }
}
