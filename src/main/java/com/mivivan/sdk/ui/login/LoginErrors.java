/*
 * Turns login API responses into I18n text keys, retry-after seconds, remaining-attempt counts,
 * failure code strings and transport or risk classifications. The key lookups try errorKey first
 * and fall back to the numeric status; a null response or an unmatched value gives "".
 */
package com.mivivan.sdk.ui.login;

import android.text.TextUtils;

import com.mivivan.sdk.net.ApiResponse;

/** Maps login API errors to text keys, retry hints and failure codes. */
final class LoginErrors {
    private LoginErrors() {}

    /**
     * errorKey wins over status: errorKey "OTP_EXPIRED" gives "otpExpired" whatever the status is,
     * and a null errorKey leaves only the status switch.
     */
    static String otpTextKey(ApiResponse r) {
        if (r == null) return "";
        switch (r.errorKey == null ? "" : r.errorKey) {
            case "OTP_INVALID": return "otpInvalid";
            case "OTP_CHALLENGE_INVALID":
            case "OTP_EXPIRED": return "otpExpired";
            case "OTP_ATTEMPTS_EXCEEDED": return "otpAttemptsExceeded";
            case "OTP_RATE_LIMITED": return "otpRateLimited";
            case "SERVICE_UNAVAILABLE": return "otpServiceUnavailable";
        }
        switch (r.status) {
            case 50026: return "otpInvalid";
            case 51001: return "otpExpired";
            case 51002: return "otpAttemptsExceeded";
            case 50050: return "otpRateLimited";
            case 51011: return "otpServiceUnavailable";
        }
        return "";
    }

    /**
     * retry_after is parsed as a decimal and rounded up, so "2.1" gives 3; a missing, non-positive
     * or unparsable value gives 0.
     */
    static int otpRetryAfter(ApiResponse r) { if (r == null) return 0; String v = r.detail("retry_after"); if (TextUtils.isEmpty(v)) return 0; try { double s = Double.parseDouble(v); return s > 0 ? (int) Math.ceil(s) : 0; } catch (Exception ignored) { return 0; } }
    /**
     * attempts_remaining is floored, so "2.9" gives 2; an unknown value gives -1 when
     * unknownIsNegative is set, letting callers tell unknown apart from zero.
     */
    static int otpAttemptsRemaining(ApiResponse r, boolean unknownIsNegative) { if (r == null) return unknownIsNegative ? -1 : 0; String v = r.detail("attempts_remaining"); if (TextUtils.isEmpty(v)) return unknownIsNegative ? -1 : 0; try { double n = Double.parseDouble(v); return n >= 0 ? (int) Math.floor(n) : (unknownIsNegative ? -1 : 0); } catch (Exception ignored) { return unknownIsNegative ? -1 : 0; } }

    static String emailPasswordTextKey(ApiResponse r) {
        if (r == null) return "";
        switch (r.errorKey == null ? "" : r.errorKey) { case "EMAIL_CREDENTIAL_INVALID": return "emailCredentialInvalid"; case "EMAIL_PENDING_VERIFY": return "emailPendingVerify"; case "EMAIL_PENDING_INVALID": return "emailPendingInvalid"; case "EMAIL_ALREADY_REGISTERED": return "emailAlreadyRegistered"; case "PASSWORD_POLICY": return "passwordPolicyLength"; case "OTP_RATE_LIMITED": return "otpRateLimited"; }
        switch (r.status) { case 51015: return "emailCredentialInvalid"; case 51016: return "emailPendingVerify"; case 51007: return "emailAlreadyRegistered"; }
        return "";
    }

    /**
     * Prefers the key, then the status as text, then "UNKNOWN"; for example (51001, null) gives
     * "51001".
     */
    static String failureCode(int status, String key) { return !TextUtils.isEmpty(key) ? key : (status != 0 ? String.valueOf(status) : "UNKNOWN"); }
    /**
     * Risk cancel or failure counts as transport as well; isRisk below is that subset alone.
     */
    static boolean isTransport(ApiResponse r) { return r == null || r.isNetworkError() || r.riskCanceled || r.riskFailed; }
    static boolean isRisk(ApiResponse r) { return r != null && (r.riskCanceled || r.riskFailed); }
}
