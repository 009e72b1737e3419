package com.mivivan.sdk.ui.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.EmailRules;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.PasswordRules;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private static final class LoginAttempt {
        String custom = "";
        String path = "";
        Map<String, String> payload = new HashMap<>();
        LoginOptions options;
    }

    private final LoginUiState ui = SessionManager.get().ui();
    private boolean passwordTouched;
    private boolean pending;
    private String screen;
    private String provider;
    private String mobile;
    private String password;
    private String email;
    private String emailNickname;
    private String emailCheckState;
    private String emailCheckedValue;
    private boolean emailTaken;
    private List<String> emailTakenMethods;
    private String registrationID;
    private String newPassword;
    private String confirmPassword;
    private boolean newPasswordTouched;
    private boolean showNewPassword;
    private String otpPurpose;
    private String challengeID;
    private String resetToken;
    private String otpCode;
    private String emailVerifyCode;
    private String emailVerifyKey;
    private String emailCreateKey;
    private String emailCreateKeyScope;
    private boolean agreementAccepted;
    private String newAccountNickname;
    private JSONObject newAccountData;
    private LoginOptions newAccountOptions;
    private boolean registrationProfilePending;
    private boolean registrationProfileSubmitted;
    private RiskChallenge registrationRiskChallenge;
    private RiskGate.Listener registrationRiskListener;
    private boolean riskChallengeRevealed;
    private boolean riskChallengeVisible;
    private String errorMessage;
    private String alertMessage;
    private View alertLayer;
    private EmbeddedTurnstileCard turnstileCard;
    private View behindChallengeDialog;
    private Runnable bindEmailCheck;
    private Runnable bindPasswordHint;
    /**
     * Incremented per availability check; only the latest check may update the indicator.
     */
    private int emailCheckSeq;
    private Runnable emailCheckTimer;
    private EditText emailRegisterInput;
    private boolean showPassword;

    private LoginAttempt lastLoginAttempt;

    private boolean otpResendAfterInvalid;

    /**
     * Login flow counter captured by each request to recognise superseded responses.
     */
    private int generation;

    /**
     * Parses through double, so "60", 60.0 and "60.9" all give 60. Zero, negative, fractional
     * values below 1 and unparsable values all return the fallback, so a fallback of 0 also means
     * "absent".
     */
    private static int optInt(JSONObject object, String name, int fallback) {
        if (object == null) {
            return fallback;
        }
        Object value = object.opt(name);
        if (value == null) {
            return fallback;
        }
        try {
            int parsed = (int) Double.parseDouble(String.valueOf(value));
            return parsed > 0 ? parsed : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private void submitEmailPasswordLogin() {
        if (pending) {
            return;
        }
        email = EmailRules.normalize(email);
        if (!validEmail()) {
            setError(t("emailInvalid"));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            setError(t("passwordPolicyLength"));
            return;
        }
        EmailRules.saveLastLoginEmail(email);
        LoginOptions options = new LoginOptions("email");
        options.epoch = LoginEpoch.current();
        setPending(true);
        setError("");
        provider = "email";
        lastLoginAttempt = new LoginAttempt();
        lastLoginAttempt.custom = "emailPassword";
        // Captured before the asynchronous call, so the response can be matched against the flow
        // that started it.
        int loginGeneration = generation;
        withInitializedLoginApp(()-> {
            ApiClient.post("/user/login/email/password")
                .param("email", email)
                .param("password", password)
                .skipAccessToken()
                .timeout(30000)
                .risk(this)
                .execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    if (LoginErrors.isTransport(response)) {
                        showFormNetworkError(response);
                        return;
                    }
                    // Transport failures are reported before this check. Only server answers are
                    // dropped once the login flow or epoch has moved on.
                    if (!session().isCurrentLoginFlow(loginGeneration) || LoginEpoch.stale(options.epoch)) {
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        // The password is cleared only on success, so a failed attempt can be
                        // retried without retyping it.
                        password = "";
                        setScreen("login_processing");
                        loginSucceeded(response.dataOrEmpty(), options, loginGeneration);
                        return;
                    }
                    String textKey = LoginErrors.emailPasswordTextKey(response);
                    if ("emailPendingVerify".equals(textKey)) {
                        // An unverified registration takes its id from the error details and moves
                        // to the pending screen.
                        registrationID = response.detail("registration_id");
                        setScreen("email_pending");
                        return;
                    }
                    showFormError(response, TextUtils.isEmpty(textKey) ? "emailCredentialInvalid" : textKey);
                });
        });
    }

    private void submitEmailRegister() {
        if (pending) {
            return;
        }
        // Once the email is known to be taken, the submit action turns into signing in with that
        // email.
        if (emailTaken) {
            loginWithTakenEmail();
            return;
        }
        email = EmailRules.normalize(email);
        if (!validEmail()) {
            setError(t("emailInvalid"));
            return;
        }
        // Policy failures show the inline password hint instead of the form error.
        if (!TextUtils.isEmpty(PasswordRules.policyError(password))) {
            passwordTouched = true;
            if (bindPasswordHint != null) {
                bindPasswordHint.run();
            }
            return;
        }
        if (!agreementAccepted) {
            setError(t("agreementRequired"));
            return;
        }
        setPending(true);
        setError("");
        withInitializedLoginApp(()-> {
            ApiClient.post("/user/register/email/begin")
                .param("email", email)
                .param("password", password)
                .param("nickname", emailNickname == null ? "" : emailNickname)
                .skipAccessToken()
                .timeout(30000)
                .risk(this)
                .execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    if (LoginErrors.isTransport(response)) {
                        showFormNetworkError(response);
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        // The pending flag is cleared above before this call on purpose.
                        // sendEmailCode returns at once while pending, so reversing the order
                        // would skip sending the registration code.
                        registrationID = response.str("registration_id");
                        otpPurpose = "register";
                        sendEmailCode();
                        return;
                    }
                    String textKey = LoginErrors.emailPasswordTextKey(response);
                    if ("emailAlreadyRegistered".equals(textKey)) {
                        showEmailTaken(response);
                        return;
                    }
                    if ("otpRateLimited".equals(textKey)) {
                        int retryAfterRate = LoginErrors.otpRetryAfter(response);
                        // Without a server value the limit text shows 60 seconds.
                        showFormError(response, textKey, "n", retryAfterRate > 0 ? retryAfterRate : 60);
                        return;
                    }
                    showFormError(response, TextUtils.isEmpty(textKey) ? "emailCredentialInvalid" : textKey);
                });
        });
    }

    private void showEmailTaken(ApiResponse response) {
        setError("");
        emailTaken = true;
        emailTakenMethods = new ArrayList<>();
        if (response != null && response.details != null) {
            JSONArray methods = response.details.optJSONArray("bound_methods");
            if (methods != null) {
                for (int i = 0; i < methods.length(); i++) {
                    // Entries are lowercased. A JSON null entry becomes the text "null".
                    emailTakenMethods.add(String.valueOf(methods.opt(i)).toLowerCase());
                }
            }
        }
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
    }

    private void loginWithTakenEmail() {
        // Switches to the sign-in code flow for the same email, discarding the typed password.
        password = "";
        clearEmailTaken();
        EmailRules.saveLastLoginEmail(email);
        otpPurpose = "signin";
        setScreen("email_input");
    }

    private void changeRegisterEmail() {
        email = "";
        clearEmailTaken();
        if (emailRegisterInput != null) {
            emailRegisterInput.setText("");
            Ui.showKeyboard(emailRegisterInput);
        }
    }

    private void clearEmailTaken() {
        emailTaken = false;
        emailTakenMethods = new ArrayList<>();
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
    }

    private void submitEmailForgot() {
        if (pending) {
            return;
        }
        email = EmailRules.normalize(email);
        if (!validEmail()) {
            setError(t("emailInvalid"));
            return;
        }
        otpPurpose = "reset";
        sendEmailCode();
    }

    private void submitEmailReset() {
        if (pending) {
            return;
        }
        if (!TextUtils.isEmpty(PasswordRules.policyError(newPassword))) {
            newPasswordTouched = true;
            if (bindPasswordHint != null) {
                bindPasswordHint.run();
            }
            return;
        }
        // A null confirmation never equals the new password and is reported as a mismatch.
        if (!newPassword.equals(confirmPassword)) {
            setError(t("passwordMismatch"));
            return;
        }
        setPending(true);
        setError("");
        if (TextUtils.isEmpty(resetToken)) {
            // Token was cleared by a previous expiry / failure; do not submit empty.
            setPending(false);
            setScreen("email_otp");
            setError(t("otpExpired"));
            return;
        }
        withInitializedLoginApp(()-> {
            ApiClient.post("/user/password/email/reset")
                .param("reset_token", resetToken)
                .param("password", newPassword)
                .param("idempotency_key", TextUtils.isEmpty(emailVerifyKey) ? LoginWidgets.idempotencyKey() : emailVerifyKey)
                .skipAccessToken()
                .timeout(30000)
                .risk(this)
                .execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    if (LoginErrors.isTransport(response)) {
                        showFormNetworkError(response);
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        resetToken = "";
                        password = newPassword;
                        newPassword = "";
                        confirmPassword = "";
                        showNewPassword = false;
                        otpPurpose = "signin";
                        ui.returnToAccountCenter = "";
                        setScreen("email_input");
                        // Same ordering rule: setPending(false) runs first, or the pending guard
                        // in submitEmailPasswordLogin would drop this automatic sign-in with the
                        // new password.
                        submitEmailPasswordLogin();
                        return;
                    }
                    LoginFailure failure = LoginFailure.normalize(response);
                    String code = LoginErrors.otpTextKey(response);
                    if ("otpExpired".equals(code)) {
                        // Clearing the token sends the next submit through the empty-token branch
                        // back to the code screen instead of posting an empty token.
                        resetToken = "";
                    }
                    // Shared OTP failure handling takes precedence. Only unhandled codes fall
                    // through to the form error.
                    if (handleOtpFailure(response, "email", failure)) {
                        return;
                    }
                    showFormError(response, LoginErrors.otpTextKey(response));
                });
        });
    }

    private void resendRegisterVerification() {
        otpPurpose = "register";
        setError("");
        sendEmailCode();
    }

    private void goEmailRegister() {
        clearEmailTaken();
        showPassword = false;
        agreementAccepted = true;
        password = "";
        emailNickname = "";
        errorMessage = "";
        otpPurpose = "register";
        setScreen("email_register");
    }

    private void goEmailForgot() {
        showPassword = false;
        showNewPassword = false;
        passwordTouched = false;
        newPasswordTouched = false;
        emailCheckState = "";
        emailCheckedValue = "";
        cancelEmailAvailabilityCheck();
        password = "";
        newPassword = "";
        confirmPassword = "";
        errorMessage = "";
        otpPurpose = "reset";
        setScreen("email_forgot");
    }

    private void sendEmailCode() {
        if (pending) {
            return;
        }
        email = EmailRules.normalize(email);
        if (!validEmail()) {
            setError(t("emailInvalid"));
            return;
        }
        EmailRules.saveLastLoginEmail(email);
        setPending(true);
        setError("");
        // Only "reset" maps to reset_password; both "register" and "signin" send sign_in, and a
        // registration is told apart only by the registration_id parameter below.
        String purpose = "reset".equals(otpPurpose) ? "reset_password" : "sign_in";
        String currentRegistrationID = "register".equals(otpPurpose) ? registrationID : "";
        // The idempotency key is reused while email, purpose and registration stay the same.
        String scope = email + " " + purpose + " " + currentRegistrationID;
        if (TextUtils.isEmpty(emailCreateKey) || !scope.equals(emailCreateKeyScope)) {
            emailCreateKey = LoginWidgets.idempotencyKey();
            emailCreateKeyScope = scope;
        }
        // The key is captured here so that later changes to emailCreateKey cannot alter a request
        // that is already in flight.
        String code = emailCreateKey;
        // The failed challenge is only quoted when resending after an invalid code. Otherwise an
        // empty id makes retry_after_invalid "0".
        String retryChallengeID = otpResendAfterInvalid ? challengeID : "";
        withInitializedLoginApp(()-> {
            ApiClient.Request request = ApiClient.post("/user/login/email/code")
                .param("email", email)
                .param("purpose", purpose)
                .param("idempotency_key", code)
                .param("retry_after_invalid", TextUtils.isEmpty(retryChallengeID) ? "0" : "1")
                .param("failed_challenge_id", retryChallengeID == null ? "" : retryChallengeID)
                .skipAccessToken();
            // Only set for the register purpose; sign-in and reset requests carry no
            // registration_id.
            if (!TextUtils.isEmpty(currentRegistrationID)) {
                request.param("registration_id", currentRegistrationID);
            }
            request.execute(response -> {
                if (!isAlive()) {
                    return;
                }
                if (LoginErrors.isTransport(response)) {
                    showFormNetworkError(response);
                    return;
                }
                setPending(false);
                if (response.ok()) {
                    JSONObject data = response.dataOrEmpty();
                    challengeID = data.optString("challenge_id", "");
                    // After a new code is sent, the create key and any earlier verify key and code
                    // are cleared, so the first verify for this challenge gets a fresh key.
                    emailCreateKey = "";
                    emailVerifyKey = "";
                    emailVerifyCode = "";
                    resetOtpAttemptState();
                    resetOtp();
                    setScreen("email_otp");
                    // Resend waits 60 seconds when the server gives no value. A missing expires_in
                    // yields 0.
                    startCountdown(optInt(data, "resend_after", 60), false);
                    startOtpValidCountdown(optInt(data, "expires_in", 0));
                    return;
                }
                String retryCode = LoginErrors.otpTextKey(response);
                int retryAfter = LoginErrors.otpRetryAfter(response);
                if ("otpExpired".equals(retryCode)) {
                    emailCreateKey = "";
                }
                if ("otpRateLimited".equals(retryCode)) {
                    startCountdown(retryAfter > 0 ? retryAfter : 60, true);
                }
                // The "n" placeholder gets the server retry delay, or 60 seconds when none is
                // given.
                showFormError(response, retryCode, "n", retryAfter > 0 ? retryAfter : 60);
            });
        });
    }

    private void emailInputChanged() {
        if (!TextUtils.isEmpty(errorMessage)) {
            setError("");
        }
        if (emailTaken) {
            clearEmailTaken();
        }
        // Only the state is cleared, not emailCheckedValue. Typing back a value already found
        // available or taken therefore skips the network check.
        emailCheckState = "";
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
        EmailRules.saveLastLoginEmail(email);
        // Availability is only checked on the registration screen.
        if ("email_register".equals(screen)) {
            scheduleEmailAvailabilityCheck();
        }
    }

    private void scheduleEmailAvailabilityCheck() {
        cancelEmailAvailabilityCheck();
        if (!validEmail()) {
            return;
        }
        emailCheckTimer = () -> {
            // Cleared before running so that cancelEmailAvailabilityCheck sees no pending timer.
            emailCheckTimer = null;
            runEmailAvailabilityCheck();
        };
        // 500 ms debounce: each edit cancels the previous timer, so only the last value in a burst
        // of typing is checked.
        root.postDelayed(emailCheckTimer, 500);
    }

    private void cancelEmailAvailabilityCheck() {
        if (emailCheckTimer != null && root != null) {
            root.removeCallbacks(emailCheckTimer);
            emailCheckTimer = null;
        }
    }

    private void emailBlurred() {
        // Leaving the field checks at once instead of waiting for the debounce.
        cancelEmailAvailabilityCheck();
        runEmailAvailabilityCheck();
    }

    private void runEmailAvailabilityCheck() {
        String checkedEmail = EmailRules.normalize(email);
        if (!validEmail() || emailTaken) {
            return;
        }
        if (!TextUtils.isEmpty(checkedEmail) && checkedEmail.equals(emailCheckedValue)) {
            return;
        }
        // Each check takes a new sequence number. Answers from earlier checks are then discarded
        // in the callback.
        int seq = ++emailCheckSeq;
        emailCheckState = "checking";
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
        ApiClient.post("/user/register/email/check")
            .param("email", checkedEmail)
            .skipAccessToken()
            .timeout(10000)
            .risk(this)
            .execute(response -> {
                // Responses of superseded checks are ignored.
                if (!isAlive() || seq != emailCheckSeq) {
                    return;
                }
                // Failed checks reset the indicator silently and do not record the email, so a
                // later edit or blur checks it again.
                if (LoginErrors.isTransport(response) || !response.ok()) {
                    emailCheckState = "";
                    if (bindEmailCheck != null) {
                        bindEmailCheck.run();
                    }
                    return;
                }
                JSONObject data = response.dataOrEmpty();
                // The server may send a boolean or the string "1".
                boolean available = data.optBoolean("available", false) || "1".equals(data.optString("available"));
                if (available) {
                    emailCheckedValue = checkedEmail;
                    emailCheckState = "available";
                    if (bindEmailCheck != null) {
                        bindEmailCheck.run();
                    }
                    return;
                }
                emailCheckState = "";
                if (bindEmailCheck != null) {
                    bindEmailCheck.run();
                }
                boolean taken = data.optBoolean("taken", false) || "1".equals(data.optString("taken"));
                if (taken) {
                    emailCheckedValue = checkedEmail;
                    // With no response the bound-method list stays empty.
                    showEmailTaken(null);
                }
            });
    }

    /**
     * A remembered email never overwrites one already entered.
     */
    private void restoreLastLoginEmail() {
        if (!TextUtils.isEmpty(email)) {
            return;
        }
        email = EmailRules.readLastLoginEmail();
    }

    /**
     * Parks the risk challenge and its listener, then shows the welcome screen with placeholder
     * account data. The challenge is mounted later by showEmbeddedRiskChallenge.
     */
    private void deferRegisterRiskChallenge(RiskChallenge challenge, RiskGate.Listener riskListener) {
        setPending(false);
        registrationRiskChallenge = challenge;
        registrationRiskListener = riskListener;
        registrationProfilePending = true;
        registrationProfileSubmitted = false;
        riskChallengeVisible = false;
        newAccountData = new JSONObject();
        try {
            newAccountData.put("email", email);
            newAccountData.put("is_new_account", true);
        } catch (Exception ignored) {}
        newAccountOptions = new LoginOptions("email");
        newAccountNickname = initialNewAccountName(newAccountData);
        setScreen("new_account_welcome");
    }

    private void showEmbeddedRiskChallenge(RiskChallenge challenge, RiskGate.Listener riskListener) {
        registrationRiskChallenge = challenge;
        riskChallengeVisible = true;
        mountTurnstile(challenge, riskListener);
    }

    private void mountTurnstile(RiskChallenge challenge, RiskGate.Listener riskListener) {
        // Only one card is mounted at a time; any earlier card is removed first.
        removeTurnstile();
        turnstileCard = new EmbeddedTurnstileCard(getContext(), challenge, riskListener,
            new EmbeddedTurnstileCard.Host() {
                @Override public void onRevealed(boolean revealed) {
                    riskChallengeRevealed = revealed;
                    if (behindChallengeDialog != null) {
                        // INVISIBLE hides the dialog behind the challenge but keeps its layout
                        // space.
                        behindChallengeDialog.setVisibility(revealed ? View.INVISIBLE : View.VISIBLE);
                    }
                }
                @Override public void onComplete() {
                    removeTurnstile();
                    registerRiskCompleted();
                }
                @Override public void onFailed(String message) {
                    removeTurnstile();
                    registerRiskFailed();
                }
            });
        // The card goes below the alert layer when one is present.
        int insertIndex = alertLayer != null ? root.indexOfChild(alertLayer) : root.getChildCount();
        Ui.raiseLayer(turnstileCard, 48.0F);
        root.addView(turnstileCard, Math.max(0, insertIndex));
        turnstileCard.start();
    }

    private void removeTurnstile() {
        if (turnstileCard != null) {
            root.removeView(turnstileCard);
        }
        turnstileCard = null;
    }

    private void registerRiskCompleted() {
        riskChallengeVisible = false;
        riskChallengeRevealed = false;
        if (behindChallengeDialog != null) {
            behindChallengeDialog.setVisibility(View.VISIBLE);
        }
        // The processing screen is shown only while the deferred registration profile is still
        // pending.
        if (registrationProfilePending) {
            setScreen("login_processing");
        }
    }

    private void registerRiskFailed() {
        riskChallengeVisible = false;
        riskChallengeRevealed = false;
        if (behindChallengeDialog != null) {
            behindChallengeDialog.setVisibility(View.VISIBLE);
        }
        setPending(false);
        // A risk failure during processing closes the whole dialog rather than returning to a
        // form.
        if ("login_processing".equals(screen)) {
            dismissToOrigin();
        }
    }

    private void verifyOtp() {
        // Only a complete six-digit code is sent, and never while an alert is shown.
        if (pending || otpCode.length() != 6 || !TextUtils.isEmpty(alertMessage)) {
            return;
        }
        if ("email_otp".equals(screen)) {
            // The verify key stays the same while the same six digits are resubmitted. Entering a
            // different code, for example 123456 after 654321, makes a new key.
            if (TextUtils.isEmpty(emailVerifyKey) || !otpCode.equals(emailVerifyCode)) {
                emailVerifyKey = LoginWidgets.idempotencyKey();
                emailVerifyCode = otpCode;
            }
            submitEmailOtp();
            return;
        }
        Map<String, String> payload = new HashMap<>();
        payload.put("mobile", mobile);
        payload.put("code", otpCode);
        performLogin("/user/login/yxdsmsmobile", payload, new LoginOptions("mobile"));
    }

    private void submitEmailOtp() {
        if (pending) {
            return;
        }
        // Reset codes go to the reset-token exchange instead of a login.
        if ("reset".equals(otpPurpose)) {
            submitPasswordResetCode();
            return;
        }
        LoginOptions options = new LoginOptions("email");
        options.epoch = LoginEpoch.current();
        setPending(true);
        provider = "email";
        lastLoginAttempt = new LoginAttempt();
        lastLoginAttempt.custom = "emailOtp";
        setScreen("login_processing");
        int loginGeneration = generation;
        withInitializedLoginApp(()-> {
            ApiClient.post("/user/login/email")
                .param("challenge_id", challengeID)
                .param("code", otpCode)
                .param("idempotency_key", emailVerifyKey)
                .skipAccessToken()
                .timeout(30000)
                .risk(this)
                .execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    if (LoginErrors.isTransport(response)) {
                        // Unlike the form flows, a transport error here goes through the
                        // authentication error path, because the screen has already switched to
                        // processing.
                        handleAuthenticationRequestError(response, loginGeneration, options);
                        return;
                    }
                    if (session().isCurrentLoginFlow(loginGeneration) && !LoginEpoch.stale(options.epoch)) {
                        if (response.ok()) {
                            loginSucceeded(response.dataOrEmpty(), options, loginGeneration);
                        } else {
                            loginFailed(response, loginGeneration, options);
                        }
                    }
                });
        });
    }

}
