/*
 * Keeps one in-flight payment per checkout as a JSON record in Prefs, keyed by a scope built from
 * app group, app, user and cpOrderId, and caches the order id under a separate "order:" key. begin
 * creates and writes a record only when read finds no usable one. update reads the record, patches
 * a copy and writes it back. readState deletes a stored record that lacks startedAt, belongs to
 * another user, has expired or is older than DEFAULT_SESSION_MAX_AGE. Expiry stamps are accepted
 * in seconds or milliseconds.
 */
package com.mivivan.sdk.ui.pay;

import android.text.TextUtils;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.utils.YxdLog;

import org.json.JSONObject;

/**
 * Persisted state of an in-flight payment. Scoped by (appGroupId, appId, userId, cpOrderId).
 */
public final class PaymentSession {

    private static final String TAG = "PaymentSession";
    /** Maximum age of a stored session. */
    private static final long DEFAULT_SESSION_MAX_AGE = 24L * 3600 * 1000;

    public static final String STATE_REQUESTING = "requesting";
    public static final String STATE_QR = "qr";
    public static final String STATE_PENDING = "pending";
    public static final String STATE_EXTERNAL = "external";
    public static final String STATE_EXTERNAL_CLOSED = "external_closed";

    public String provider = "";
    public String state = STATE_REQUESTING;
    public String url = "";
    public long startedAt;
    public String userId = "";
    public String checkoutId = "";
    public long expiresAt;

    public static final class State {
        public final PaymentSession session;
        public final PaymentSession expired;
        State(PaymentSession session, PaymentSession expired) {
            this.session = session;
            this.expired = expired;
        }
    }

    public static final class Begin {
        public final boolean created;
        public final PaymentSession session;
        Begin(boolean created, PaymentSession session) {
            this.created = created;
            this.session = session;
        }
    }

    // ---- identity ----

    public static String key(CheckoutContext context) {
        // An empty key turns off storage: write and clear do nothing, and readState returns an
        // empty State.
        if (context == null || TextUtils.isEmpty(context.cpOrderId)) return "";
        return SessionManager.scopeKey(
                context.appGroupId, context.appId, context.userId, "checkout:" + context.cpOrderId);
    }

    static String orderKey(CheckoutContext context) {
        if (context == null) return "";
        // Without a cpOrderId, all orders in the same user scope share the single "order:current"
        // slot.
        String orderId = TextUtils.isEmpty(context.cpOrderId) ? "current" : context.cpOrderId;
        return SessionManager.scopeKey(
                context.appGroupId, context.appId, context.userId, "order:" + orderId);
    }

    // ---- serialization ----

    JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("provider", provider);
            o.put("state", state);
            o.put("url", url);
            o.put("startedAt", startedAt);
            o.put("userId", userId);
            o.put("checkoutId", checkoutId);
            // A non-positive expiresAt is left out of the JSON, and fromJson then reads it back as
            // 0.
            if (expiresAt > 0) o.put("expiresAt", expiresAt);
        } catch (Exception ignored) {
        }
        return o;
    }

    static PaymentSession fromJson(JSONObject o) {
        if (o == null) return null;
        PaymentSession s = new PaymentSession();
        s.provider = o.optString("provider", "");
        s.state = o.optString("state", STATE_REQUESTING);
        s.url = o.optString("url", "");
        s.startedAt = o.optLong("startedAt", 0L);
        s.userId = o.optString("userId", "");
        s.checkoutId = o.optString("checkoutId", "");
        // Reads "expiresAt" and falls back to the snake_case "expires_at", then to 0.
        s.expiresAt = o.optLong("expiresAt", o.optLong("expires_at", 0L));
        return s;
    }

    PaymentSession copy() {
        // Makes a separate object with the same values by round-tripping through JSON.
        return fromJson(toJson());
    }

    // ---- expiry (timestamps may be in seconds or millis) ----

    public static boolean isExpired(PaymentSession s) {
        return isExpired(s, System.currentTimeMillis());
    }

    public static boolean isExpired(PaymentSession s, long now) {
        if (s == null) return false;
        // Converts seconds to milliseconds, so a stored 1_000_000_000 is compared as
        // 1_000_000_000_000.
        long expiresAt = normalizeExpiresAt(s.expiresAt);
        if (expiresAt > 0) return now >= expiresAt;
        // An unknown expiry counts as valid, except for stripe.
        return "stripe".equals(s.provider)
                && s.startedAt > 0
                && now >= s.startedAt + DEFAULT_SESSION_MAX_AGE;
    }

    public static State readState(CheckoutContext context) {
        String key = key(context);
        if (TextUtils.isEmpty(key)) return new State(null, null);
        try {
            PaymentSession s = fromJson(Prefs.getJson(key));
            // A record without a positive startedAt counts as corrupt, so it is deleted.
            if (s == null || s.startedAt <= 0) {
                Prefs.remove(key);
                return new State(null, null);
            }
            // The users are compared only when both sides are non-empty, so a blank userId on
            // either side never causes a deletion.
            if (!TextUtils.isEmpty(s.userId) && !TextUtils.isEmpty(context.userId)
                    && !s.userId.equals(context.userId)) {
                Prefs.remove(key);
                return new State(null, null);
            }
            if (isExpired(s)) {
                Prefs.remove(key);
                // The expired session is still returned in State.expired, so callers can tell
                // expiry apart from absence even though the record is gone.
                return new State(null, s);
            }
            // Ignore a session left over from an earlier open.
            if (System.currentTimeMillis() - s.startedAt > DEFAULT_SESSION_MAX_AGE) {
                Prefs.remove(key);
                return new State(null, null);
            }
            return new State(s, null);
        } catch (Exception e) {
            // Any failure while reading or parsing drops the record, which avoids failing again on
            // every later read.
            Prefs.remove(key);
            return new State(null, null);
        }
    }

    public static PaymentSession read(CheckoutContext context) {
        return readState(context).session;
    }

    public static Begin begin(CheckoutContext context, String provider, long expiresAt) {
        PaymentSession existing = read(context);
        // A live session is reused, and created=false tells the caller nothing new was started.
        if (existing != null) return new Begin(false, existing);
        PaymentSession session = new PaymentSession();
        session.provider = provider == null ? "" : provider;
        session.state = STATE_REQUESTING;
        session.url = "";
        session.startedAt = System.currentTimeMillis();
        session.userId = context == null ? "" : context.userId;
        session.checkoutId = context == null ? "" : context.checkoutId;
        session.expiresAt = expiresAt;
        // write skips silently when the key is empty, but the returned Begin still reports
        // created=true.
        write(context, session);
        return new Begin(true, session);
    }

    public static void write(CheckoutContext context, PaymentSession session) {
        String key = key(context);
        if (TextUtils.isEmpty(key) || session == null) return;
        try {
            Prefs.putJson(key, session.toJson());
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "save payment session failed: " + e);
        }
    }

    /** Patch the current session; null arguments are left untouched. */
    public static PaymentSession update(CheckoutContext context, String state, String url, Long expiresAt) {
        PaymentSession current = read(context);
        if (current == null) return null;
        // The patch goes onto a copy of the stored session, and that copy is both written back and
        // returned.
        PaymentSession session = current.copy();
        if (state != null) session.state = state;
        if (url != null) session.url = url;
        if (expiresAt != null) session.expiresAt = expiresAt;
        write(context, session);
        return session;
    }

    public static void clear(CheckoutContext context) {
        String key = key(context);
        if (!TextUtils.isEmpty(key)) Prefs.remove(key);
    }

    // ---- order cache ----

    public static void saveOrder(CheckoutContext context, String orderId, int amountCents) {
        String key = orderKey(context);
        if (TextUtils.isEmpty(key)) {
            // Identity problems are logged only when there was an order id to save.
            if (!TextUtils.isEmpty(orderId)) YxdLog.LogInfo(TAG, "saveOrder skipped: identity incomplete");
            return;
        }
        if (TextUtils.isEmpty(orderId)) {
            // An empty orderId clears the cached order rather than storing a blank one.
            Prefs.remove(key);
            return;
        }
        JSONObject o = new JSONObject();
        try {
            o.put("userId", context.userId);
            o.put("id", orderId);
            // payCount is always reset to 0 on save.
            o.put("payCount", 0);
            o.put("amount", amountCents);
        } catch (Exception ignored) {
        }
        Prefs.putJson(key, o);
    }

    public static String loadOrder(CheckoutContext context) {
        String key = orderKey(context);
        if (TextUtils.isEmpty(key)) return "";
        JSONObject o = Prefs.getJson(key);
        if (o == null) return "";
        // An order cached for a different user is deleted and not returned.
        if (!o.optString("userId", "").equals(context.userId)) {
            Prefs.remove(key);
            return "";
        }
        return o.optString("id", "");
    }

    /** Epoch timestamps may be given in either seconds or millis. */
    static long normalizeExpiresAt(long t) {
        if (t <= 0) return 0;
        // Values below 100_000_000_000 are taken as seconds. For example, 1_500_000_000 becomes
        // 1_500_000_000_000, while 1_500_000_000_000 is kept as is.
        return t < 100_000_000_000L ? t * 1000 : t;
    }
}
