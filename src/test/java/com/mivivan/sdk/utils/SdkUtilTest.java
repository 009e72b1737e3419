/*
 * Checks three SdkUtil helpers: the request signature, the encrypt and decrypt pair, and the
 * guards that drop repeated calls within a second.
 */
package com.mivivan.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class SdkUtilTest {

    @Test
    public void signIsMd5OfSortedPairsAndKeyWithoutSign() {
        Map<String, String> unsorted = new LinkedHashMap<>();
        unsorted.put("b", "2");
        unsorted.put("a", "1");
        unsorted.put("sign", "old");
        // md5("a=1&b=2&key=k")
        assertEquals("f8f06afa2e241a36469b9dac959b3474", SdkUtil.generateMd5(unsorted, "k"));
        TreeMap<String, String> sorted = new TreeMap<>(unsorted);
        sorted.remove("sign");
        // Equal digests for insertion order b, a, sign and for sorted keys without sign show that
        // generateMd5 sorts the keys and leaves sign out; k2 changes the digest, so the key takes
        // part.
        assertEquals(SdkUtil.generateMd5(unsorted, "k"), SdkUtil.generateMd5(sorted, "k"));
        assertNotEquals(SdkUtil.generateMd5(sorted, "k"), SdkUtil.generateMd5(sorted, "k2"));
    }

    @Test
    public void encryptRoundTripsAndWrongKeyGivesEmpty() {
        String cipher = SdkUtil.encrypt("0123456789abcdef", "a=1&b=2");
        assertNotEquals("a=1&b=2", cipher);
        assertEquals("a=1&b=2", SdkUtil.decrypt("0123456789abcdef", cipher));
        // Decrypting with another key gives the empty string instead of an exception.
        assertEquals("", SdkUtil.decrypt("fedcba9876543210", cipher));
    }

    @Test
    public void secondCallWithinOneSecondIsDropped() {
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // away from calls of earlier tests
        assertFalse(SdkUtil.isDoubleCall());
        assertTrue(SdkUtil.isDoubleCall());
        assertFalse(SdkUtil.isDoubleDeleteCall()); // its own timestamp
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // With a gap of 1000 ms the call no longer counts as a double.
        assertFalse(SdkUtil.isDoubleCall());
    }
}
