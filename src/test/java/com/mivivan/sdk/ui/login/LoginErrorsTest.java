/*
 * Pins how LoginErrors reads a server answer: which text key it picks, how it turns retry_after
 * and attempts_remaining into whole numbers, what failure code it reports, and when an answer
 * counts as transport or risk. Each case builds an ApiResponse from a JSON envelope, so only
 * status, error_key and details vary.
 */
package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.net.ApiResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text keys, retry hints and failure codes LoginShellDialog shows for login errors. */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest {

    /**
     * The details argument goes into the JSON unquoted, so it must itself be JSON, such as {} or
     * an object with retry_after.
     */
    private static ApiResponse resp(int status, String key, String details) {
        return ApiResponse.parse("{\"status\":" + status + ",\"data\":{\"error_key\":\"" + key
                + "\",\"details\":" + details + "}}", "u");
    }

    @Test
    public void textKeysPreferErrorKeyThenStatus() {
        // The error key decides first, here giving otpExpired; with an empty key the status
        // decides, so 51002 gives otpAttemptsExceeded; an unmapped key and status, or no response
        // at all, give the empty string.
        assertEquals("otpExpired", LoginErrors.otpTextKey(resp(50026, "OTP_CHALLENGE_INVALID", "{}")));
        assertEquals("otpAttemptsExceeded", LoginErrors.otpTextKey(resp(51002, "", "{}")));
        assertEquals("", LoginErrors.otpTextKey(resp(40000, "OTHER", "{}")));
        assertEquals("", LoginErrors.otpTextKey(null));
        assertEquals("passwordPolicyLength", LoginErrors.emailPasswordTextKey(resp(51015, "PASSWORD_POLICY", "{}")));
        assertEquals("emailAlreadyRegistered", LoginErrors.emailPasswordTextKey(resp(51007, "", "{}")));
        // The two mappings are separate: 50026 has an OTP text but no e-mail and password text.
        assertEquals("", LoginErrors.emailPasswordTextKey(resp(50026, "", "{}")));
    }

    @Test
    public void retryAfterRoundsUpAndIgnoresBadValues() {
        // 2.1 seconds is rounded up to 3; a negative or non-numeric value, or no response, gives
        // 0.
        assertEquals(3, LoginErrors.otpRetryAfter(resp(50050, "", "{\"retry_after\":2.1}")));
        assertEquals(0, LoginErrors.otpRetryAfter(resp(50050, "", "{\"retry_after\":-4}")));
        assertEquals(0, LoginErrors.otpRetryAfter(resp(50050, "", "{\"retry_after\":\"soon\"}")));
        assertEquals(0, LoginErrors.otpRetryAfter(null));
    }

    @Test
    public void attemptsRemainingRoundsDownAndMarksUnknown() {
        // A numeric string is read too and rounded down, 2.9 to 2; a missing field gives -1 with
        // the flag true, and a negative count with the flag false gives 0.
        assertEquals(2, LoginErrors.otpAttemptsRemaining(resp(50026, "", "{\"attempts_remaining\":\"2.9\"}"), true));
        assertEquals(-1, LoginErrors.otpAttemptsRemaining(resp(50026, "", "{}"), true));
        assertEquals(0, LoginErrors.otpAttemptsRemaining(resp(50026, "", "{\"attempts_remaining\":-1}"), false));
    }

    @Test
    public void failureCodeAndTransportClassification() {
        // The error key is the code when present, otherwise the status as text; status 0 with a
        // null key gives UNKNOWN.
        assertEquals("OTP_INVALID", LoginErrors.failureCode(50026, "OTP_INVALID"));
        assertEquals("50026", LoginErrors.failureCode(50026, ""));
        assertEquals("UNKNOWN", LoginErrors.failureCode(0, null));

        ApiResponse canceled = resp(20008, "", "{}");
        // The riskCanceled flag makes an answer count as both risk and transport; a network
        // response is transport, and a plain business status is neither.
        canceled.riskCanceled = true;
        assertTrue(LoginErrors.isRisk(canceled));
        assertTrue(LoginErrors.isTransport(canceled));
        assertTrue(LoginErrors.isTransport(ApiResponse.network(null, "u")));
        ApiResponse business = resp(50026, "", "{}");
        assertFalse(LoginErrors.isTransport(business));
        assertFalse(LoginErrors.isRisk(business));
    }
}
