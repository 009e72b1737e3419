package com.mivivan.sdk.ui.login;

import android.text.TextUtils;
import android.view.View;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.utils.YxdLog;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.json.JSONObject;

/** 登录外壳 Dialog。 */
public final class LoginShellDialog extends OverlayDialog implements RiskHost {

    private final LoginUiState ui = SessionManager.get().ui();

    // ==== 微件绑定 ====
    private Runnable bindPending, bindOtp, bindCountdown;

    private String screen, stageKind, errorMessage, provider;
    private boolean pending, resending, showPassword;
    private View stage;
    private int generation;
    private LoginAttempt lastLoginAttempt;
    private LoginOptions pendingLoginOptions;

    // ==== 跨页共享字段 ====
    private String password, challengeID, otpCode;
    private String email, otpPurpose;
    private String emailVerifyKey, emailVerifyCode;
    private String resetToken;
    private String alertMessage;
    private OtpInputView otpView;
    private EmbeddedTurnstileCard turnstileCard;

    private int otpAttemptsUsed;
    private boolean otpResendAfterInvalid;
    private boolean otpExpired;
    private boolean otpShake;

    private int countdown;
    private boolean clearErrorWhenCountdownEnds;
    private Runnable countdownTimer;
    private int otpValidSeconds;
    private long otpValidUntil;
    private Runnable otpValidTimer;

    private Runnable successTimer;
    private Runnable successExitTimer;
    private JSONObject loginSuccessData;
    private String loginSuccessMethod;
    private boolean loginSuccessIsNewAccount;
    private boolean successLeaving;

    // ==== 注册 / 新用户（welcome 页）====
    private JSONObject newAccountData;
    private LoginOptions newAccountOptions;
    private String newAccountNickname;
    private boolean registrationProfilePending;
    private boolean registrationProfileSubmitted;
    private RiskChallenge registrationRiskChallenge;
    private RiskGate.Listener registrationRiskListener;
    private boolean riskChallengeVisible;

    // ==== OTP 页共享动作 ====

    private void submitPasswordResetCode() {
        setPending(true); setError("");
        withInitializedLoginApp(() -> ApiClient.post("/user/password/email/verify")
                .param("challenge_id", challengeID)
                .param("code", otpCode)
                .param("idempotency_key", TextUtils.isEmpty(emailVerifyKey)
                        ? LoginWidgets.idempotencyKey() : emailVerifyKey)
                .skipAccessToken()
                .timeout(30000)
                .risk(this)
                .execute(response -> {
            if (!isAlive()) return;
            // Transport failures leave through showFormNetworkError before setPending(false) below
            // is reached.
            if (LoginErrors.isTransport(response)) {
                showFormNetworkError(response); return;
            }
            setPending(false);
            if (response.ok()) {
                resetToken = response.str("reset_token");
                // A success without reset_token is shown as an error instead of moving on to
                // email_reset.
                if (TextUtils.isEmpty(resetToken)) {
                    showFormError(response, "otpServiceUnavailable"); return;
                }
                // Remember which code produced the reset token.
                emailVerifyCode = otpCode;
                setError("");
                setScreen("email_reset");
                return;
            }
            // A true result means handleOtpFailure already handled the error, so the generic
            // message is skipped.
            if (handleOtpFailure(response, "email", LoginFailure.normalize(response))) return;
            showFormError(response, LoginErrors.otpTextKey(response));
        }));
    }

    private void resendOtp() {
        if (pending) return;
        resending = true;
        if ("email_otp".equals(screen)) sendEmailCode(); else sendMobileCode();
        // Resending stays set only if the send left the dialog pending.
        if (!pending) resending = false;
        if (bindPending != null) bindPending.run();
    }

    private void resetOtpAttemptState() {
        otpAttemptsUsed = 0;
        otpResendAfterInvalid = false;
        otpExpired = false;
    }

    private void resetOtp() {
        otpCode = "";
        if (otpView != null) otpView.clear();
        setError("");
        if (bindOtp != null) bindOtp.run();
        // Focus is posted so it runs after the rebind, and it is skipped while an alert is
        // showing.
        root.post(() -> { if (otpView != null && TextUtils.isEmpty(alertMessage)) otpView.focus(); });
    }

    private void showOtpAlert(String reason) {
        setScreen("mobile".equals(provider) ? "mobile_otp" : "email_otp");
        otpCode = "";
        if (otpView != null) otpView.clear();
        setError("");
        if (bindOtp != null) bindOtp.run();
        alertMessage = reason;
        showAlertLayer();
    }

    private void dismissOtpAlert() {
        alertMessage = "";
        hideAlertLayer();
        otpShake = true;
        if (otpView != null) { otpView.setError(true); otpView.shake(); }
        // The shake styling lasts 200 ms, then the error state again follows whether an error
        // message exists.
        root.postDelayed(() -> { otpShake = false;
            if (otpView != null) otpView.setError(!TextUtils.isEmpty(errorMessage)); }, 200L);
        root.post(() -> { if (otpView != null) otpView.focus(); });
    }

    private void startOtpValidCountdown(int seconds) {
        clearOtpValidCountdown();
        // A count of zero or less leaves the validity countdown cleared.
        if (seconds <= 0) return;
        // The multiply is in long, so large second counts cannot overflow int.
        otpValidUntil = System.currentTimeMillis() + seconds * 1000L;
        otpValidSeconds = seconds;
        otpValidTimer = new Runnable() { public void run() {
            // Every pass checks that it is still the current timer, so a timer that was replaced
            // or cleared stops itself even if its post was never removed.
            if (otpValidTimer != this || !isAlive()) return;
            tickOtpValidCountdown();
            // The tick may have cleared or replaced the timer, so only reschedule while this
            // runnable is still current.
            if (otpValidTimer == this) root.postDelayed(this, 1000L);
        } };
        root.postDelayed(otpValidTimer, 1000L);
        if (bindCountdown != null) bindCountdown.run();
    }

    private void tickOtpValidCountdown() {
        // Time left comes from the stored deadline, not from counting ticks, so late posts cannot
        // drift it. Example: 1500 ms left gives 2, and 0 or less expires the code.
        int left = (int) Math.ceil((otpValidUntil - System.currentTimeMillis()) / 1000.0);
        if (left > 0) {
            otpValidSeconds = left;
            if (bindCountdown != null) bindCountdown.run();
            return;
        }
        clearOtpValidCountdown();
        // Only the email OTP page expires locally; on any other screen the countdown just clears.
        if ("email_otp".equals(screen)) expireEmailOtpLocally();
    }

    private void expireEmailOtpLocally() {
        // Blanking the key makes the next verify request use a fresh idempotency key, because an
        // expired code must not reuse the old one.
        emailVerifyKey = "";
        emailVerifyCode = "";
        otpResendAfterInvalid = true;
        otpExpired = true;
        clearCountdown();
        otpCode = "";
        if (otpView != null) otpView.clear();
        setError(t("otpExpired"));
        if (bindOtp != null) bindOtp.run();
    }

    private void clearOtpValidCountdown() {
        if (otpValidTimer != null && root != null) root.removeCallbacks(otpValidTimer);
        otpValidTimer = null;
        otpValidSeconds = 0;
        otpValidUntil = 0;
        if (bindCountdown != null) bindCountdown.run();
    }

    private void goEmailLogin() {
        clearEmailTaken();
        password = ""; errorMessage = ""; showPassword = false; otpPurpose = "signin";
        setScreen("email_input");
    }

    private void registerAnotherEmail() { email = ""; goEmailRegister(); }

    private void startCountdown(int seconds, boolean clearErrorWhenEnd) {
        if (countdownTimer != null) root.removeCallbacks(countdownTimer);
        countdown = seconds;
        clearErrorWhenCountdownEnds = clearErrorWhenEnd;
        countdownTimer = new Runnable() { public void run() {
            // A stale or replaced countdown runnable exits without touching state.
            if (countdownTimer != this || !isAlive()) return;
            countdown--;
            if (countdown <= 0) {
                countdown = 0;
                countdownTimer = null;
                if (clearErrorWhenCountdownEnds) setError("");
                clearErrorWhenCountdownEnds = false;
            } else root.postDelayed(this, 1000L);
            if (bindCountdown != null) bindCountdown.run();
        } };
        root.postDelayed(countdownTimer, 1000L);
        if (bindCountdown != null) bindCountdown.run();
    }

    private void clearCountdown() {
        // Clearing the resend countdown also stops the OTP validity countdown.
        clearOtpValidCountdown();
        if (countdownTimer != null && root != null) root.removeCallbacks(countdownTimer);
        countdownTimer = null;
        countdown = 0;
        clearErrorWhenCountdownEnds = false;
        if (bindCountdown != null) bindCountdown.run();
    }

    private static final class LoginAttempt {
        String path = "", custom = "";
        Map<String, String> payload = new HashMap<>();
        LoginOptions options;
    }

    // ==== 登录请求 / 结果处理 ====

    private void performLogin(String path, Map<String, String> payload, LoginOptions options) {
        if (pending) return;
        // The caller's options are copied before being stamped with the epoch, so they are never
        // changed.
        final LoginOptions generated = options == null ? new LoginOptions() : options.copy();
        generated.epoch = LoginEpoch.current();
        lastLoginAttempt = new LoginAttempt();
        lastLoginAttempt.path = path;
        lastLoginAttempt.payload = new HashMap<>(payload == null ? new HashMap<>() : payload);
        lastLoginAttempt.options = generated.copy();
        setPending(true);
        provider = generated.method;
        setScreen("login_processing");
        // The flow generation is captured at send time; a response that arrives after a newer flow
        // or epoch is dropped below.
        final int generation = this.generation;
        post(path, payload, generated.timeout, generated.useRegisterRisk, response -> {
            // Transport errors are handled before the staleness check, with the captured
            // generation passed along.
            if (LoginErrors.isTransport(response)) {
                handleAuthenticationRequestError(response, generation, generated);
                return;
            }
            if (!session().isCurrentLoginFlow(generation) || LoginEpoch.stale(generated.epoch)) return;
            if (response.ok()) loginSucceeded(response.dataOrEmpty(), generated, generation);
            else loginFailed(response, generation, generated);
        });
    }

    private boolean saveLogin(JSONObject data, LoginOptions options, boolean newUserLogin) {
        try {
            session().saveLoginResult(data, options.toSave(newUserLogin));
            return true;
        } catch (SessionManager.StaleLoginException stale) {
            YxdLog.LogInfo("LoginShell", "login result discarded: " + stale.getMessage());
            return false;
        }
    }

    private void loginSucceeded(JSONObject data, LoginOptions options, int generation) {
        // A negative epoch skips the epoch staleness check; the flow generation is always checked.
        if (!session().isCurrentLoginFlow(generation)
                || (options != null && options.epoch >= 0 && LoginEpoch.stale(options.epoch))) return;
        setPending(false);
        pendingLoginOptions = null;
        ui.manualLoginConfirmed = true;
        if (options != null && options.visitor) {
            Prefs.put("guest_account", options.account == null ? "" : options.account);
            Prefs.put("guest_password", options.password == null ? "" : options.password);
        }
        // 新注册的邮箱账号先进入 welcome 页设置昵称
        if (options != null && "email".equals(options.method) && data != null
                && data.optBoolean("is_new_account", false)) {
            // Read the submitted flag before the registration state is reset. A nickname already
            // sent during the risk step wins over the server's or derived name.
            boolean profileSubmitted = registrationProfileSubmitted;
            String submittedName = newAccountNickname == null ? "" : newAccountNickname.trim();
            registrationRiskChallenge = null;
            registrationRiskListener = null;
            registrationProfilePending = false;
            registrationProfileSubmitted = false;
            riskChallengeVisible = false;
            newAccountData = data;
            newAccountOptions = options;
            newAccountNickname = profileSubmitted
                    ? submittedName : initialNewAccountName(data);
            // This first save marks the login as a new user, and a stale result stops here before
            // any screen change.
            if (!saveLogin(data, options, true)) return;
            // The options are re-stamped with the current epoch, so finishNewAccount measures
            // staleness from this save and not from the request start.
            newAccountOptions = options.copy();
            newAccountOptions.epoch = LoginEpoch.current();
            if (profileSubmitted) {
                try { newAccountData.put("nick_name", submittedName); } catch (Exception ignored) { }
                ApiClient.post("/user/nickname/set").param("nickname", submittedName).execute(response -> {
                    if (!isAlive()) return;
                    // The account is finished whatever the nickname response is.
                    finishNewAccount();
                });
                return;
            }
            setScreen("new_account_welcome");
            return;
        }
        if (!saveLogin(data, options == null ? new LoginOptions() : options, false)) return;
        showLoginSuccess(data, options, false);
    }

    private void showLoginSuccess(JSONObject data, LoginOptions options, boolean isNewAccount) {
        ui.fromAccountSwitch = false;
        loginSuccessData = data == null ? new JSONObject() : data;
        loginSuccessMethod = options != null && !TextUtils.isEmpty(options.method) ? options.method
                : (!TextUtils.isEmpty(provider) ? provider : "account");
        Object created = loginSuccessData.opt("is_new_account");
        String value = created == null ? "" : String.valueOf(created);
        // is_new_account counts when it is boolean true, "true" or 1.
        loginSuccessIsNewAccount = isNewAccount || "true".equals(value) || "1".equals(value);
        successLeaving = false;
        setScreen("login_success");
        scheduleLoginSuccessExit();
    }

    private void prepareAutomaticLoginSuccess() {
        User user = session().user();
        loginSuccessData = user.toJson();
        loginSuccessMethod = !TextUtils.isEmpty(user.loginMethod()) ? user.loginMethod()
                : (!TextUtils.isEmpty(lastMethod()) ? lastMethod() : "account");
        loginSuccessIsNewAccount = false;
        scheduleLoginSuccessExit();
    }

    private void scheduleLoginSuccessExit() {
        // Cancel any earlier exit sequence so only one dismiss and enterGame can run.
        if (successTimer != null) root.removeCallbacks(successTimer);
        if (successExitTimer != null) root.removeCallbacks(successExitTimer);
        successLeaving = false;
        successTimer = () -> {
            successTimer = null;
            if (!isAlive()) return;
            successLeaving = true;
            if (stage != null && "banner".equals(stageKind)) Anim.bannerOut(stage, null);
            successExitTimer = () -> {
                successExitTimer = null;
                if (!isAlive()) return;
                dismiss();
                LoginMgr.getInstance().enterGame(false);
            };
            root.postDelayed(successExitTimer, 280L);
        };
        // The success screen shows for 3000 ms, then the banner gets 280 ms to animate out before
        // dismiss.
        root.postDelayed(successTimer, 3000L);
    }

    private void openAccountCenterFromSuccess() {
        // Stop the pending exit so the game is not entered after the account center opens.
        if (successTimer != null) root.removeCallbacks(successTimer);
        if (successExitTimer != null) root.removeCallbacks(successExitTimer);
        successTimer = null;
        successExitTimer = null;
        ui.userSessionCheck = true;
        ui.screen = "login_methods";
        if (Sdk.get().appInfo().floatBar()) ui.floatShow = 1;
        LoginMgr.getInstance().openAccountCenter("");
        dismiss();
    }

    // ==== 注册 / 新用户（welcome 页）====

    private String randomNewAccountName() {
        // 10000 plus 0..89999 always gives five digits, for example Player_42817.
        return "Player_" + (10000 + new Random().nextInt(90000));
    }

    private String initialNewAccountName(JSONObject data) {
        String nick = data == null ? "" : ServerText.decode(data.optString("nick_name", "")).trim();
        // A server nickname is kept only if it has at least 2 code points.
        if (LoginWidgets.codePointLength(nick) >= 2) return nick;
        String email = data == null ? "" : ServerText.decode(data.optString("email", ""));
        // Only ASCII letters, digits and underscore are kept, and the result is cut to 20 chars.
        // Example: "a.b@x" gives "ab". An empty email leaves "" and falls back to a random name.
        String local = email.split("@")[0].replaceAll("[^A-Za-z0-9_]", "");
        if (local.length() > 20) local = local.substring(0, 20);
        return local.length() >= 2 ? local : randomNewAccountName();
    }

    private void rerollNewAccountName() {
        setError("");
        newAccountNickname = randomNewAccountName();
        if (bindOtp != null) bindOtp.run();
    }

    private boolean validNewAccountName() {
        int length = LoginWidgets.codePointLength(newAccountNickname == null ? "" : newAccountNickname.trim());
        // A valid name has 2 to 20 code points after trimming, inclusive.
        return length >= 2 && length <= 20;
    }

    private void startNewAccount() {
        if (pending || newAccountData == null) return;
        if (!validNewAccountName()) {
            setError(t("nicknameInvalid"));
            return;
        }
        String name = newAccountNickname.trim();
        // While the registration risk step is pending, submitting shows the challenge instead of
        // calling the nickname API. The name is marked as submitted so loginSucceeded sends it
        // afterwards.
        if (registrationProfilePending && registrationRiskChallenge != null && registrationRiskListener != null) {
            newAccountNickname = name;
            registrationProfileSubmitted = true;
            setPending(true);
            setError("");
            riskChallengeVisible = true;
            RiskGate.Listener listener = registrationRiskListener;
            // The listener is taken once, so the challenge cannot be mounted twice.
            registrationRiskListener = null;
            mountTurnstile(registrationRiskChallenge, listener);
            return;
        }
        setPending(true);
        setError("");
        ApiClient.post("/user/nickname/set").param("nickname", name).execute(response -> {
            if (!isAlive()) return;
            if (response.isNetworkError()) {
                setPending(false);
                setError(t("networkError"));
            } else if (!response.ok()) {
                setPending(false);
                setError(TextUtils.isEmpty(response.message) ? t("operationFailed") : response.message);
            } else {
                newAccountNickname = name;
                try { newAccountData.put("nick_name", name); } catch (Exception ignored) { }
                setPending(false);
                finishNewAccount();
            }
        });
    }

    private void laterNewAccount() {
        if (registrationProfilePending) {
            // An invalid name is replaced with a random one so validation passes and registration
            // is not blocked.
            if (!validNewAccountName()) newAccountNickname = randomNewAccountName();
            startNewAccount();
        } else {
            finishNewAccount();
        }
    }

    private void finishNewAccount() {
        // Nothing is saved while a request is pending or after the login epoch has moved on.
        if (newAccountData == null || pending
                || newAccountOptions == null || LoginEpoch.stale(newAccountOptions.epoch)) return;
        if (!saveLogin(newAccountData, newAccountOptions, false)) return;
        showLoginSuccess(newAccountData, newAccountOptions, true);
    }

    private void checkAnotherEmail() {
        if (pending) return;
        setPending(true);
        // A new flow generation makes in-flight responses from the abandoned registration get
        // ignored.
        generation = session().beginLoginFlow("email_input");
        if (turnstileCard != null) {
            turnstileCard.abandon("email registration canceled");
            removeTurnstile();
        }
        if (registrationRiskListener != null) {
            RiskGate.Listener listener = registrationRiskListener;
            // The field is cleared before onCanceled so cancellation fires only once.
            registrationRiskListener = null;
            listener.onCanceled();
        }
        registrationRiskChallenge = null;
        registrationProfilePending = false;
        registrationProfileSubmitted = false;
        riskChallengeVisible = false;
        // Log out the session that was saved for the new account before returning to email input.
        session().logoutCurrentSession(null);
        newAccountData = null;
        newAccountOptions = null;
        challengeID = ""; otpCode = ""; errorMessage = "";
        setScreen("email_input");
        setPending(false);
    }
}
