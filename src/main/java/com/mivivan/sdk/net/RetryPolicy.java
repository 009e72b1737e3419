/*
 * Maps a request path and body to an automatic retry count. Checks run in a fixed order, and the
 * first that applies decides the count: an empty path or a non-empty human_clearance gives 0, read
 * paths give 1, write paths give 2, and keyed paths give 2 only with a non-empty idempotency_key.
 * Anything else gives 0.
 */
package com.mivivan.sdk.net;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Automatic retry counts per request path.
 */
public final class RetryPolicy {
    /** Read endpoints. */
    private static final List<String> READ_PATHS = Arrays.asList(
            "/user/info",
            "/user/identity/list",
            "/user/session/list",
            "/customer/info",
            "/game/init",
            "/user/register/email/check",
            "/pfuzhi/order/paystatus",
            "/pfuzhi/strpeelts/product",
            "/pfuzhi/stripe/checkout/probe",
            "/pfuzhi/pmax/probe"
    );

    /** Write endpoints that are always retried. */
    private static final List<String> WRITE_PATHS = Arrays.asList(
            "/user/login/email/password",
            "/user/login/account",
            "/user/login/quick",
            "/user/logout",
            "/user/nickname/set",
            "/user/realname",
            "/user/session/revoke",
            "/user/session/revoke/others",
            "/user/identity/unbind"
    );

    /** Write endpoints retried only when an idempotency key is present. */
    private static final List<String> KEYED_PATHS = Arrays.asList(
            "/user/login/email/code",
            "/user/email/bind/begin",
            "/user/register/email/begin",
            "/user/password/email/reset"
    );

    /** Requests carrying this field are never retried. */
    private static final String CLEARANCE_FIELD = "human_clearance";

    /** Idempotency key required for keyed writes. */
    private static final String IDEMPOTENCY_FIELD = "idempotency_key";

    /** Read path: one retry. */
    private static final int READ_RETRIES = 1;

    /** Write path: two retries. */
    private static final int WRITE_RETRIES = 2;

    private RetryPolicy() {
    }

    public static int retriesFor(String path, Map<String, String> body) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        // This runs before the path lists, so even a read path gets 0 retries when human_clearance
        // has a value.
        if (hasValue(body, CLEARANCE_FIELD)) {
            return 0;
        }
        // The lists are tried in order and the first match returns.
        if (matches(path, READ_PATHS)) {
            return READ_RETRIES;
        }
        if (matches(path, WRITE_PATHS)) {
            return WRITE_RETRIES;
        }
        // A keyed path without an idempotency_key falls through to 0 retries.
        if (matches(path, KEYED_PATHS) && hasValue(body, IDEMPOTENCY_FIELD)) {
            return WRITE_RETRIES;
        }
        return 0;
    }

    private static boolean matches(String path, List<String> paths) {
        for (String configured : paths) {
            // endsWith also matches prefixed paths; for example, "/api/user/info" matches
            // "/user/info" and gets 1 retry.
            if (path.equals(configured) || path.endsWith(configured)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasValue(Map<String, String> body, String name) {
        // A null body or a missing or empty value counts as absent.
        return body != null && !TextUtils.isEmpty(body.get(name));
    }
}
