/*
 * Checks RetryPolicy.retriesFor and ApiResponse parsing without a server. retriesFor gives extra
 * attempts by path kind: a human_clearance param turns them off, and an idempotency_key turns them
 * on for the e-mail code path. ApiResponse.parse reads the status envelope and upper-cases
 * error_key. On a failed status it takes error_key, trace_id and details from data; on success it
 * uses the top-level fields and data itself. Empty or non-JSON bodies are network errors.
 */
package com.mivivan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** RetryPolicy retry counts and ApiResponse envelope parsing. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    @Test
    public void retriesByPathKindClearanceAndIdempotencyKey() {
        Map<String, String> none = new HashMap<>();
        // A versioned read path still counts as a read, so "/v1/user/info" gets one extra attempt.
        // A null params map is accepted like an empty one.
        assertEquals(1, RetryPolicy.retriesFor("/v1/user/info", none));
        assertEquals(2, RetryPolicy.retriesFor("/user/login/quick", null));
        // The payment path and the empty path get no retries.
        assertEquals(0, RetryPolicy.retriesFor("/pfuzhi/google", none));
        assertEquals(0, RetryPolicy.retriesFor("", none));
        // A human_clearance param drops retries to 0 even on a read path. The e-mail code path
        // gets two retries only when an idempotency_key is sent.
        assertEquals(0, RetryPolicy.retriesFor("/user/info", Collections.singletonMap("human_clearance", "hc")));
        assertEquals(0, RetryPolicy.retriesFor("/user/login/email/code", none));
        assertEquals(2, RetryPolicy.retriesFor("/user/login/email/code",
                Collections.singletonMap("idempotency_key", "k1")));
    }

    @Test
    public void envelopeReadsKeyDetailsTraceAndArrayData() {
        // Status 51001 is not 0, so the error fields come from data. error_key "otp_expired" wins
        // over the outer value and is upper-cased, trace_id is the inner one, and details come
        // from data.details.
        ApiResponse r = ApiResponse.parse("{\"status\":51001,\"message\":\"m\",\"error_key\":\"outer\","
                + "\"data\":{\"error_key\":\"otp_expired\",\"trace_id\":\"t_in\","
                + "\"details\":{\"retry_after\":\"3.9\"}}}", "u");
        assertFalse(r.ok());
        assertEquals("OTP_EXPIRED", r.errorKey);
        assertEquals("t_in", r.traceId);
        assertEquals("3.9", r.detail("retry_after"));
        // detailInt truncates the text "3.9" to 3 and gives 0 for a missing key.
        assertEquals(3, r.detailInt("retry_after"));
        assertEquals(0, r.detailInt("missing"));

        // With status 0, the top-level trace_id and error_key are used, and detail lookups read
        // data itself, so "n" gives 2.
        ApiResponse flat = ApiResponse.parse("{\"status\":0,\"trace_id\":\"t_out\",\"error_key\":\"k\","
                + "\"data\":{\"trace_id\":\"t_in\",\"n\":2}}", "u");
        assertTrue(flat.ok());
        assertEquals("t_out", flat.traceId);
        assertEquals("K", flat.errorKey);
        assertEquals(2, flat.detailInt("n"));

        // A JSON array in data goes to dataArray and leaves data null. dataOrEmpty then returns an
        // empty value of length 0 instead of null.
        ApiResponse array = ApiResponse.parse("{\"status\":0,\"data\":[1,2]}", "u");
        assertEquals(2, array.dataArray.length());
        assertNull(array.data);
        assertEquals(0, array.dataOrEmpty().length());
    }

    @Test
    public void emptyInvalidOrStatuslessBodiesAreNetworkErrors() {
        ApiResponse empty = ApiResponse.parse("", "u");
        assertTrue(empty.isNetworkError());
        assertEquals("empty response", empty.message);
        ApiResponse invalid = ApiResponse.parse("<html>", "u");
        assertTrue(invalid.isNetworkError());
        assertNotNull(invalid.error);
        // A body without a status field does not count as ok.
        assertFalse(ApiResponse.parse("{\"message\":\"x\"}", "u").ok());
        // network() builds a failure from an exception and takes its message. toJson reports
        // status -1.
        ApiResponse network = ApiResponse.network(new java.io.IOException("down"), "u");
        assertTrue(network.isNetworkError());
        assertEquals("down", network.message);
        assertEquals(-1, network.toJson().optInt("status"));
    }

    @Test
    public void riskChallengeNeedsStatusAndChallengeId() {
        // A risk challenge needs both status 20008 and a challenge_id in data; either one alone is
        // not enough.
        assertTrue(ApiResponse.parse("{\"status\":20008,\"data\":{\"challenge_id\":\"c\"}}", "u").isRiskChallenge());
        assertFalse(ApiResponse.parse("{\"status\":20008,\"data\":{}}", "u").isRiskChallenge());
        assertFalse(ApiResponse.parse("{\"status\":20009,\"data\":{\"challenge_id\":\"c\"}}", "u").isRiskChallenge());
    }
}
