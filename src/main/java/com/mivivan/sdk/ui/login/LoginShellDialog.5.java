package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.internal.InitMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.net.ApiCallback;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.session.EmailRules;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.LoginResultCallback;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.ui.support.ContactServiceDialog;
import com.mivivan.sdk.utils.YxdLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private static LoginShellDialog current;

    private final LoginUiState ui = SessionManager.get().ui();

    private String initStatus;
    private String initError;
    private List<LoginMethods.Method> loginMethods;
    private String screen;
    private String provider;
    private String account;
    private String password;
    private String mobile;
    private String email;
    private String otpPurpose;
    private boolean pending;
    private boolean otpResendAfterInvalid;
    private int generation;
    private boolean switchTargetActivated;
    private LoginOptions pendingLoginOptions;
    private String errorMessage;
    private JSONObject failureDetails;
    private String traceId;
    private String traceCode;
    private String alertMessage;
    private View alertLayer;

    private OtpInputView otpView;

    /**
     * Any existing alert is removed first, so at most one alert layer is attached.
     */
    private void showAlertLayer() {
        hideAlertLayer();
        Context context = getContext();
        FrameLayout layer = new FrameLayout(context);
        // -1, -1 is MATCH_PARENT in both directions, so the scrim covers the whole dialog.
        layer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        layer.setBackgroundColor(Tokens.SCRIM_SHEET);
        // A clickable scrim consumes touches so controls underneath cannot be pressed.
        layer.setClickable(true);
        Ui.raiseLayer(layer, 64.0F);
        // Focus and the keyboard are dropped so the keyboard does not cover the alert card.
        if (otpView != null) {
            otpView.blur();
        }
        Ui.hideKeyboard(root);

        LinearLayout card = LoginWidgets.dialogCard(context, 0, 322, 22, 26);
        LoginWidgets.add(card, LoginWidgets.failureMark(context, "!"), 0.0F);
        LoginWidgets.add(card, LoginWidgets.dialogTitle(context, alertMessage), 14.0F);
        TextView confirm = LoginWidgets.primary(context, t("dialogConfirm"));
        LoginWidgets.height(confirm, 48);
        confirm.setOnClickListener(v -> dismissOtpAlert());
        LoginWidgets.add(card, confirm, 14.0F);
        layer.addView(card);
        root.addView(layer);
        Anim.dialogIn(card);
        alertLayer = layer;
    }

    private void hideAlertLayer() {
        if (alertLayer != null) {
            root.removeView(alertLayer);
        }
        alertLayer = null;
    }

    private List<String[]> savedAccounts() {
        return new ArrayList<>();
    }

    private void useSavedAccount(String value, String secret) {
        // Null values become empty strings so the fields never hold null.
        account = value == null ? "" : value;
        password = secret == null ? "" : secret;
        render();
    }

    private void loadInitConfig() {
        // The method list is emptied and rendered so the loading state shows while init runs.
        initStatus = "loading";
        initError = "";
        loginMethods = new ArrayList<>();
        render();
        InitMgr.getInstance().initializeLoginApp(new InitMgr.InitCallback() {
            @Override
            public void onReady() {
                if (!isAlive()) {
                    return;
                }
                loginMethods = LoginMethods.order(Sdk.get().appInfo());
                initStatus = "ready";
                initError = "";
                restoreLastLoginEmail();
                render();
                activateAccountSwitchTarget();
            }

            @Override
            public void onFailed(String message) {
                if (!isAlive()) {
                    return;
                }
                initStatus = "error";
                initError = TextUtils.isEmpty(message) ? t("initFailed") : message;
                render();
            }
        });
    }

    /**
     * Runs request only after the login app is initialized. The method list is re-read on every
     * success, but the screen is re-rendered only when the status actually changes to "ready".
     */
    private void withInitializedLoginApp(Runnable request) {
        InitMgr.getInstance().initializeLoginApp(new InitMgr.InitCallback() {
            @Override
            public void onReady() {
                if (!isAlive()) {
                    return;
                }
                loginMethods = LoginMethods.order(Sdk.get().appInfo());
                boolean changed = !"ready".equals(initStatus);
                initStatus = "ready";
                initError = "";
                if (changed) {
                    render();
                }
                request.run();
            }

            @Override
            public void onFailed(String message) {
                if (!isAlive()) {
                    return;
                }
                // The request never ran, so the pending state it set is cleared here.
                setPending(false);
                initStatus = "error";
                initError = TextUtils.isEmpty(message) ? t("initFailed") : message;
                render();
            }
        });
    }

    private void selectMethod(String name) {
        // Names are matched in lower case. A null name becomes "" and reaches startProvider.
        startSelectedMethod(name == null ? "" : name.toLowerCase());
    }

    private void startSelectedMethod(String value) {
        provider = value;
        setError("");
        if ("account".equals(value)) {
            setScreen("yxd_account_login");
        } else if ("mobile".equals(value)) {
            setScreen("mobile_input");
        } else if ("email".equals(value)) {
            restoreLastLoginEmail();
            setScreen("email_input");
        } else if ("guest".equals(value)) {
            loginGuest();
        } else {
            startProvider(value);
        }
    }

    /**
     * One-shot. The flag and the cleared ui.switchTarget keep a repeated init success from opening
     * the switch target twice.
     */
    private void activateAccountSwitchTarget() {
        if (switchTargetActivated) {
            return;
        }
        DeviceAccount target = ui.switchTarget;
        if (target == null || TextUtils.isEmpty(target.provider)) {
            return;
        }
        switchTargetActivated = true;
        ui.switchTarget = null;
        ui.fromAccountSwitch = true;
        openSwitchTargetWithFallback(target);
    }

    private void openSwitchTargetWithFallback(DeviceAccount target) {
        if (!methodEnabled(target.provider)) {
            dismissToOrigin();
            setError(t("switchProviderUnavailable"));
            SdkToast.show(t("switchProviderUnavailable"));
            return;
        }
        openAccountSwitchTarget(target);
    }

    private void resumeSwitchTarget(DeviceAccount target) {
        provider = target.provider;
        setPending(true);
        setScreen("login_processing");
        int gen = generation;
        SaveOptions options = new SaveOptions();
        options.deferCallback = true;
        options.method = target.provider;
        options.preserveMethod = true;
        // deferCallback and preserveMethod keep the switch target's provider and hold the game
        // callback until the success screen runs.
        session().resumeDeviceSession(target.userId, options, new LoginResultCallback() {
            @Override
            public void onSuccess(User user) {
                if (!isAlive() || gen != generation) {
                    return;
                }
                setPending(false);
                ui.manualLoginConfirmed = true;
                presentQuickLoginSuccess(user.toJson(), target.provider);
            }

            @Override
            public void onFailure(ApiResponse response) {
                if (!isAlive() || gen != generation) {
                    return;
                }
                setPending(false);
                // The fallback ends in openAccountSwitchTarget, never resumeSwitchTarget, so a
                // failed resume cannot loop.
                openSwitchTargetWithFallback(target);
            }
        });
    }

    private void openAccountSwitchTarget(DeviceAccount target) {
        String targetProvider = target.provider == null ? "" : target.provider;
        if ("email".equals(targetProvider)) {
            // The dedicated email field is preferred, and the account field is used when it is
            // empty.
            email = !TextUtils.isEmpty(target.email) ? target.email : target.account;
            if (!TextUtils.isEmpty(email)) {
                EmailRules.saveLastLoginEmail(email);
            }
            provider = "email";
            setScreen("email_input");
            return;
        }
        if ("account".equals(targetProvider)) {
            account = target.account == null ? "" : target.account;
            // The password is always cleared when switching to an account login, so it must be
            // typed again.
            password = "";
            provider = "account";
            setScreen("yxd_account_login");
            return;
        }
        if ("mobile".equals(targetProvider)) {
            mobile = target.account == null ? "" : target.account;
            provider = "mobile";
            setScreen("mobile_input");
            return;
        }
        if ("guest".equals(targetProvider)) {
            // Only the guest account stored on this device can be signed in again directly.
            String guestAccount = Prefs.get("guest_account");
            boolean fastGuest = !TextUtils.isEmpty(guestAccount) && guestAccount.equals(target.account);
            if (fastGuest) {
                selectMethod("guest");
            } else {
                dismissToOrigin();
                setError(t("switchGuestUnavailable"));
                SdkToast.show(t("switchGuestUnavailable"));
            }
            return;
        }
        // Any other provider, including an empty one, goes through the generic method start.
        startSelectedMethod(targetProvider);
    }

    private void showMethods() {
        setPending(false);
        provider = "";
        ui.returnToAccountCenter = "";
        resetOtpAttemptState();
        pendingLoginOptions = null;
        errorMessage = "";
        failureDetails = new JSONObject();
        traceId = "";
        traceCode = "";
        ui.failureDetails = new JSONObject();
        ui.traceId = "";
        ui.pendingCancellation = null;
        setScreen("login_methods");
        // Starting a new login flow replaces generation, so callbacks still holding the old value
        // find isCurrentLoginFlow false and drop their results.
        generation = session().beginLoginFlow("login_methods");
    }

    private void continueQuickLogin() {
        if (pending) {
            return;
        }
        // Captured before any async work. Each callback compares these against the live flow and
        // epoch and ignores responses that arrive after the user left or restarted the flow.
        int gen = generation;
        int epoch = LoginEpoch.current();
        DeviceAccount target = quickAccount();
        // The provider comes from the target account, then from the current user's login method,
        // and defaults to "account" when both are empty.
        String value = LoginMethods.normalize(!TextUtils.isEmpty(target.provider)
                ? target.provider
                : !TextUtils.isEmpty(session().user().loginMethod()) ? session().user().loginMethod() : "account");
        LoginOptions options = new LoginOptions(value);
        options.epoch = epoch;
        // With auto-login off, only a guest may continue directly. Other providers reopen their
        // form prefilled with the target account.
        if (!session().autoLoginEnabled(target.userId) && !"guest".equals(value)) {
            openAccountSwitchTarget(target);
            return;
        }
        if (session().hasUsableLocalSession()) {
            setPending(true);
            provider = value;
            setScreen("login_processing");
            withInitializedLoginApp(() -> {
                User user = session().user();
                String deviceId = user.deviceId();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = Sdk.get().deviceId();
                }
                ApiClient.post("/user/login/quick").param("provider", value).param("session_id", user.sessionId())
                        .param("device_id", deviceId).timeout(30000).skipRefreshRetry().execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    if (!session().isCurrentLoginFlow(gen) || LoginEpoch.stale(epoch)) {
                        return;
                    }
                    if (response.isNetworkError()) {
                        if (session().hasUsableRefreshSession()) {
                            session().refreshLogin(SaveOptions.preserve(epoch).defer(), new LoginResultCallback() {
                                @Override
                                public void onSuccess(User refreshed) {
                                    if (!isAlive()) {
                                        return;
                                    }
                                    setPending(false);
                                    ui.manualLoginConfirmed = true;
                                    presentQuickLoginSuccess(refreshed.toJson(), value);
                                }

                                @Override
                                public void onFailure(ApiResponse refreshResponse) {
                                    if (!isAlive()) {
                                        return;
                                    }
                                    handleAuthenticationRequestError(refreshResponse, gen, options);
                                    if (session().isCurrentLoginFlow(gen) && !LoginEpoch.stale(epoch)) {
                                        setPending(false);
                                    }
                                }
                            });
                            return;
                        }
                        handleAuthenticationRequestError(response, gen, options);
                    } else if (response.ok()) {
                        completeQuickLogin(response.dataOrEmpty(), value, gen, epoch);
                    } else {
                        loginFailed(response, gen, options);
                    }
                    // Pending is only cleared while this flow is still current, since a newer flow
                    // owns the pending state.
                    if (session().isCurrentLoginFlow(gen) && !LoginEpoch.stale(epoch)) {
                        setPending(false);
                    }
                });
            });
            return;
        }
        // With no usable local session, resuming the stored device session is tried next. Opening
        // the form is the last resort.
        if (session().canResumeDeviceSession(target.userId)) {
            resumeSwitchTarget(target);
            return;
        }
        openAccountSwitchTarget(target);
    }

    private void completeQuickLogin(JSONObject data, String value, int gen, int epoch) {
        if (!session().isCurrentLoginFlow(gen) || LoginEpoch.stale(epoch)) {
            return;
        }
        ui.fromAccountSwitch = false;
        setPending(false);
        pendingLoginOptions = null;
        ui.manualLoginConfirmed = true;
        // The callback is deferred so the game is notified only after the success screen is shown,
        // from presentQuickLoginSuccess.
        SaveOptions options = SaveOptions.preserve(epoch);
        options.method = value;
        options.source = "quick";
        options.deferCallback = true;
        try {
            session().saveLoginResult(data, options);
        } catch (SessionManager.StaleLoginException e) {
            YxdLog.LogInfo("LoginShell", "quick login result discarded: " + e.getMessage());
            return;
        }
        presentQuickLoginSuccess(data, value);
    }

    private void presentQuickLoginSuccess(JSONObject data, String value) {
        ui.fromAccountSwitch = false;
        LoginOptions options = new LoginOptions(value);
        options.preserveMethod = true;
        options.source = "quick";
        showLoginSuccess(data, options, false);
        // Posted to run after the current UI pass. The user is read at run time, so it reflects
        // what saveLoginResult stored.
        root.post(() -> session().notifyLoginSuccess(session().user()));
    }

    private void openSupport() {
        ContactServiceDialog.open(activity);
    }

    private void back() {
        // The OTP screen steps back to whichever email form started it, chosen by otpPurpose.
        if ("email_otp".equals(screen)) {
            String emailInputScreen = "email_input";
            if ("register".equals(otpPurpose)) {
                emailInputScreen = "email_register";
            } else if ("reset".equals(otpPurpose)) {
                emailInputScreen = "email_forgot";
            }
            setScreen(emailInputScreen);
            return;
        }
        // A reset opened from the account center returns there instead of to email sign-in.
        if ("email_forgot".equals(screen) && !TextUtils.isEmpty(ui.returnToAccountCenter)) {
            returnToAccountCenter();
            return;
        }
        if ("email_register".equals(screen) || "email_forgot".equals(screen) || "email_pending".equals(screen)) {
            otpPurpose = "signin";
            setScreen("email_input");
            setError("");
        } else if ("email_reset".equals(screen)) {
            setScreen("email_otp");
        } else if ("mobile_otp".equals(screen)) {
            setScreen("mobile_input");
        } else if ("yxd_account_register".equals(screen)) {
            setScreen("yxd_account_login");
        } else if ("account_switch".equals(screen)) {
            close();
        } else {
            goToOrigin();
        }
    }

    private void returnToAccountCenter() {
        String accountView = ui.returnToAccountCenter;
        ui.returnToAccountCenter = "";
        ui.accountCenterView = TextUtils.isEmpty(accountView) ? "hub" : accountView;
        ui.screen = "login_methods";
        otpPurpose = "signin";
        errorMessage = "";
        LoginMgr.getInstance().openAccountCenter(ui.accountCenterView);
        dismiss();
    }

    /**
     * There are three exits. A return to the account center enters the game. Otherwise the dialog
     * goes back to the origin screen. Failing that, the flow is cancelled, any pending game
     * callback gets onLoginFail, and the game is entered only if a session is still logged in.
     */
    private void close() {
        if (!TextUtils.isEmpty(ui.returnToAccountCenter)) {
            ui.returnToAccountCenter = "";
            ui.screen = "login_methods";
            otpPurpose = "signin";
            errorMessage = "";
            LoginMgr.getInstance().enterGame(true);
            dismiss();
        } else if (goToOrigin()) {
            return;
        } else {
            // The flow restarts first so any in-flight response for the cancelled attempt is
            // ignored.
            generation = session().beginLoginFlow("login_methods");
            ui.fromAccountSwitch = false;
            ui.switchFromUserId = "";
            session().abandonAccountSwitchLogout();
            if (session().hasCallbackHandler()) {
                session().setCallbackHandler(null);
                YxdSdkImpl.getInstance().onLoginFail("login canceled");
            }
            if (session().logged()) {
                LoginMgr.getInstance().enterGame(true);
                dismiss();
            } else {
                showMethods();
            }
        }
    }

    private String originScreen() {
        // The switch list is the origin only when it was entered from account switching and this
        // device still has accounts to show.
        return ui.fromAccountSwitch && !deviceAccounts().isEmpty() ? "account_switch" : "login_methods";
    }

    private void dismissToOrigin() {
        if ("account_switch".equals(originScreen())) {
            goToOrigin();
        } else {
            showMethods();
        }
    }

    /**
     * Returns false when already on the origin screen. close() then cancels the login flow
     * instead.
     */
    private boolean goToOrigin() {
        String origin = originScreen();
        if (origin.equals(screen)) {
            return false;
        }
        if ("login_methods".equals(origin)) {
            showMethods();
        } else {
            setPending(false);
            provider = "";
            errorMessage = "";
            resetOtpAttemptState();
            setScreen(origin);
        }
        return true;
    }

    private void chooseSwitchAccount(DeviceAccount target) {
        if (pending || target == null) {
            return;
        }
        openSwitchTargetWithFallback(target);
    }

    private void post(String path, Map<String, String> params, int timeout, boolean risk, ApiCallback callback) {
        // Every call carries a new idempotency key and is sent without an access token. Responses
        // are dropped once the dialog is no longer alive.
        withInitializedLoginApp(() -> {
            ApiClient.Request request = ApiClient.post(path)
                    .param("idempotency_key", LoginWidgets.idempotencyKey())
                    .params(params)
                    .skipAccessToken()
                    .timeout(timeout);
            if (risk) {
                request.risk(this);
            }
            request.execute(response -> {
                if (!isAlive()) {
                    return;
                }
                callback.onResult(response);
            });
        });
    }

    /**
     * On a risk check, mobile and email logins go back to their OTP screens, and other logins go
     * to the origin screen. A cancelled check shows no error.
     */
    private void handleAuthenticationRequestError(ApiResponse response, int gen, LoginOptions options) {
        if (LoginErrors.isRisk(response)) {
            if (!session().isCurrentLoginFlow(gen)) {
                return;
            }
            setPending(false);
            String previousMethod = options == null ? "" : options.method;
            setScreen("mobile".equals(previousMethod) ? "mobile_otp"
                    : "email".equals(previousMethod) ? "email_otp" : originScreen());
            setError(response.riskCanceled ? "" : t("riskCheckFailed"));
        } else {
            networkFailed(response, gen, options);
        }
    }

    private void submitAccount() {
        if (!validAccount() || pending) {
            return;
        }
        boolean register = "yxd_account_register".equals(screen);
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        params.put("password", password);
        LoginOptions options = new LoginOptions("account");
        options.account = account;
        options.password = password;
        performLogin(register ? "/user/register/account" : "/user/login/account", params, options);
    }

    private void loginGuest() {
        if (pending) {
            return;
        }
        String savedAccount = Prefs.get("guest_account");
        String savedPassword = Prefs.get("guest_password");
        setPending(true);
        setScreen("login_processing");
        int gen = generation;
        // Stored guest credentials skip generation. Posting lets the processing screen appear
        // before the login starts.
        if (!TextUtils.isEmpty(savedAccount) && !TextUtils.isEmpty(savedPassword)) {
            root.post(() -> {
                if (isAlive() && session().isCurrentLoginFlow(gen)) {
                    // Pending is dropped before handing off, so the login call starts from a
                    // non-pending state.
                    setPending(false);
                    performVisitorLogin(savedAccount, savedPassword);
                }
            });
            return;
        }
        withInitializedLoginApp(() -> ApiClient.post("/user/register/generate").skipAccessToken().execute(response -> {
            if (!isAlive()) {
                return;
            }
            if (LoginErrors.isTransport(response) || !response.ok()) {
                // Options are null here, so a risk failure returns to the origin screen.
                handleAuthenticationRequestError(response, gen, null);
            } else {
                if (!session().isCurrentLoginFlow(gen)) {
                    return;
                }
                setPending(false);
                performVisitorLogin(response.str("account"), response.str("password"));
            }
        }));
    }

    private void performVisitorLogin(String value, String secret) {
        HashMap<String, String> params = new HashMap<>();
        params.put("account", value);
        params.put("password", secret);
        LoginOptions options = new LoginOptions("guest");
        options.account = value;
        options.password = secret;
        options.visitor = true;
        options.useRegisterRisk = true;
        // Guest login uses a 15000 ms timeout and the registration risk check.
        options.timeout = 15000;
        performLogin("/user/login/visitor", params, options);
    }

    private void sendMobileCode() {
        // Numbers shorter than 6 characters are not sent.
        if (pending || mobile.length() < 6) {
            return;
        }
        setPending(true);
        setError("");
        withInitializedLoginApp(() -> ApiClient.post("/security/code").param("scene", "quick_login")
                .param("way", "sms").param("target", mobile)
                .param("retry_after_invalid", otpResendAfterInvalid ? "1" : "0")
                .skipAccessToken()
                .execute(response -> {
                    if (!isAlive()) {
                        return;
                    }
                    // Transport failures are handed to showFormNetworkError entirely and return
                    // before the reset below.
                    if (LoginErrors.isTransport(response)) {
                        showFormNetworkError(response);
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        resetOtpAttemptState();
                        resetOtp();
                        setScreen("mobile_otp");
                        // The resend countdown defaults to 60 when the response has no
                        // resend_after.
                        startCountdown(optInt(response.dataOrEmpty(), "resend_after", 60), false);
                    } else {
                        showFormError(response, "");
                    }
                }));
    }
}
