/*
 * Plain JUnit with no Robolectric. NftRules.classify turns one launch reply into an Outcome with a
 * code, a retryable flag and whether the launch id is kept. The reply fields are a network-failure
 * flag, status, launch state, a flag, error key, HTTP status and a delay hint in ms. nextDelay
 * turns an Outcome, an attempt count and the elapsed ms into the wait before the next try, or -1
 * to stop. normalizeLocale maps a locale tag to one of the hub's languages.
 */
package com.mivivan.sdk.nft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Launch classification, retry schedule and locale mapping of the NFT launch (NftLauncher). */
public class NftRulesTest {

    @Test
    public void successNeedsReadyStatusAndOpenUrl() {
        // Success needs status 0, launch state "ready" and the following flag set to true. A
        // "pending" launch with the same reply is an invalid upstream response and is not retried.
        assertTrue(NftRules.classify(false, 0, "ready", true, "", 0, 0).ready());
        NftRules.Outcome pending = NftRules.classify(false, 0, "pending", true, "", 0, 0);
        assertEquals("UPSTREAM_INVALID_RESPONSE", pending.code);
        assertFalse(pending.retryable);
        // A network failure is retryable even when the rest of the reply looks ready.
        NftRules.Outcome network = NftRules.classify(true, 0, "ready", true, "", 0, 0);
        assertEquals("NETWORK_ERROR", network.code);
        assertTrue(network.retryable);
    }

    @Test
    public void businessErrorsKeepOwnRetryabilityAndLaunchId() {
        // For status 51018 the error key decides the outcome, compared in upper case.
        // "LAUNCH_PENDING" is retryable and keeps the launch id; "LAUNCH_EXPIRED" is neither, even
        // with HTTP 503.
        NftRules.Outcome pending = NftRules.classify(false, 51018, null, false, "launch_pending", 0, 5000);
        assertEquals("LAUNCH_PENDING", pending.code);
        assertTrue(pending.retryable);
        assertTrue(pending.keepsLaunchId());
        NftRules.Outcome expired = NftRules.classify(false, 51018, null, false, "LAUNCH_EXPIRED", 503, 0);
        assertFalse(expired.retryable);
        assertFalse(expired.keepsLaunchId());
        // An unknown key falls back to the HTTP status, where 503 is retryable and 500 is not. A
        // null key gives code UNKNOWN.
        assertTrue(NftRules.classify(false, 51018, null, false, "NEW_THING", 503, 0).retryable);
        assertFalse(NftRules.classify(false, 51018, null, false, "NEW_THING", 500, 0).retryable);
        assertEquals("UNKNOWN", NftRules.classify(false, 51018, null, false, null, 0, 0).code);
    }

    @Test
    public void otherStatusesMapToLoginRateLimitOrInvalid() {
        // 50019 means login is required and drops the launch id. 20005 is a retryable rate limit.
        // Another status, such as 40000, is an invalid request.
        NftRules.Outcome login = NftRules.classify(false, 50019, null, false, "", 0, 0);
        assertEquals("LOGIN_REQUIRED", login.code);
        assertFalse(login.keepsLaunchId());
        NftRules.Outcome rate = NftRules.classify(false, 20005, null, false, "", 0, 0);
        assertEquals("RATE_LIMITED", rate.code);
        assertTrue(rate.retryable);
        assertEquals("INVALID_REQUEST", NftRules.classify(false, 40000, null, false, "", 0, 0).code);
    }

    @Test
    public void nextDelayFollowsScheduleHintAttemptsAndBudget() {
        NftRules.Outcome retry = NftRules.classify(true, 0, null, false, "", 0, 0);
        // The first retry waits 2000 ms. After 5 attempts, or once 55,000 ms have passed even at
        // attempt 2, nextDelay returns -1.
        assertEquals(2000, NftRules.nextDelay(retry, 0, 0));
        assertEquals(-1, NftRules.nextDelay(retry, 5, 0));
        assertEquals(-1, NftRules.nextDelay(retry, 2, 55_000));
        // A 6000 ms hint replaces the schedule's delay. The non-retryable invalid-request outcome
        // gets -1.
        NftRules.Outcome hinted = NftRules.classify(false, 51018, null, false, "RATE_LIMITED", 0, 6000);
        assertEquals(6000, NftRules.nextDelay(hinted, 1, 0));
        NftRules.Outcome stop = NftRules.classify(false, 40000, null, false, "", 0, 0);
        assertEquals(-1, NftRules.nextDelay(stop, 0, 0));
    }

    @Test
    public void localeMapsToHubLanguages() {
        // Both underscores and dashes are accepted. Traditional-script Chinese maps to zh-TW
        // whatever the region, Japanese drops its region, and an unmapped language or null gives
        // en.
        assertEquals("zh-TW", NftRules.normalizeLocale("zh_Hant_HK"));
        assertEquals("zh-CN", NftRules.normalizeLocale("zh-CN"));
        assertEquals("ja", NftRules.normalizeLocale("ja-JP"));
        assertEquals("en", NftRules.normalizeLocale("fr_FR"));
        assertEquals("en", NftRules.normalizeLocale(null));
    }
}
