/*
 * Names every screen of the login and account flow as a string key and sorts those keys into
 * groups for the navigation code. Each predicate calls equals on a constant, so a null or unknown
 * key returns false. depth maps keys onto numbered levels, from the methods list at 0 down to
 * password reset at 4. The groups overlap: each failure screen is both a dialog and an error
 * keeper, and SWITCH, declared with the account-center keys, still gets flow depth 1.
 */
package com.mivivan.sdk.ui.login;

/** Logical screen names of the login flow. */
public final class Screens {

  /**
   * The private constructor blocks instances; the class holds only constants and static checks.
   */
  private Screens() {}

  public static final String METHODS = "login_methods";
  public static final String QUICK = "quick_login";
  public static final String MOBILE_INPUT = "mobile_input";
  public static final String EMAIL_INPUT = "email_input";
  public static final String MOBILE_OTP = "mobile_otp";
  public static final String EMAIL_OTP = "email_otp";
  public static final String ACCOUNT_LOGIN = "yxd_account_login";
  public static final String ACCOUNT_REGISTER = "yxd_account_register";
  public static final String EMAIL_REGISTER = "email_register";
  public static final String EMAIL_PENDING = "email_pending";
  public static final String EMAIL_FORGOT = "email_forgot";
  public static final String EMAIL_RESET = "email_reset";
  public static final String NEW_ACCOUNT = "new_account_welcome";

  // Dialog / feedback screens.
  public static final String PROCESSING = "login_processing";
  public static final String FAILED = "provider_failed";
  public static final String DISABLED = "account_disabled";
  public static final String NETWORK = "network_error";
  public static final String SUCCESS = "login_success";

  public static final String REVOKED = "session_revoked";
  public static final String CONFLICT = "identity_conflict";
  public static final String CANCEL_PENDING = "account_cancel_pending";
  public static final String CANCEL_COMPLETED = "account_cancel_completed";
  public static final String CANCEL_CONFIRM = "account_cancel_confirm";

  public static final String LEGAL_AGREEMENT = "legal_agreement";
  public static final String PRIVACY_CONSENT = "privacy_consent";
  public static final String ACCOUNT_CENTER = "account_center";
  public static final String PROFILE_EDIT = "profile_edit";
  public static final String SESSION_MANAGEMENT = "session_management";
  public static final String LOGOUT_CONFIRM = "logout_confirm";
  public static final String UNLINK_CONFIRM = "identity_unlink_confirm";
  public static final String SWITCH = "account_switch";

  public static final String SUPPORT_CENTER = "support_center";

  /** Screens that pop up as a transient dialog rather than a card page. */
  public static boolean isDialog(String screen) {
    // This is the keepsError set plus PROCESSING, so the processing screen pops up as a dialog but
    // does not keep the current error.
    return PROCESSING.equals(screen)
        || FAILED.equals(screen)
        || DISABLED.equals(screen)
        || NETWORK.equals(screen)
        || REVOKED.equals(screen)
        || CONFLICT.equals(screen)
        || CANCEL_PENDING.equals(screen)
        || CANCEL_COMPLETED.equals(screen);
  }

  /** Screens that keep the current error. */
  public static boolean keepsError(String screen) {
    // Every key here is also a dialog key; PROCESSING is the only dialog that drops the error.
    return FAILED.equals(screen)
        || DISABLED.equals(screen)
        || NETWORK.equals(screen)
        || REVOKED.equals(screen)
        || CONFLICT.equals(screen)
        || CANCEL_PENDING.equals(screen)
        || CANCEL_COMPLETED.equals(screen);
  }

  /** The OTP screens. */
  public static boolean isOtp(String screen) {
    return MOBILE_OTP.equals(screen) || EMAIL_OTP.equals(screen);
  }

  /** Account center / profile views; not login-flow dialogs. */
  public static boolean isAccountCenterView(String screen) {
    return ACCOUNT_CENTER.equals(screen)
        || UNLINK_CONFIRM.equals(screen)
        || PROFILE_EDIT.equals(screen)
        || SESSION_MANAGEMENT.equals(screen)
        || LOGOUT_CONFIRM.equals(screen);
  }

  /** Navigation depth of a login-flow screen; -1 for screens outside the numbered flow. */
  public static int depth(String screen) {
    // The guard is needed because a Java switch on a null String throws NullPointerException.
    if (screen == null) return -1;
    // SUCCESS, NEW_ACCOUNT, the dialogs, the legal screens and the account-center screens have no
    // case, so they fall to default and get -1.
    switch (screen) {
      case METHODS:
        return 0;
      case QUICK:
      case MOBILE_INPUT:
      case EMAIL_INPUT:
      case ACCOUNT_LOGIN:
      case SWITCH:
        return 1;
      case MOBILE_OTP:
      case EMAIL_REGISTER:
      case ACCOUNT_REGISTER:
      case EMAIL_PENDING:
      case EMAIL_FORGOT:
        return 2;
      // Levels only order screens and need not be filled per branch: the email branch uses
      // EMAIL_INPUT at 1, EMAIL_FORGOT at 2, EMAIL_OTP at 3 and EMAIL_RESET at 4.
      case EMAIL_OTP:
        return 3;
      case EMAIL_RESET:
        return 4;
      default:
        return -1;
    }
  }
}
