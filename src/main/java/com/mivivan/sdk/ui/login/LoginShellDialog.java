package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mivivan.sdk.core.LegalLinks;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.session.DeviceAccounts;
import com.mivivan.sdk.session.EmailRules;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private static final String TAG = "LoginShell";
    private static final String GUEST_ACCOUNT_KEY = "guest_account";
    private static final String GUEST_PASSWORD_KEY = "guest_password";
    private static final String[] THIRD_PARTY_PROVIDERS = {"google", "facebook", "wechat", "discord"};
    private static final int OTP_MAX_ATTEMPTS = 20;
    private static final int LOGIN_SUCCESS_VISIBLE_MS = 3000;
    private static final int BANNER_WINDOW_PAD_DP = 16;
    private static LoginShellDialog current;

    private final LoginUiState ui;
    private boolean bannerWindow;
    private String screen;
    private String previousScreen;
    private String transitionDirection = "";

    private FrameLayout sheet;
    private LoginWidgets.MaxHeightScrollView sheetScroll;
    private LinearLayout sheetBody;
    private int generation;
    private boolean pending;
    private boolean resending;
    private String errorMessage = "";
    private String initStatus = "loading";
    private String initError = "";
    private JSONObject failureDetails = new JSONObject();
    private String traceId = "";
    private String traceCode = "";
    private String account = "";
    private String password = "";
    private boolean showPassword;
    private String mobile = "";
    private String email = "";
    private String emailNickname = "";
    private String emailCheckState = "";
    private String emailCheckedValue = "";
    private int emailCheckSeq;
    private boolean emailTaken;
    private Runnable emailCheckTimer;
    private EditText emailRegisterInput;
    private String confirmPassword = "";
    private boolean passwordTouched;
    private boolean agreementAccepted = true;
    private String newPassword = "";
    private boolean showNewPassword;
    private boolean newPasswordTouched;
    private String otpPurpose = "signin";
    private String challengeID = "";
    private String emailCreateKey = "";
    private String emailCreateKeyScope = "";
    private String registrationID = "";
    private String emailVerifyKey = "";
    private String emailVerifyCode = "";
    private String resetToken = "";
    private String otpCode = "";
    private int otpValidSeconds;
    private Runnable otpValidTimer;
    private long otpValidUntil;
    private int otpAttemptsUsed;
    private boolean otpExpired;
    private boolean otpShake;
    private int countdown;
    private boolean otpResendAfterInvalid;
    private boolean clearErrorWhenCountdownEnds;
    private Runnable countdownTimer;
    private boolean cancelConfirmPending;
    private String cancelConfirmError = "";
    private String newAccountNickname = "";
    private String provider = "";
    private LoginAttempt lastLoginAttempt;
    private LoginOptions pendingLoginOptions;
    private LoginOptions newAccountOptions;
    private JSONObject newAccountData;
    private List<LoginMethods.Method> loginMethods = new ArrayList<>();
    private List<String> emailTakenMethods = new ArrayList<>();
    private JSONObject loginSuccessData;
    private String loginSuccessMethod = "";
    private boolean loginSuccessIsNewAccount;
    private boolean successLeaving;
    private boolean switchTargetActivated;
    private Runnable successTimer;
    private Runnable successExitTimer;
    private boolean registrationProfilePending;
    private boolean registrationProfileSubmitted;
    private RiskChallenge registrationRiskChallenge;
    private RiskGate.Listener registrationRiskListener;
    private EmbeddedTurnstileCard turnstileCard;
    private boolean riskChallengeVisible;
    private boolean riskChallengeRevealed;
    private View behindChallengeDialog;
    private String alertMessage = "";
    private View alertLayer;

    private Runnable bindPending;
    private Runnable bindError;
    private Runnable bindCountdown;
    private Runnable bindOtp;
    private Runnable bindEmailCheck;
    private Runnable bindPasswordHint;

    private OtpInputView otpView;
    private View stage;
    private String stageKind = "";
    private String stageScreen = "";
    private final List<ValueAnimator> stageAnimators = new ArrayList<>();

    /**
     * Only one login dialog exists at a time. A call while it is alive sends the requested screen
     * to the open dialog and returns it. An empty screen leaves the open dialog where it is.
     */
    public static LoginShellDialog open(Activity activity, String screen) {
        if (current != null && current.isAlive()) {
            if (!TextUtils.isEmpty(screen)) current.onStoreScreenChanged(screen);
            return current;
        }
        current = new LoginShellDialog(activity, screen);
        current.show();
        return current;
    }

    public static boolean isOpen() {
        return current != null && current.isAlive();
    }

    public static void closeIfOpen() {
        LoginShellDialog dialog = current;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The dialog starts from the shared LoginUiState, so reopening restores the last screen,
     * error, init status and trace. Nothing is rendered here, because root does not exist until
     * createContent runs.
     */
    private LoginShellDialog(Activity activity, String screen) {
        super(activity);
        ui = SessionManager.get().ui();
        this.screen = !TextUtils.isEmpty(screen) ? screen : ui.screen;
        if (TextUtils.isEmpty(this.screen)) this.screen = "login_methods";
        previousScreen = this.screen;
        errorMessage = ui.error == null ? "" : ui.error;
        // An empty or "idle" status counts as "loading", so the first frame shows the loading
        // state until loadInitConfig reports back.
        initStatus = !TextUtils.isEmpty(ui.initStatus) && !"idle".equals(ui.initStatus) ? ui.initStatus : "loading";
        initError = ui.initError == null ? "" : ui.initError;
        failureDetails = ui.failureDetails == null ? new JSONObject() : ui.failureDetails;
        traceId = ui.traceId == null ? "" : ui.traceId;
    }

    private SessionManager session() {
        return SessionManager.get();
    }

    // ── OverlayDialog 生命周期 ─────────────────────────────────────────

    private String t(String key, Object... args) {
        return I18n.t(key, args);
    }

    @Override
    protected int scrimColor() { return Tokens.SCRIM_SHEET; }

    @Override
    protected View createContent(Context c) {
        root.setClipChildren(false);
        installKeyboardInsets();
        // 沿用已有登录流程的 generation，没有时开启新的登录流程。
        generation = ui.generation > 0 ? ui.generation : session().beginLoginFlow(screen);
        if (TextUtils.isEmpty(errorMessage) && "account_cancel_pending".equals(screen)) errorMessage = cancelPendingMessage();
        if (TextUtils.isEmpty(errorMessage) && "account_cancel_completed".equals(screen)) errorMessage = t("cancelCompletedDescription");
        if (TextUtils.isEmpty(errorMessage) && "session_revoked".equals(screen)) errorMessage = t("sessionRevoked");
        // These routes are only forwarded. Both screen and ui.screen are reset to the methods
        // list, so a later reopen does not forward again. The hand-off is posted so it runs after
        // the dialog has finished building its content.
        if (Screens.isAccountCenterView(screen)) {
            String target = screen;
            // 账号中心路由只做转交，登录页回到登录方式列表。
            screen = "login_methods";
            ui.screen = "login_methods";
            post(() -> LoginMgr.getInstance().openAccountCenter(target), 0);
        } else if ("support_center".equals(screen)) {
            screen = "login_methods";
            ui.screen = "login_methods";
            post(this::openSupport, 0);
        } else if ("legal_agreement".equals(screen) || "privacy_consent".equals(screen)) {
            String target = "legal_agreement".equals(screen) ? LegalLinks.terms() : LegalLinks.privacy();
            screen = "login_methods";
            ui.screen = "login_methods";
            post(() -> LoginWidgets.openUrl(activity, target), 0);
        }
        // The first render is posted so it runs once root is attached. The isAlive check covers a
        // dismissal that happens before the post runs.
        root.post(() -> {
            if (!isAlive()) return;
            if ("login_success".equals(screen)) {
                // 首帧即为登录成功页时，先初始化成功页再渲染，不再加载初始化配置。
                prepareAutomaticLoginSuccess();
                render();
                return;
            }
            render();
            loadInitConfig();
        });
        return null;
    }

    /**
     * On API 30 and later the padding is the IME height minus the navigation bar height, so the
     * bar is not counted twice. For example, an IME of 900 px with a 48 px bar gives 852 px of
     * bottom padding.
     */
    private void installKeyboardInsets() {
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                root.setPadding(0, 0, 0, Math.max(0, ime - nav));
                return insets;
            });
        } else {
            // Reused on every layout pass rather than allocated per callback.
            Rect visible = new Rect();
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!isAlive()) return;
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                int keyboard = screenHeight - visible.bottom;
                // A gap of 120 dp or less is taken to be system bars, not a keyboard, so no
                // padding is added. For example, a 2400 px tall view with the visible bottom at
                // 1400 gives 1000 px of padding.
                if (keyboard <= Ui.dp(120.0F)) keyboard = 0;
                // Padding is only set when it changes. setPadding causes another layout, and that
                // layout would fire this listener again.
                if (root.getPaddingBottom() != keyboard) root.setPadding(0, 0, 0, keyboard);
            });
        }
    }

    /**
     * Stops every pending timer and animator so no posted callback touches the dialog after
     * dismissal.
     */
    @Override
    protected void onDismissed() {
        clearCountdown();
        cancelEmailAvailabilityCheck();
        if (successTimer != null) root.removeCallbacks(successTimer);
        if (successExitTimer != null) root.removeCallbacks(successExitTimer);
        successTimer = null; successExitTimer = null;
        if (turnstileCard != null) turnstileCard.abandon("login flow closed");
        turnstileCard = null;
        if (registrationRiskListener != null) {
            // 关闭时以取消结束尚未完成的注册人机验证。
            RiskGate.Listener listener = registrationRiskListener;
            registrationRiskListener = null;
            registrationRiskChallenge = null;
            listener.onCanceled();
        }
        cancelStageAnimators();
        // A newer dialog may already have replaced current, so it is only cleared when it still
        // refers to this one.
        if (current == this) current = null;
    }

    private void cancelStageAnimators() {
        for (ValueAnimator animator : stageAnimators) Anim.cancel(animator);
        stageAnimators.clear();
    }

    private void onStoreScreenChanged(String nextScreen) {
        if (TextUtils.isEmpty(nextScreen) || !isAlive()) return;
        if ("login_success".equals(nextScreen)) {
            // Read before setScreen. When the success timer is already running, only the screen
            // switches and the success flow is not restarted.
            boolean needsBootstrap = successTimer == null;
            setScreen(nextScreen);
            // 成功页计时尚未启动时，需要重新初始化成功页。
            if (needsBootstrap) {
                prepareAutomaticLoginSuccess();
                render();
            }
            return;
        }
        setScreen(nextScreen);
    }

    // RiskHost
    @Override public Activity activity() { return activity; }

    /**
     * Returns false only when the dialog is gone or there is no challenge. Otherwise the challenge
     * counts as handled here.
     */
    @Override
    public boolean showEmbeddedChallenge(RiskChallenge challenge, RiskGate.Listener listener) {
        if (!isAlive() || challenge == null) return false;
        if ("register_email".equals(challenge.scene)) {
            // 邮箱注册场景的人机验证延后展示。
            deferRegisterRiskChallenge(challenge, listener);
            return true;
        }
        showEmbeddedRiskChallenge(challenge, listener);
        return true;
    }

    /**
     * The order matters. An open alert closes first, then a revealed verification card. Success
     * and processing screens ignore back, and so does any screen before init is ready. Root
     * screens close the dialog, and every other screen steps back.
     */
    @Override
    protected void onBackRequested() {
        if (!TextUtils.isEmpty(alertMessage)) { dismissOtpAlert(); return; }
        if (turnstileCard != null && turnstileCard.isRevealed()) { turnstileCard.doCancel(); return; }
        if ("login_success".equals(screen) || "login_processing".equals(screen)) return;
        if (!"ready".equals(initStatus)) return;
        if ("new_account_welcome".equals(screen)) { laterNewAccount(); return; }
        if ("account_cancel_confirm".equals(screen)) { keepAccount(); return; }
        if (Screens.isDialog(screen)) {
            if ("identity_conflict".equals(screen) || "provider_failed".equals(screen) || "network_error".equals(screen)
                    || "account_disabled".equals(screen) || "account_cancel_pending".equals(screen)) { showMethods(); }
            else showMethods();
            return;
        }
        if ("login_methods".equals(screen) || "quick_login".equals(screen)) { close(); return; }
        back();
    }

    // ── 状态工具 ───────────────────────────────────────────────────────

    private String screenDirection(String previous, String next) {
        int before = Screens.depth(previous);
        int after = Screens.depth(next);
        if (before < 0 || after < 0 || before == after) return "";
        return after > before ? "forward" : "back";
    }

    /**
     * A null screen means the methods list. Setting the current screen again is a no-op, which
     * keeps the last transition direction and skips a re-render.
     */
    private void setScreen(String s) {
        if (s == null) s = "login_methods";
        if (s.equals(screen)) return;
        String previous = screen;
        screen = s;
        transitionDirection = screenDirection(previous, s);
        previousScreen = previous;
        ui.screen = s;
        if ("email_register".equals(previous) && emailTaken) clearEmailTaken();
        if (!Screens.keepsError(screen)) errorMessage = "";
        // Alerts only outlive a screen change between OTP screens.
        if (!TextUtils.isEmpty(alertMessage) && !"email_otp".equals(screen) && !"mobile_otp".equals(screen)) {
            alertMessage = ""; hideAlertLayer();
        }
        // root 尚未创建时不渲染，首帧由 root.post 中的 render 负责。
        if (isAlive() && root != null) render();
    }

    /**
     * Views bound to pending, error and countdown are updated in place through the bind runnables.
     * Those runnables are null when the current screen has no such view.
     */
    private void setPending(boolean value) {
        pending = value;
        // When pending ends, any resend in progress also counts as ended.
        if (!value) resending = false;
        if (bindPending != null) bindPending.run();
    }

    private void setError(String message) {
        errorMessage = message == null ? "" : message;
        if (bindError != null) bindError.run();
    }

    private void setCountdownValue(int value) {
        countdown = value;
        if (bindCountdown != null) bindCountdown.run();
    }

    private String lastMethod() { return session().lastLoginType(); }

    private boolean methodEnabled(String name) { return LoginMethods.contains(loginMethods, name); }

    /**
     * Never returns null. The first device account fills in fields the signed-in user lacks. The
     * account falls back to the email address, and the provider falls back to the last login type,
     * then "account".
     */
    private DeviceAccount quickAccount() {
        List<DeviceAccount> items = DeviceAccounts.list();
        DeviceAccount fallback = items.isEmpty() ? null : items.get(0);
        User user = session().user();
        // 当前账号优先：当前账号存在时，用它覆盖缓存中的展示字段。
        if (user.isEmpty()) return fallback == null ? new DeviceAccount() : fallback;
        DeviceAccount current = fallback == null ? new DeviceAccount() : fallback.copy();
        current.userId = user.userId();
        current.displayName = user.displayName();
        current.account = !TextUtils.isEmpty(user.account()) ? user.account() : user.email();
        current.email = !TextUtils.isEmpty(user.email()) ? user.email() : current.email;
        String avatar = user.get("avatar_url");
        if (TextUtils.isEmpty(avatar)) avatar = user.get("head_img");
        if (!TextUtils.isEmpty(avatar)) current.avatarUrl = avatar;
        current.provider = LoginMethods.normalize(!TextUtils.isEmpty(user.loginMethod()) ? user.loginMethod() : (!TextUtils.isEmpty(lastMethod()) ? lastMethod() : "account"));
        // A positive cached activity time is kept. Otherwise it uses the login "time", then
        // "created_time".
        if (current.lastActiveAt <= 0) {
            long loginTime = user.getLong("time");
            current.lastActiveAt = loginTime > 0 ? loginTime : user.getLong("created_time");
        }
        return current;
    }

    private List<DeviceAccount> deviceAccounts() { return DeviceAccounts.listSwitchable(); }

    private boolean supportEnabled() {
        return Sdk.get().appInfo().isEnabled("support_enabled");
    }

    private boolean validEmail() { return EmailRules.isValid(email); }

    /**
     * Exactly 6 characters count as filled. Both shorter and longer codes are rejected.
     */
    private boolean otpFilled() { return otpCode.length() == 6; }

    /**
     * Email itself is left out, so this lists only the other providers already tied to the taken
     * address.
     */
    private List<LoginMethods.Method> emailTakenProviders() {
        List<LoginMethods.Method> results = new ArrayList<>();
        for (LoginMethods.Method item : loginMethods) {
            if (!"email".equals(item.name) && emailTakenMethods.contains(item.name)) results.add(item);
        }
        return results;
    }

    private String otpHint() {
        if ("register".equals(otpPurpose)) return t("otpRegisterHint");
        if ("reset".equals(otpPurpose)) return t("otpResetHint");
        return "";
    }

    private String otpPrimaryLabel() {
        if ("register".equals(otpPurpose)) return t("verifyAndActivate");
        if ("reset".equals(otpPurpose)) return t("nextStep");
        return t("verify");
    }

    /**
     * Empty when no validity is left. Minutes are not capped at 60: 125 seconds gives "02:05" and
     * 3600 gives "60:00".
     */
    private String otpValidText() {
        if (otpValidSeconds <= 0) return "";
        int minute = otpValidSeconds / 60;
        int second = otpValidSeconds % 60;
        String m = minute < 10 ? "0" + minute : String.valueOf(minute);
        String s = second < 10 ? "0" + second : String.valueOf(second);
        return t("otpValidFor", "time", m + ":" + s);
    }

    private String newAccountPassID() {
        return newAccountData == null ? "" : newAccountData.optString("user_id", "");
    }

    /**
     * Empty while the registration profile is pending or the new account did not use email.
     * Otherwise it falls back to the typed email when the response has none.
     */
    private String newAccountVerifiedEmail() {
        if (registrationProfilePending) return "";
        if (newAccountOptions == null || !"email".equals(newAccountOptions.method)) return "";
        String value = newAccountData == null ? "" : newAccountData.optString("email", "");
        return TextUtils.isEmpty(value) ? email == null ? "" : email : value;
    }

    /**
     * Falls back from the response nickname, account and email to the user's nickname and account,
     * and finally to "Player".
     */
    private String loginSuccessName() {
        JSONObject data = loginSuccessData == null ? new JSONObject() : loginSuccessData;
        User user = session().user();
        String value = data.optString("nick_name", "");
        if (TextUtils.isEmpty(value)) value = data.optString("account", "");
        if (TextUtils.isEmpty(value)) value = data.optString("email", "");
        if (TextUtils.isEmpty(value)) value = user.nickName();
        if (TextUtils.isEmpty(value)) value = user.account();
        if (TextUtils.isEmpty(value)) value = "Player";
        return value.trim();
    }

    private String loginSuccessAvatarUrl() {
        JSONObject data = loginSuccessData == null ? new JSONObject() : loginSuccessData;
        String[] keys = {"avatar_url", "avatarUrl", "head_img", "headimgurl", "picture"};
        // For each key the response is checked before the user record. So an earlier key on the
        // user wins over a later key in the response, for example a user avatar_url over a
        // response head_img.
        for (String key : keys) {
            String value = data.optString(key, "");
            if (!TextUtils.isEmpty(value)) return value.trim();
            String userValue = session().user().get(key);
            if (!TextUtils.isEmpty(userValue)) return userValue.trim();
        }
        return "";
    }

    private String loginSuccessTitle() {
        return loginSuccessIsNewAccount ? t("newAccountSuccessTitle") : t("loginSuccessWelcome", "name", loginSuccessName());
    }

    private int currentProviderIcon() {
        return Icons.provider(!TextUtils.isEmpty(provider) ? provider : loginSuccessMethod);
    }

    /**
     * A retry is only offered on these two failure screens, and only when there is a recorded
     * attempt or a provider to repeat.
     */
    private boolean retryAvailable() {
        return ("provider_failed".equals(screen) || "network_error".equals(screen))
                && (lastLoginAttempt != null || !TextUtils.isEmpty(provider));
    }

    private boolean showOtherMethodButton() {
        return !"account_cancel_completed".equals(screen) && !"session_revoked".equals(screen);
    }

    /**
     * The last login request. retryAvailable counts its presence as enough to allow a retry.
     */
    private static final class LoginAttempt {
        LoginOptions options;
        String path = "";
        Map<String, String> payload = new HashMap<>();
        String custom = "";
    }
}
