/*
 * Maps an ApiResponse failure to one of a fixed set of kind strings by checking its status code
 * and upper-cased error key in a fixed priority order, and separately decides whether a response
 * is worth retrying. Instances come only from normalize(), so errorKey, message, details and
 * traceId are never null.
 */
package com.mivivan.sdk.session;

import com.mivivan.sdk.net.ApiResponse;

import org.json.JSONObject;

/**
 * 登录 / 注册 / 刷新的标准化失败：按业务信号（status/errorKey）归入稳定的失败种类，
 * 并携带文案、详情与 traceId。
 */
public final class LoginFailure {

  /** 归一化的失败分类种类。 */
  public static final String KIND_SESSION_REVOKED = "session_revoked";
  public static final String KIND_LOGIN_METHOD_DISABLED = "login_method_disabled";
  public static final String KIND_IDENTITY_CONFLICT = "identity_conflict";
  public static final String KIND_REGISTER_CLOSED = "register_closed";
  public static final String KIND_ACCOUNT_DISABLED = "account_disabled";
  public static final String KIND_CANCEL_PENDING = "account_cancel_pending";
  public static final String KIND_CANCEL_COMPLETED = "account_cancel_completed";
  public static final String KIND_NETWORK_ERROR = "network_error";
  public static final String KIND_PROVIDER_FAILED = "provider_failed";

  // 分类所用的业务错误码。
  /** 会话已被撤销。 */
  public static final int SESSION_REVOKED = 51006;
  /** 账号注销流程进行中。 */
  public static final int ACCOUNT_CANCEL_PENDING = 51010;
  /** 账号注销已完成。 */
  public static final int ACCOUNT_CANCEL_COMPLETED = 51014;
  /** 账号已禁用（封禁 / 挂起）。 */
  public static final int ACCOUNT_DISABLED = 50018;
  /** 注册已关闭。 */
  public static final int REGISTER_CLOSED = 30006;

  /**
   * 0 for a null response and for network errors; otherwise the business status from the response.
   */
  public final int status;
  public final String errorKey;
  public final String kind;
  public final String message;
  public final JSONObject details;
  public final String traceId;

  private LoginFailure(int status, String errorKey, String kind,
      String message, JSONObject details, String traceId) {
    this.status = status;
    this.errorKey = errorKey;
    this.kind = kind;
    this.message = message;
    this.details = details != null ? details : new JSONObject();
    this.traceId = traceId != null ? traceId : "";
  }

  /** 把 {@link ApiResponse} 失败归一为稳定的分类种类。 */
  public static LoginFailure normalize(ApiResponse r) {
    // A null response is classed as provider_failed with empty fields.
    if (r == null) {
      return new LoginFailure(0, "", KIND_PROVIDER_FAILED, "", null, "");
    }
    // Network errors force status 0, so only the error key can still select a business kind before
    // network_error is reached.
    int status = r.isNetworkError() ? 0 : r.status;
    String errorKey = (r.errorKey != null ? r.errorKey : "").toUpperCase();

    // The first matching branch wins: status 51006 with key "REGISTER_CLOSED" gives
    // session_revoked. Identity conflict and disabled login method are matched by key only.
    String kind;
    if (status == SESSION_REVOKED || "SESSION_REVOKED".equals(errorKey)) {
      kind = KIND_SESSION_REVOKED;
    } else if (status == ACCOUNT_CANCEL_PENDING
        || "ACCOUNT_CANCEL_PENDING".equals(errorKey)) {
      kind = KIND_CANCEL_PENDING;
    } else if (status == ACCOUNT_CANCEL_COMPLETED
        || "ACCOUNT_CANCEL_COMPLETED".equals(errorKey)) {
      kind = KIND_CANCEL_COMPLETED;
    } else if (status == ACCOUNT_DISABLED
        || "ACCOUNT_DISABLED".equals(errorKey)
        || "ACCOUNT_BANNED".equals(errorKey)
        || "ACCOUNT_SUSPENDED".equals(errorKey)) {
      kind = KIND_ACCOUNT_DISABLED;
    } else if ("IDENTITY_CONFLICT".equals(errorKey)
        || "IDENTITY_ALREADY_LINKED".equals(errorKey)) {
      kind = KIND_IDENTITY_CONFLICT;
    } else if (status == REGISTER_CLOSED || "REGISTER_CLOSED".equals(errorKey)) {
      kind = KIND_REGISTER_CLOSED;
    } else if ("LOGIN_METHOD_DISABLED".equals(errorKey)) {
      kind = KIND_LOGIN_METHOD_DISABLED;
    } else if (r.isNetworkError()) {
      kind = KIND_NETWORK_ERROR;
    } else {
      kind = KIND_PROVIDER_FAILED;
    }

    return new LoginFailure(status, errorKey, kind,
        r.message != null ? r.message : "", r.details, r.traceId);
  }

  /** 可重试的失败：刷新重试、5xx、状态码 20003 / 51011 或网络错误。 */
  public static boolean isTransient(ApiResponse r) {
    if (r == null) {
      return false;
    }
    // Compared exactly, without the upper-casing that normalize() applies.
    if ("REFRESH_RETRY".equals(r.errorKey)) {
      return true;
    }
    // Any HTTP status of 500 or more counts, whatever the business status.
    if (r.httpStatus >= 500) {
      return true;
    }
    return r.status == 20003 || r.status == 51011 || r.isNetworkError();
  }
}
