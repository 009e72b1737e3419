/*
 * Pins the app group, app, user, session and payment generation when a checkout opens, then lets
 * later callbacks test whether the runtime still matches. create reads the current user from
 * SessionManager and the app id from Sdk. mismatch rereads both, compares field by field and
 * returns the first difference as a reason code. report writes a security event keyed by the
 * random checkoutId and the order id.
 */
package com.mivivan.sdk.ui.pay;

import android.text.TextUtils;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.pay.PayOrder;
import com.mivivan.sdk.session.PaymentGeneration;
import com.mivivan.sdk.session.SessionManager;

import java.util.UUID;

/** Identity pinned when one checkout opens; all later callbacks must still match it. */
public final class CheckoutContext {
  public final String appGroupId;
  public final String appId;
  public final String userId;
  public final String sessionId;
  public final String sessionRef;
  public final String checkoutId;
  public final String cpOrderId;
  public final int generation;
  public final long createdAt;

  private CheckoutContext(
      String appGroupId, String appId, String userId, String sessionId, String cpOrderId) {
    // Null inputs become empty strings, so the equals checks in mismatch never meet null.
    this.appGroupId = nullToEmpty(appGroupId);
    this.appId = nullToEmpty(appId);
    this.userId = nullToEmpty(userId);
    this.sessionId = nullToEmpty(sessionId);
    // Later checks compare only this hashed reference; the raw sessionId is stored beside it.
    this.sessionRef = sessionRef(sessionId);
    this.checkoutId = randomId();
    this.cpOrderId = nullToEmpty(cpOrderId);
    this.generation = PaymentGeneration.current();
    this.createdAt = System.currentTimeMillis();
  }

  public static CheckoutContext create(PayOrder order) {
    User user = SessionManager.get().user();
    return new CheckoutContext(
        user.appGroupId(),
        Sdk.get().appId(),
        user.userId(),
        user.sessionId(),
        order == null ? "" : order.cpOrderId);
  }

  /** FNV-1a hash of the session id as eight hex digits; empty for no session. */
  public static String sessionRef(String sessionId) {
    String sid = nullToEmpty(sessionId);
    if (sid.isEmpty()) return "";
    int hash = 0x811c9dc5;
    // Java int multiplication wraps modulo 2^32, which yields the 32-bit hash with no masking.
    for (int i = 0; i < sid.length(); i++) hash = (hash ^ sid.charAt(i)) * 0x01000193;
    String hex = Integer.toHexString(hash);
    // Left-pads to eight digits: hex "1a2b" gives "000000001a2b".substring(4) = "00001a2b". A
    // negative hash already prints eight digits.
    return ("00000000" + hex).substring(hex.length());
  }

  private static String randomId() {
    try {
      return UUID.randomUUID().toString();
    } catch (Exception e) {
      // The fallback id is "ck-" plus the current time in base 36, which is distinct only to the
      // millisecond.
      return "ck-" + Long.toString(System.currentTimeMillis(), 36);
    }
  }

  /** Empty means all correlation identifiers match the current runtime. */
  public String mismatch() {
    // The generation is checked first, so a changed generation is reported ahead of any identity
    // difference.
    if (generation != PaymentGeneration.current()) return "generation_changed";
    User user = SessionManager.get().user();
    String u = nullToEmpty(user.userId());
    // Two empty user ids count as missing rather than equal, so a context created with no user is
    // never current.
    if (userId.isEmpty() || u.isEmpty()) return "user_missing";
    if (!userId.equals(u)) return "user_changed";
    if (!appGroupId.equals(nullToEmpty(user.appGroupId()))) {
      return "app_group_changed";
    }
    if (!appId.equals(nullToEmpty(Sdk.get().appId()))) {
      return "app_changed";
    }
    // The live session id is hashed the same way as at creation, so raw ids are never compared
    // directly.
    if (!sessionRef.equals(sessionRef(user.sessionId()))) {
      return "session_changed";
    }
    return "";
  }

  public boolean isCurrent() {
    return mismatch().isEmpty();
  }

  /** Redacted fields only: no request id, userId, sessionId, token, or cleartext trace id. */
  public static void report(
      String code, String source, String reason, CheckoutContext ctx, String cpOrderId) {
    StringBuilder extra = new StringBuilder();
    // With source "pay" and an empty reason, the text becomes "stage=pay checkoutId=<id>
    // cpOrderId=<order>". An empty part adds no key and no space.
    if (!TextUtils.isEmpty(source)) extra.append("stage=").append(source).append(' ');
    if (!TextUtils.isEmpty(reason)) extra.append("reason=").append(reason).append(' ');
    // A null ctx still writes "checkoutId=" with no value. cpOrderId comes from the argument, not
    // from ctx.
    extra.append("checkoutId=").append(ctx == null ? "" : ctx.checkoutId)
        .append(" cpOrderId=").append(nullToEmpty(cpOrderId));
    PaymentGeneration.reportSecurityEvent(code, extra.toString().trim());
  }

  private static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }
}
