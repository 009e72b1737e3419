package com.mivivan.sdk.nft;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Pure NFT routing/classification rules — free of HTTP and Android so they run
 * on a plain JVM.
 */
public final class NftRules
{
    private NftRules() {}

    /** Response status carrying an NFT launch business error. */
    public static final int NFT_ERROR_STATUS = 51018;

    /**
     * Subset of KNOWN; only these known codes retry. NETWORK_ERROR and status 20005 are made
     * retryable directly in classify.
     */
    static final Set<String> RETRYABLE = set("LAUNCH_PENDING",
        "GAME_UNAVAILABLE", "GAME_TIMEOUT", "RATE_LIMITED");

    static final Set<String> KNOWN = set(
        "INVALID_REQUEST", "LOGIN_REQUIRED", "INVALID_SIGNATURE", "REQUEST_EXPIRED",
        "REPLAY_DETECTED", "NFT_DISABLED", "ROLE_NOT_OWNED", "EXCHANGE_NOT_ALLOWED",
        "CONFIG_MISMATCH", "IDEMPOTENCY_CONFLICT", "PREVIOUS_LAUNCH_PENDING", "LAUNCH_EXPIRED",
        "OFFER_NOT_FOUND", "SDK_UPGRADE_REQUIRED", "RATE_LIMITED",
        "UPSTREAM_INVALID_RESPONSE", "INTEGRATION_NOT_READY", "GAME_UNAVAILABLE",
        "GAME_TIMEOUT", "LAUNCH_PENDING");

    /** Terminal errors that must use a new launch_id. */
    static final Set<String> NEW_ID = set("LAUNCH_EXPIRED",
        "IDEMPOTENCY_CONFLICT", "CONFIG_MISMATCH", "LOGIN_REQUIRED");

    /** HTTP failures that are retryable. */
    static final Set<Integer> HTTP_RETRYABLE = new HashSet<>(
        Arrays.asList(408, 429, 502, 503, 504));

    /**
     * These statuses all become LOGIN_REQUIRED, which is in NEW_ID, so the next launch uses a
     * fresh id.
     */
    static final Set<Integer> LOGIN_STATUSES = new HashSet<>(
        Arrays.asList(50019, 51006, 51012, 51013));

    /** Retry geometry: 2s/4s then up to three 8s waits, inside a 60s window. */
    public static final long[] RETRY_DELAYS_MS = {2000, 4000, 8000, 8000, 8000};
    public static final long RETRY_BUDGET_MS = 60_000;

    /** How long a launch context stays valid for a return event (30 minutes). */
    public static final long RETURN_CONTEXT_TTL_MS = 30 * 60_000;

    /** One launch request's timeout. */
    public static final int REQUEST_TIMEOUT_MS = 12_000;

    /** Resulting action + the error code a failure surfaces (null for ready). */
    public static final class Outcome
    {
        public final String code;
        public final boolean retryable;
        public final long retryAfterMs;

        Outcome(String code, boolean retryable, long retryAfterMs)
        {
            this.code = code;
            this.retryable = retryable;
            // Negative hints clamp to 0, so nextDelay falls back to the fixed schedule.
            this.retryAfterMs = Math.max(0, retryAfterMs);
        }

        public boolean ready()
        {
            return code == null;
        }

        /** Unknown codes keep the launch_id; only the NEW_ID set requires a new one. */
        public boolean keepsLaunchId()
        {
            // A ready outcome (null code) returns false as well.
            return code != null && !NEW_ID.contains(code);
        }
    }

    /**
     * Classify one launch response. Known NFT codes keep their own retryability,
     * unknown ones retry only on a retryable HTTP status; status 20005 maps to a
     * retryable RATE_LIMITED.
     *
     * @param networkError the response is a transport/parse failure envelope
     * @param status       response status code
     * @param launchStatus data.status
     * @param hasOpenUrl   data.open_url present
     * @param errorKey     the API error key
     * @param httpStatus   HTTP status from the error details (0 if unknown)
     * @param retryAfterMs server retry hint in ms (0 if none)
     */
    public static Outcome classify(boolean networkError, int status, String launchStatus,
        boolean hasOpenUrl, String errorKey, int httpStatus, long retryAfterMs)
    {
        if (networkError)
        {
            return new Outcome("NETWORK_ERROR", true, 0);
        }
        // Success counts only with status "ready" and an open_url; any other success body is a
        // non-retryable UPSTREAM_INVALID_RESPONSE.
        if (status == 0)
        {
            if ("ready".equals(launchStatus) && hasOpenUrl)
            {
                return new Outcome(null, false, 0);
            }
            return new Outcome("UPSTREAM_INVALID_RESPONSE", false, 0);
        }
        if (LOGIN_STATUSES.contains(status))
        {
            return new Outcome("LOGIN_REQUIRED", false, 0);
        }
        if (status == NFT_ERROR_STATUS)
        {
            // Keys match case-insensitively: "launch_pending" is treated as LAUNCH_PENDING.
            String key = errorKey == null ? "" : errorKey.toUpperCase(Locale.US);
            if (KNOWN.contains(key))
            {
                return new Outcome(key, RETRYABLE.contains(key), retryAfterMs);
            }
            // Unknown keys retry only on 408, 429, 502, 503 or 504; an empty key surfaces as
            // UNKNOWN.
            return new Outcome(key.isEmpty() ? "UNKNOWN" : key,
                HTTP_RETRYABLE.contains(httpStatus), retryAfterMs);
        }
        if (status == 20005)
        {
            return new Outcome("RATE_LIMITED", true, 0);
        }
        return new Outcome("INVALID_REQUEST", false, 0);
    }

    /**
     * The wait before the next attempt: the scheduled delay or the server's retry
     * hint, whichever is longer; {@code -1} when retrying should stop (not retryable,
     * out of attempts, or past the 60s budget).
     *
     * @param attemptNo  0-based (0 = first retry)
     * @param elapsedMs  time already spent in the window
     */
    public static long nextDelay(Outcome outcome, int attemptNo, long elapsedMs)
    {
        // attemptNo runs 0 to 4, so a chain makes at most six requests. Example: attemptNo 1 with
        // a 6000 ms hint waits 6000, not 4000.
        if (!outcome.retryable || attemptNo >= RETRY_DELAYS_MS.length)
        {
            return -1;
        }
        long delay = Math.max(RETRY_DELAYS_MS[attemptNo], outcome.retryAfterMs);
        // The wait must finish inside the window: 55000 ms elapsed plus an 8000 ms wait is 63000 >
        // 60000, so -1.
        return elapsedMs + delay > RETRY_BUDGET_MS ? -1 : delay;
    }

    /** Dotted-version compare: -1, 0 or 1 as {@code x} is lower, equal or higher than {@code y}. */
    public static int compareVersion(String x, String y)
    {
        // Missing or non-numeric segments count as 0: "1.2" equals "1.2.0", "1.10" beats "1.9",
        // and "2a" reads as 2.
        String[] a = (x == null ? "" : x).split("\\.");
        String[] b = (y == null ? "" : y).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++)
        {
            int pa = leadingInt(i < a.length ? a[i] : "");
            int pb = leadingInt(i < b.length ? b[i] : "");
            if (pa != pb)
            {
                return pa < pb ? -1 : 1;
            }
        }
        return 0;
    }

    /** Digits up to the first non-digit. */
    private static int leadingInt(String part)
    {
        int value = 0;
        // Parsing stops once the value reaches 1,000,000, keeping it below 10,000,000 so int can't
        // overflow; "12345678" reads as 1234567.
        for (int i = 0; i < part.length() && value < 1_000_000; i++)
        {
            char c = part.charAt(i);
            if (c < '0' || c > '9')
            {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    public static String normalizeLocale(String raw)
    {
        if (raw == null)
        {
            return "en";
        }
        // "zh_Hant_HK" becomes "zh-hant-hk" and then zh-TW; "zh_CN" gives zh-CN; any non-Chinese,
        // Japanese or Korean locale gives en.
        String value = raw.replace('_', '-').toLowerCase(Locale.US);
        if (value.startsWith("zh"))
        {
            return value.contains("tw") || value.contains("hk")
                    || value.contains("mo") || value.contains("hant")
                ? "zh-TW" : "zh-CN";
        }
        if (value.startsWith("ja"))
        {
            return "ja";
        }
        if (value.startsWith("ko"))
        {
            return "ko";
        }
        return "en";
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Random lowercase UUID v4. */
    public static String uuidV4()
    {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        // Sets the version nibble to 4 and the top two variant bits to 10, as RFC 4122 requires
        // for v4.
        bytes[6] = (byte) ((bytes[6] & 0x0f) | 0x40);
        bytes[8] = (byte) ((bytes[8] & 0x3f) | 0x80);
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++)
        {
            // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 layout, 36 characters.
            if (i == 4 || i == 6 || i == 8 || i == 10)
            {
                sb.append('-');
            }
            sb.append(String.format(Locale.US, "%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    private static Set<String> set(String... values)
    {
        return new HashSet<>(Arrays.asList(values));
    }
}
