package com.mivivan.sdk.ui.login;
import android.text.TextUtils;
import android.text.format.DateUtils;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.internal.InitMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.login.ProviderAuth;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.AccountCancellations;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.utils.YxdLog;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    /**
     * Only these names pass the check in startProvider.
     */
    private static final String[] THIRD_PARTY_PROVIDERS = {"google", "facebook", "wechat", "discord"};

    private static LoginShellDialog current;

    private final LoginUiState ui = SessionManager.get().ui();
    private int generation;
    private boolean otpResendAfterInvalid;
    private String provider;
    private String emailVerifyKey;
    private String emailVerifyCode;
    private int otpAttemptsUsed;
    private String registrationID;
    private String traceId;
    private String traceCode;
    private JSONObject failureDetails;
    private boolean pending;
    private LoginAttempt lastLoginAttempt;
    private LoginOptions pendingLoginOptions;
    private Runnable bindOtp;
    private Runnable bindPending;
    private boolean otpExpired;
    private boolean cancelConfirmPending;
    private String cancelConfirmError;

    static final class LoginOptions {
        String method = "";
        String account = "";
        String password = "";
        boolean visitor;
        boolean useRegisterRisk;
        boolean preserveMethod;
        String source = "";
        int timeout = 30000;
        /**
         * -1 means no epoch, which makes loginFailed and networkFailed skip the stale-epoch check.
         */
        int epoch = -1;

        LoginOptions() {
        }

        LoginOptions(String method) {
            this.method = method == null ? "" : method;
        }

        LoginOptions copy() {
            LoginOptions options = new LoginOptions(method);
            options.account = account;
            options.password = password;
            options.visitor = visitor;
            options.useRegisterRisk = useRegisterRisk;
            options.preserveMethod = preserveMethod;
            options.source = source;
            options.timeout = timeout;
            options.epoch = epoch;
            return options;
        }

        SaveOptions toSave(boolean deferCallback) {
            SaveOptions save = new SaveOptions();
            save.method = method;
            save.account = account;
            save.password = password;
            save.visitor = visitor;
            save.preserveMethod = preserveMethod;
            save.source = source;
            save.epoch = epoch;
            save.deferCallback = deferCallback;
            return save;
        }
    }

    private static final class LoginAttempt {
        String path = "";
        String custom = "";
        Map<String, String> payload = new HashMap<>();
        LoginOptions options;
    }

    /**
     * Acts only while the flow is still current and, when options carry an epoch of 0 or more,
     * only while that epoch is not stale; null options or epoch -1 skip the epoch check. The
     * handlers below run in order and the first to claim the failure wins.
     */
    private void loginFailed(ApiResponse response, int flow, LoginOptions options) {
        if (this.session().isCurrentLoginFlow(flow)
                && (options == null || options.epoch < 0 || !LoginEpoch.stale(options.epoch))) {
            this.setPending(false);
            LoginFailure failure = LoginFailure.normalize(response);
            this.failureDetails = failure.details == null ? new JSONObject() : failure.details;
            this.traceId = failure.traceId;
            this.traceCode = LoginErrors.failureCode(failure.status, failure.errorKey);
            // The method falls back from options to the current provider to "account"; the OTP,
            // idempotency and guest-cleanup handlers all key off this value.
            String method;
            if (options != null && !TextUtils.isEmpty(options.method)) {
                method = options.method;
            } else if (!TextUtils.isEmpty(this.provider)) {
                method = this.provider;
            } else {
                method = "account";
            }
            // A disabled login method is checked first, so it wins over any OTP or session rule.
            if (this.handleLoginMethodDisabled(failure)) {
                return;
            }
            if (this.handleEmailPendingInvalid(failure)) {
                return;
            }
            if (this.handleOtpFailure(response, method, failure)) {
                return;
            }
            if (this.handleIdempotencyConflict(method, failure)) {
                return;
            }
            if (this.handleSessionOrCancellationFailure(response, options, failure, method)) {
                return;
            }
            if (this.handleAccountDisabled(failure)) {
                return;
            }
            if (this.handleIdentityConflict(failure)) {
                return;
            }
            // Fallback for failures no handler claimed; register_closed always gets fixed text
            // even when the server sent a message.
            this.setScreen("provider_failed");
            if ("register_closed".equals(failure.kind)) {
                this.setError(this.t("registerClosed"));
                return;
            }
            this.setError(TextUtils.isEmpty(failure.message) ? this.t("failed") : failure.message);
        }
    }

    private boolean handleEmailPendingInvalid(LoginFailure failure) {
        // Either the error key or the status alone is enough; the registration id is cleared so
        // email registration starts over.
        if (!"EMAIL_PENDING_INVALID".equals(failure.errorKey) && failure.status != 51017) {
            return false;
        }
        this.registrationID = "";
        this.goEmailRegister();
        this.setError(this.t("emailPendingInvalid"));
        return true;
    }

    /**
     * Only email and mobile flows are handled; with no OTP text key this returns false so later
     * handlers can claim the failure.
     */
    private boolean handleOtpFailure(ApiResponse response, String method, LoginFailure failure) {
        if (!"email".equals(method) && !"mobile".equals(method)) {
            return false;
        }
        String textKey = LoginErrors.otpTextKey(response);
        if (TextUtils.isEmpty(textKey)) {
            return false;
        }
        String otpScreen;
        if ("mobile".equals(method)) {
            otpScreen = "mobile_otp";
        } else {
            otpScreen = "email_otp";
        }
        // Invalid and exhausted codes show an alert without switching screens or rebinding the OTP
        // view.
        if ("otpInvalid".equals(textKey)) {
            this.applyOtpInvalid(method, response);
            return true;
        }
        if ("otpAttemptsExceeded".equals(textKey)) {
            this.applyOtpAttemptsExceeded();
            return true;
        }
        if ("email".equals(method) && "otpServiceUnavailable".equals(textKey)) {
            this.setScreen("network_error");
            this.setError(this.t("otpServiceUnavailable"));
            return true;
        }
        if ("otpRateLimited".equals(textKey)) {
            int retryAfter = LoginErrors.otpRetryAfter(response);
            // A missing or non-positive retry delay falls back to 60 seconds.
            if (retryAfter <= 0) {
                retryAfter = 60;
            }
            this.startCountdown(retryAfter, false);
            this.resetOtp();
            this.setScreen(otpScreen);
            this.setError(this.t("otpRateLimited", "n", retryAfter));
            return true;
        }
        // Only email drops its verification key and code and forces a resend; mobile just zeroes
        // the shown countdown. Both then fall through to the shared path below.
        if ("otpExpired".equals(textKey)) {
            if ("email".equals(method)) {
                this.emailVerifyKey = "";
                this.emailVerifyCode = "";
                this.otpResendAfterInvalid = true;
                this.otpExpired = true;
                this.clearCountdown();
                this.resetOtp();
            }
            this.setCountdownValue(0);
        }
        this.setScreen(otpScreen);
        // The "n" argument is the remaining attempt count, passed with false where applyOtpInvalid
        // passes true.
        this.setError(this.t(textKey, "n", LoginErrors.otpAttemptsRemaining(response, false)));
        // Read into a local so the null check and the call see the same runnable.
        Runnable bindOtp = this.bindOtp;
        if (bindOtp != null) {
            bindOtp.run();
        }
        return true;
    }

    private void applyOtpInvalid(String method, ApiResponse response) {
        if ("email".equals(method)) {
            this.emailVerifyKey = "";
            this.emailVerifyCode = "";
        }
        // Attempts are capped locally at 20; the server count wins when it is lower.
        this.otpAttemptsUsed = Math.min(20, this.otpAttemptsUsed + 1);
        int serverRemaining = LoginErrors.otpAttemptsRemaining(response, true);
        int localRemaining = 20 - this.otpAttemptsUsed;
        // A negative server count means the server gave none, so only the local count decides.
        // Example: used goes from 17 to 18, local remaining is 2, server remaining is 0, so the
        // minimum is 0 and the attempts count as exhausted.
        boolean exhausted = Math.min(localRemaining, serverRemaining < 0 ? localRemaining : serverRemaining) <= 0;
        // Once exhausted, the user must request a new code, so the resend flag is set and the
        // running countdown cleared.
        this.otpResendAfterInvalid = exhausted;
        if (exhausted) {
            this.clearCountdown();
        }
        this.showOtpAlert(this.t(exhausted ? "otpAttemptsExceeded" : "otpInvalid"));
    }

    private void applyOtpAttemptsExceeded() {
        // Sets the local count to the cap, so later invalid codes find no local attempts left.
        this.otpAttemptsUsed = 20;
        this.otpResendAfterInvalid = true;
        this.clearCountdown();
        this.showOtpAlert(this.t("otpAttemptsExceeded"));
    }

    private boolean handleIdempotencyConflict(String method, LoginFailure failure) {
        // Only the email flow is handled; its verification key and code are dropped along with the
        // OTP input.
        if ("email".equals(method) && "IDEMPOTENCY_CONFLICT".equals(failure.errorKey)) {
            this.emailVerifyKey = "";
            this.emailVerifyCode = "";
            this.resetOtp();
            this.setScreen("email_otp");
            this.setError(this.t("otpServiceUnavailable"));
            return true;
        }
        return false;
    }

    private boolean handleSessionOrCancellationFailure(ApiResponse response, LoginOptions options, LoginFailure failure,
            String method) {
        int status = failure.status;
        boolean cancelCompleted = "ACCOUNT_CANCEL_COMPLETED".equals(failure.errorKey);
        if (status != 51006 && status != 51010 && status != 51014 && !cancelCompleted) {
            return false;
        }
        // Stored guest credentials are dropped only for the guest method, when the status is 51014
        // or the cancellation is completed.
        if ((status == 51014 || cancelCompleted) && "guest".equals(method)) {
            Prefs.remove("guest_account");
            Prefs.remove("guest_password");
        }
        if (status == 51010) {
            // Details are preferred over data; the object is kept on the shared ui state so that
            // cancelDeletion can read the recovery token from it.
            this.ui.pendingCancellation = response.details != null ? response.details : response.dataOrEmpty();
        }
        // The generation is re-read after entering login, so later async results compare against
        // the flow that this screen now belongs to.
        String screen = this.session().enterLoginFromFailure(response, false);
        this.generation = this.ui.generation;
        // Cleared for every status here, so only status 51010 leaves retry options behind for
        // completeCancellation.
        this.pendingLoginOptions = null;
        if (status == 51010) {
            LoginOptions retryOptions;
            if (options == null) {
                retryOptions = new LoginOptions(method);
            } else {
                retryOptions = options.copy();
            }
            this.pendingLoginOptions = retryOptions;
            // Set even on a copy, so the retry uses the method resolved in loginFailed rather than
            // an empty one.
            retryOptions.method = method;
            if (this.ui.pendingCancellation != null) {
                try {
                    this.ui.pendingCancellation.put("login_method", method);
                } catch (Exception ignored) {
                    // the login method hint is optional
                }
            }
        }
        this.setScreen(screen);
        // Anything here other than 51006 or 51010 is 51014 or a completed cancellation.
        if (status == 51006) {
            this.setError(this.t("sessionRevoked"));
        } else if (status == 51010) {
            this.setError(this.cancelPendingMessage());
        } else {
            this.setError(this.t("cancelCompletedDescription"));
        }
        return true;
    }

    private boolean handleAccountDisabled(LoginFailure failure) {
        if (!"account_disabled".equals(failure.kind)) {
            return false;
        }
        this.setScreen("account_disabled");
        this.setError(TextUtils.isEmpty(failure.message) ? this.t("accountDisabledDescription") : failure.message);
        return true;
    }

    private boolean handleIdentityConflict(LoginFailure failure) {
        if (!"identity_conflict".equals(failure.kind)) {
            return false;
        }
        // Shown account falls back from masked_account to account to email, then to "-".
        // failureDetails is never null here because loginFailed sets it first.
        String account = this.failureDetails.optString("masked_account", "");
        if (TextUtils.isEmpty(account)) {
            account = this.failureDetails.optString("account", "");
        }
        if (TextUtils.isEmpty(account)) {
            account = this.failureDetails.optString("email", "");
        }
        String shown = TextUtils.isEmpty(account) ? "-" : account;
        this.setScreen("identity_conflict");
        this.setError(TextUtils.isEmpty(failure.message)
                ? this.t("identityConflictDescription", "account", shown) : failure.message);
        return true;
    }

    /**
     * Same flow and epoch guard as loginFailed; completeCancellation passes null options, so only
     * the flow is checked for it.
     */
    private void networkFailed(ApiResponse response, int flow, LoginOptions options) {
        if (this.session().isCurrentLoginFlow(flow)
                && (options == null || options.epoch < 0 || !LoginEpoch.stale(options.epoch))) {
            this.setPending(false);
            LoginFailure failure = LoginFailure.normalize(response);
            this.failureDetails = failure.details == null ? new JSONObject() : failure.details;
            this.traceId = failure.traceId;
            this.traceCode = LoginErrors.failureCode(failure.status, failure.errorKey);
            this.setScreen("network_error");
            this.setError(this.t("networkError"));
            if (response != null) {
                YxdLog.LogErr("LoginShell", "V1.1 login request failed: " + response);
            }
        }
    }

    /**
     * Trace data is cleared before retrying so the next failure screen does not show the previous
     * trace.
     */
    private void retryLogin() {
        LoginAttempt attempt = this.lastLoginAttempt;
        this.traceId = "";
        this.traceCode = "";
        this.failureDetails = new JSONObject();
        if (attempt != null) {
            if ("emailOtp".equals(attempt.custom)) {
                this.setPending(false);
                this.setScreen("email_otp");
                // Posted so the screen switch is applied before the form is resubmitted.
                this.root.post(this::submitEmailOtp);
                return;
            }
            if ("emailPassword".equals(attempt.custom)) {
                this.setPending(false);
                this.setScreen("email_input");
                this.root.post(this::submitEmailPasswordLogin);
                return;
            }
            this.setPending(false);
            // Payload and options are copied so the retried request cannot alter the stored
            // attempt.
            this.performLogin(attempt.path, new HashMap<>(attempt.payload),
                    attempt.options == null ? new LoginOptions() : attempt.options.copy());
            return;
        }
        // With no recorded attempt, the selected provider is restarted, or the dialog returns to
        // its origin when there is none.
        if (!TextUtils.isEmpty(this.provider)) {
            this.startSelectedMethod(this.provider);
        } else {
            this.dismissToOrigin();
        }
    }

    private void continueConflict() {
        String conflictProvider = this.failureDetails.optString("provider", "");
        if (TextUtils.isEmpty(conflictProvider)) {
            conflictProvider = this.provider;
        }
        // The provider comes from the failure details, then the current provider, then "email".
        String target = TextUtils.isEmpty(conflictProvider) ? "email" : conflictProvider;
        this.showMethods();
        // Posted so the method list is shown before the method starts.
        this.root.post(() -> this.startSelectedMethod(target));
    }

    private boolean handleLoginMethodDisabled(LoginFailure failure) {
        if (failure != null && "login_method_disabled".equals(failure.kind)) {
            this.showMethods();
            // The cached init config is invalidated and reloaded so the method list reflects the
            // server state.
            InitMgr.getInstance().invalidate();
            this.loadInitConfig();
            SdkToast.show(this.t("loginMethodUnavailable"));
            return true;
        }
        return false;
    }

    private void showFormError(ApiResponse response, String key, Object... args) {
        this.setPending(false);
        if (this.handleLoginMethodDisabled(LoginFailure.normalize(response))) {
            return;
        }
        if ("register_closed".equals(LoginFailure.normalize(response).kind)) {
            this.setError(this.t("registerClosed"));
            return;
        }
        String message;
        if (!TextUtils.isEmpty(key)) {
            message = this.t(key, args);
        } else {
            message = "";
        }
        // The message falls back from the localized key to the server message to "invalidInput".
        if (TextUtils.isEmpty(message) && response != null && !TextUtils.isEmpty(response.message)) {
            message = response.message;
        }
        this.setError(TextUtils.isEmpty(message) ? this.t("invalidInput") : message);
    }

    private void showFormNetworkError(ApiResponse response) {
        this.setPending(false);
        if (LoginErrors.isRisk(response)) {
            // A risk check the user canceled clears the error instead of showing one.
            this.setError(response.riskCanceled ? "" : this.t("riskCheckFailed"));
            return;
        }
        this.setError(this.t("networkError"));
        if (response != null) {
            YxdLog.LogErr("LoginShell", "V1.1 OTP request failed: " + response);
        }
    }

    private void cancelDeletion() {
        JSONObject cancellation = this.ui.pendingCancellation;
        // Ignored while a request is pending or when no recovery token is held.
        if (this.pending || cancellation == null) {
            return;
        }
        if (TextUtils.isEmpty(cancellation.optString("cancel_recovery_token", ""))) {
            return;
        }
        this.completeCancellation();
    }

    private void completeCancellation() {
        JSONObject cancellation = this.ui.pendingCancellation == null ? new JSONObject() : this.ui.pendingCancellation;
        String recoveryToken = cancellation.optString("cancel_recovery_token", "");
        if (TextUtils.isEmpty(recoveryToken) || this.pending) {
            return;
        }
        this.setPending(true);
        int flow = this.generation;
        LoginOptions loginOptions = this.pendingLoginOptions != null ? this.pendingLoginOptions.copy() : new LoginOptions(cancellation.optString("login_method", "account"));
        // The epoch is captured now so a result arriving after a newer login is discarded.
        loginOptions.epoch = LoginEpoch.current();
        // The method falls back from the cancellation hint to the pending options, the provider,
        // then "account".
        String loginMethod = cancellation.optString("login_method", "");
        if (TextUtils.isEmpty(loginMethod) && this.pendingLoginOptions != null) {
            loginMethod = this.pendingLoginOptions.method;
        }
        if (TextUtils.isEmpty(loginMethod)) {
            loginMethod = this.provider;
        }
        if (TextUtils.isEmpty(loginMethod)) {
            loginMethod = "account";
        }
        ApiClient.post("/user/delete/cancel").param("cancel_recovery_token", recoveryToken).param("login_method", loginMethod).skipAccessToken().execute(response -> {
            if (!this.isAlive()) {
                return;
            }
            // Network errors are checked before the flow check; networkFailed applies its own flow
            // guard.
            if (response.isNetworkError()) {
                this.networkFailed(response, flow, null);
                return;
            }
            if (!this.session().isCurrentLoginFlow(flow) || LoginEpoch.stale(loginOptions.epoch)) {
                return;
            }
            this.setPending(false);
            // Only an ok response carrying a token logs in; an ok response without one returns to
            // the method list.
            if (response.ok() && !TextUtils.isEmpty(response.str("yxdtoken"))) {
                AccountCancellations.clear(response.str("user_id"));
                this.loginSucceeded(response.dataOrEmpty(), loginOptions, flow);
            } else if (response.ok()) {
                this.showMethods();
            } else {
                this.loginFailed(response, flow, this.pendingLoginOptions);
            }
        });
    }

    private String cancelPendingMessage() {
        JSONObject cancellation = this.ui.pendingCancellation == null ? new JSONObject() : this.ui.pendingCancellation;
        long dueTime = cancellation.optLong("account_cancel_due_time", 0L);
        // A missing or non-positive due time shows the plain pending text without a date.
        if (dueTime <= 0L) {
            return this.t("cancelPending");
        }
        long dueTimeMillis = AccountCancellations.dueTimeMillis(dueTime);
        int dateFlags = 65560;
        String dueDate = DateUtils.formatDateTime(this.getContext(), dueTimeMillis, dateFlags);
        String name = ServerText.decode(cancellation.optString("display_name", ""));
        if (TextUtils.isEmpty(name)) {
            name = ServerText.decode(cancellation.optString("nick_name", ""));
        }
        // Arguments are key/value pairs; name and date are HTML-escaped because the message is
        // HTML and the date is wrapped in strong.
        String[] args = new String[4];
        args[0] = "name";
        args[1] = LoginWidgets.escapeHtml(TextUtils.isEmpty(name) ? this.t("account") : name);
        args[2] = "date";
        args[3] = "<strong>" + LoginWidgets.escapeHtml(dueDate) + "</strong>";
        return this.t("cancelPendingDescription", (Object[]) args);
    }

    private void startProvider(String providerName) {
        // The epoch is captured before any async step; every callback below returns once it is
        // stale or the dialog is gone.
        int epoch = LoginEpoch.current();
        boolean known = false;
        for (String envProvider : THIRD_PARTY_PROVIDERS) {
            if (envProvider.equals(providerName)) {
                known = true;
                break;
            }
        }
        if (!known) {
            YxdLog.LogInfo("LoginShell", "unknown login provider " + providerName);
            // Unknown names are still stored in provider before the failure screen is shown.
            this.provider = providerName;
            this.providerUnavailable(this.t("providerUnavailable"));
            return;
        }
        this.provider = providerName;
        if ("wechat".equals(providerName) || "discord".equals(providerName)) {
            // WeChat and Discord have no authorization flow here.
            SdkToast.show(this.t("providerUnavailable"));
            this.dismissToOrigin();
            return;
        }
        this.setScreen("login_processing");
        this.withInitializedLoginApp(() -> {
            if (LoginEpoch.stale(epoch)) {
                return;
            }
            ProviderAuth auth = ProviderAuth.of(providerName);
            if (auth == null || !auth.isAvailable()) {
                this.providerUnavailable(this.t("providerUnavailable"));
                return;
            }
            auth.authorize(this.activity, new ProviderAuth.Callback() {
                @Override
                public void onAuthorized(String code, JSONObject raw) {
                    if (!LoginShellDialog.this.isAlive() || LoginEpoch.stale(epoch)) {
                        return;
                    }
                    Map<String, String> payload = new HashMap<>();
                    // A null raw result gives an empty payload; every value is sent as a string
                    // via optString.
                    if (raw != null) {
                        Iterator<String> keys = raw.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            payload.put(key, raw.optString(key, ""));
                        }
                    }
                    String path = ProviderAuth.loginPath(providerName);
                    LoginOptions options = new LoginOptions(providerName);
                    performLogin(path, payload, options);
                }

                @Override
                public void onCanceled(String provider) {
                    if (!LoginShellDialog.this.isAlive() || LoginEpoch.stale(epoch)) {
                        return;
                    }
                    LoginShellDialog.this.dismissToOrigin();
                }

                @Override
                public void onFailed(String provider, String reason) {
                    if (!LoginShellDialog.this.isAlive() || LoginEpoch.stale(epoch)) {
                        return;
                    }
                    YxdLog.LogErr("LoginShell", providerName + " auth failed: " + reason);
                    LoginShellDialog.this.providerUnavailable(LoginShellDialog.this.t("providerUnavailable"));
                }
            });
        });
    }

    private void providerUnavailable(String message) {
        this.setScreen("provider_failed");
        this.setError(message);
    }

    private void keepAccount() {
        if (this.session().logged()) {
            // The screen is reset so the next opening starts at the method list.
            this.ui.screen = "login_methods";
            LoginMgr.getInstance().openAccountCenter("hub");
            this.dismiss();
            return;
        }
        this.showMethods();
    }

    private void confirmAccountCancel() {
        // Guards against a second submit while the request is in flight.
        if (this.cancelConfirmPending) {
            return;
        }
        this.cancelConfirmPending = true;
        this.cancelConfirmError = "";
        if (this.bindPending != null) {
            // Run before and after the request so the view shows the pending state and any error.
            this.bindPending.run();
        }
        ApiClient.post("/user/delete").param("confirmation", "DELETE").execute(response -> {
            if (!this.isAlive()) {
                return;
            }
            // Cleared before either branch so a failed request can be confirmed again.
            this.cancelConfirmPending = false;
            if (response.ok()) {
                this.session().applyAccountDeletion(response.dataOrEmpty());
                LoginMgr.getInstance().hideFloat();
                YxdSdkImpl.getInstance().onDeleteAccount(100017, "");
                this.showMethods();
                return;
            }
            String message = response.isNetworkError() ? this.t("networkError")
                    : TextUtils.isEmpty(response.message) ? this.t("operationFailed") : response.message;
            this.cancelConfirmError = message;
            YxdSdkImpl.getInstance().onDeleteAccount(100018, message);
            if (this.bindPending != null) {
                this.bindPending.run();
            }
        });
    }
}
