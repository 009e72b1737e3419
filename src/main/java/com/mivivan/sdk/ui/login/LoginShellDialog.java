/*
 * Runs the SDK's login UI as one overlay dialog. Its string `screen` field decides what `render`
 * mounts into `root`: an init card, a bottom sheet of forms, a result dialog, a welcome or
 * cancel-confirm sheet, or a top banner in a shrunken window. Builders create fresh views and
 * store bind runnables, so `setPending`, `setError` and countdown ticks patch those views in place
 * until the next render clears them. Requests go through `ApiClient`, mostly after
 * `withInitializedLoginApp`, and their callbacks capture the flow generation and login epoch so
 * that replies from an abandoned attempt are dropped. Results are saved through `SessionManager`
 * and shown in the banner, whose timers dismiss the dialog and enter the game; failures pass
 * through a chain of handlers to OTP, form or dialog screens.
 */
package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.LegalLinks;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.internal.InitMgr;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.login.ProviderAuth;
import com.mivivan.sdk.net.ApiCallback;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.AccountCancellations;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.session.DeviceAccounts;
import com.mivivan.sdk.session.EmailRules;
import com.mivivan.sdk.session.LoginEpoch;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.LoginResultCallback;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.PasswordRules;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.AgreementCheckBox;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.AvatarDrawable;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.SdkToast;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.ui.support.ContactServiceDialog;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/** 登录外壳 Dialog。 */
public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private static final String TAG = "LoginShell";
    private static final String GUEST_ACCOUNT_KEY = "guest_account";
    private static final String GUEST_PASSWORD_KEY = "guest_password";
    /**
     * Provider names that `startProvider` accepts as third-party logins. A name outside this list
     * is logged and sent to the `provider_failed` screen without any authorization attempt.
     */
    private static final String[] THIRD_PARTY_PROVIDERS = {"google", "facebook", "wechat", "discord"};
    private static final int OTP_MAX_ATTEMPTS = 20;
    private static final int LOGIN_SUCCESS_VISIBLE_MS = 3000;
    private static final int BANNER_WINDOW_PAD_DP = 16;
    /**
     * The one live dialog. `open` hands screen changes to it while it is alive instead of stacking
     * a second instance, and `onDismissed` clears it only when it still refers to the instance
     * being dismissed.
     */
    private static LoginShellDialog current;

    /**
     * Login UI state held by `SessionManager`, which outlives this dialog. The constructor copies
     * screen, error, init and trace fields from it, and `setScreen` and the navigation methods
     * write the screen and routing flags back.
     */
    private final LoginUiState ui;
    /**
     * Set by `applyBannerWindow` when the window is shrunk to the success banner, so
     * `restoreFullWindow` resets the window attributes once and is a no-op otherwise.
     */
    private boolean bannerWindow;
    /**
     * Key that `render`, the titles and every builder switch on. `setScreen` derives
     * `previousScreen` and `transitionDirection` from it on each change.
     */
    private String screen;
    private String previousScreen;
    /** "forward"/"back"/"" — the direction the current sheet screen just moved. */
    private String transitionDirection = "";

    /**
     * Sheet shell reused while the sheet stage stays mounted. `renderSheetScreen` swaps only the
     * children of `sheetBody`, so moving between form screens slides the content instead of
     * rebuilding and re-animating the whole sheet.
     */
    private FrameLayout sheet;
    private LoginWidgets.MaxHeightScrollView sheetScroll;
    private LinearLayout sheetBody;
    /**
     * Login flow id from `SessionManager.beginLoginFlow`. Async callbacks capture it and drop
     * their result when `isCurrentLoginFlow` reports a newer flow, so a reply from an abandoned
     * attempt cannot move the screen.
     */
    private int generation;
    /**
     * True while a request started here is in flight. Most submit actions return early while it is
     * set, and `setPending` pushes each change to the live buttons through `bindPending`.
     */
    private boolean pending;
    /**
     * Marks the in-flight request as an OTP resend, so the OTP buttons show the sending label.
     * `setPending(false)` resets it together with `pending`.
     */
    private boolean resending;
    /**
     * Text shown by the current screen's error view. `setError` updates it in place, and
     * `setScreen` clears it unless `Screens.keepsError` keeps it for the new screen.
     */
    private String errorMessage = "";
    /** Host-driven init state; "ready" reveals the interactive login UI. */
    private String initStatus = "loading";
    private String initError = "";
    // Failure details for dialog screens; identity_conflict may carry the provider name.
    private JSONObject failureDetails = new JSONObject();
    /**
     * Filled from a normalized failure by `loginFailed` and `networkFailed`, and reset by
     * `showMethods` and `retryLogin`.
     */
    private String traceId = "";
    private String traceCode = "";
    private String account = "";
    // ==== 跨页共享字段 ====
    private String password = "";
    private boolean showPassword;
    private String mobile = "";
    private String email = "";
    private String emailNickname = "";
    /**
     * Availability state of the register email: empty, "checking" while a request runs, or
     * "available" once the server confirms it. `applyEmailTaken` shows the tick only for
     * "available".
     */
    private String emailCheckState = "";
    /**
     * Normalized email that last got a definite available or taken answer.
     * `runEmailAvailabilityCheck` skips a new request for the same value.
     */
    private String emailCheckedValue = "";
    /**
     * Bumped for each availability request. A reply whose captured number no longer matches was
     * overtaken by a newer check and is ignored.
     */
    private int emailCheckSeq;
    /**
     * Set when registration learns the email already has an account. It switches the register form
     * to its sign-in layout until the email is edited or the user leaves the register screen.
     */
    private boolean emailTaken;
    /**
     * Debounce runnable posted on `root` 500 ms after the last edit on the register screen.
     * `cancelEmailAvailabilityCheck` removes it before a new one is posted and on dismissal.
     */
    private Runnable emailCheckTimer;
    /**
     * Email field of the register screen, held so `changeRegisterEmail` can empty and focus it.
     * `clearBindings` drops it on every render so a detached field is never touched.
     */
    private EditText emailRegisterInput;
    private String confirmPassword = "";
    /**
     * Controls whether the register password hint shows the rule error. It becomes true when the
     * field loses focus or a submit fails the policy, so the rule is not flagged while the first
     * characters are typed.
     */
    private boolean passwordTouched;
    /**
     * The register agreement starts ticked. `goEmailRegister` resets it to true each time the
     * register screen is opened.
     */
    private boolean agreementAccepted = true;
    private String newPassword = "";
    private boolean showNewPassword;
    private boolean newPasswordTouched;
    /**
     * One of "signin", "register" or "reset". It picks the OTP title, hint, button label, step
     * strip and back target, and which purpose and registration id `sendEmailCode` sends.
     */
    private String otpPurpose = "signin";
    /**
     * Challenge id returned by `sendEmailCode`. Verification sends it with the code, and a resend
     * after invalid attempts sends it as `failed_challenge_id`.
     */
    private String challengeID = "";
    /**
     * Idempotency key for the send-code request, plus the email/purpose/registration scope it was
     * made for. `sendEmailCode` reuses the key while the scope is unchanged, and clears it after a
     * successful send or an expired reply.
     */
    private String emailCreateKey = "";
    private String emailCreateKeyScope = "";
    /**
     * Pending registration id from register begin or from the email-pending reply. `sendEmailCode`
     * attaches it only when `otpPurpose` is register.
     */
    private String registrationID = "";
    /**
     * Idempotency key for verifying an email code, plus the code it was made for. `verifyOtp`
     * keeps the key when the same code is submitted again and makes a new one for a different
     * code.
     */
    private String emailVerifyKey = "";
    private String emailVerifyCode = "";
    /**
     * Token from the reset-code verification, required by `submitEmailReset`. It is cleared on a
     * successful reset or an expired reply, so the next attempt goes back to the OTP screen.
     */
    private String resetToken = "";
    private String otpCode = "";
    /**
     * Remaining validity of the email code: seconds for display, the absolute deadline, and the
     * repeating tick that recomputes the seconds from that deadline.
     */
    private int otpValidSeconds;
    private Runnable otpValidTimer;
    private long otpValidUntil;
    /**
     * Local count of invalid OTP submissions, capped at 20. `applyOtpInvalid` compares the local
     * remaining count with the server's figure.
     */
    private int otpAttemptsUsed;
    /**
     * Set once the email code has expired. The OTP boxes lock and the primary button becomes a
     * resend action until `resetOtpAttemptState` clears it.
     */
    private boolean otpExpired;
    /**
     * Makes the OTP view show its error look even with no error text. It is used for the short
     * shake after the alert is dismissed.
     */
    private boolean otpShake;
    /**
     * Seconds left before a new code may be requested; 0 means a resend is allowed.
     * `startCountdown` lowers it once a second.
     */
    private int countdown;
    /**
     * When true, the next code request tells the server it follows invalid attempts or expiry.
     * Email requests also send the failed challenge id.
     */
    private boolean otpResendAfterInvalid;
    /**
     * Set for rate-limit waits, so the rate-limit error disappears when the wait reaches zero.
     */
    private boolean clearErrorWhenCountdownEnds;
    private Runnable countdownTimer;
    /**
     * State of the account-deletion confirm sheet, pushed into its view by that screen's
     * `bindPending`.
     */
    private boolean cancelConfirmPending;
    private String cancelConfirmError = "";
    private String newAccountNickname = "";
    private String provider = "";
    /**
     * Last login request, replayed by `retryLogin`. `custom` names the two email paths, which are
     * re-submitted through their own methods instead of `performLogin`.
     */
    private LoginAttempt lastLoginAttempt;
    /**
     * Options of a login blocked by a pending account cancellation. They are kept so
     * `completeCancellation` signs in with the same method and credentials after the cancellation
     * is undone.
     */
    private LoginOptions pendingLoginOptions;
    // ==== 注册 / 新用户（welcome 页）====
    private LoginOptions newAccountOptions;
    /**
     * Login payload for a new email account shown on the welcome sheet. Before the server replies
     * it holds only the typed email and the new-account flag.
     */
    private JSONObject newAccountData;
    private List<LoginMethods.Method> loginMethods = new ArrayList<>();
    /**
     * Lower-cased method names bound to a taken email, as the server lists them.
     * `emailTakenProviders` intersects them with the enabled methods.
     */
    private List<String> emailTakenMethods = new ArrayList<>();
    /**
     * Data for the success banner: the payload or user JSON, the method for its icon, and whether
     * the title greets a new account.
     */
    private JSONObject loginSuccessData;
    private String loginSuccessMethod = "";
    private boolean loginSuccessIsNewAccount;
    private boolean successLeaving;
    /**
     * Ensures `ui.switchTarget` is consumed once per dialog, even if init succeeds again later.
     */
    private boolean switchTargetActivated;
    /**
     * Timers of the success banner. The first starts the exit animation after 3000 ms and the
     * second dismisses 280 ms later; both are removed on dismissal or when the account centre is
     * opened.
     */
    private Runnable successTimer;
    private Runnable successExitTimer;
    /**
     * True while an email sign-up waits for its deferred risk challenge; during this time the
     * welcome sheet is shown before the account exists. `registrationProfileSubmitted` records
     * that the user already chose a nickname there.
     */
    private boolean registrationProfilePending;
    private boolean registrationProfileSubmitted;
    /**
     * Risk challenge and listener of a deferred registration check. The listener is handed to the
     * challenge card when the user starts, or is told `onCanceled` when the flow is dropped or the
     * dialog closes.
     */
    private RiskChallenge registrationRiskChallenge;
    private RiskGate.Listener registrationRiskListener;
    /**
     * Embedded challenge card added to `root` above the stage; null when none is shown.
     */
    private EmbeddedTurnstileCard turnstileCard;
    private boolean riskChallengeVisible;
    /**
     * Whether the card is currently revealed. `mountStage` reads it so that a rebuilt dialog stage
     * stays hidden behind the card.
     */
    private boolean riskChallengeRevealed;
    /**
     * Current stage when it is a dialog card. This is the only stage kind hidden while a challenge
     * card is revealed.
     */
    private View behindChallengeDialog;
    /**
     * Text of the OTP alert overlay. Non-empty means the alert is up, which blocks `verifyOtp` and
     * OTP autofocus and makes back dismiss it.
     */
    private String alertMessage = "";
    private View alertLayer;

    // ── per-screen bindings for incremental updates ───────────────────────
    // ==== 微件绑定 ====
    private Runnable bindPending;
    /**
     * These bindings are set by the current screen's builder and cleared by `clearBindings` at
     * every render. `setPending`, `setError`, countdown ticks and OTP changes call them to patch
     * live views without a rebuild, so each use checks for null first.
     */
    private Runnable bindError;
    private Runnable bindCountdown;
    private Runnable bindOtp;
    private Runnable bindEmailCheck;
    private Runnable bindPasswordHint;

    /**
     * OTP input of the current screen, cleared on render. Reset, alert and focus code checks it
     * for null because another screen may be showing.
     */
    private OtpInputView otpView;
    /**
     * The single stage view at the bottom of `root`, with its kind and the screen it was built
     * for. The alert and challenge layers sit above it.
     */
    private View stage;
    private String stageKind = "";
    private String stageScreen = "";
    /**
     * Animators owned by the current stage, such as loading spinners. They are cancelled whenever
     * the stage or the sheet content is replaced, and on dismissal.
     */
    private final List<ValueAnimator> stageAnimators = new ArrayList<>();

    /**
     * Reuses the live dialog when there is one and passes a non-empty screen to it, so callers can
     * open the login UI repeatedly. Otherwise it creates, shows and records a new instance.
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

    /**
     * Acts on the recorded instance whether or not it is still alive.
     */
    public static void closeIfOpen() {
        LoginShellDialog dialog = current;
        if (dialog != null) dialog.dismiss();
    }

    /**
     * The screen comes from the argument, then `ui.screen`, then `login_methods`. An empty or
     * "idle" `ui.initStatus` is shown as loading, so the init card appears until `loadInitConfig`
     * reports back.
     */
    private LoginShellDialog(Activity activity, String screen) {
        super(activity);
        ui = SessionManager.get().ui();
        this.screen = !TextUtils.isEmpty(screen) ? screen : ui.screen;
        if (TextUtils.isEmpty(this.screen)) this.screen = "login_methods";
        previousScreen = this.screen;
        errorMessage = ui.error == null ? "" : ui.error;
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

    /**
     * Sets up `root`, inset handling and the flow generation, then reroutes screens that belong
     * elsewhere. Account centre views, support and the two legal pages open their targets on a
     * later loop pass while this dialog falls back to `login_methods`. Returns null because
     * `render` adds the stages to `root`.
     */
    @Override
    protected View createContent(Context c) {
        root.setClipChildren(false);
        installKeyboardInsets();
        // 沿用已有登录流程的 generation，没有时开启新的登录流程。
        generation = ui.generation > 0 ? ui.generation : session().beginLoginFlow(screen);
        // Screens whose dialog body is the error text get a default message when none was carried
        // over. For example, `session_revoked` shows the `sessionRevoked` text.
        if (TextUtils.isEmpty(errorMessage) && "account_cancel_pending".equals(screen)) errorMessage = cancelPendingMessage();
        if (TextUtils.isEmpty(errorMessage) && "account_cancel_completed".equals(screen)) errorMessage = t("cancelCompletedDescription");
        if (TextUtils.isEmpty(errorMessage) && "session_revoked".equals(screen)) errorMessage = t("sessionRevoked");
        if (Screens.isAccountCenterView(screen)) {
            String target = screen;
            // 账号中心路由只做转交，登录页回到登录方式列表。
            screen = "login_methods";
            // Both the field and the shared state are reset, because the screen is assigned
            // directly here rather than through `setScreen`, which would render before `root` is
            // ready.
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
        // Posted so the first render happens after content creation returns; the `isAlive` check
        // covers a dismissal in the meantime.
        root.post(() -> {
            if (!isAlive()) return;
            if ("login_success".equals(screen)) {
                // 首帧即为登录成功页时，先初始化成功页再渲染，不再加载初始化配置。
                prepareAutomaticLoginSuccess();
                render();
                return;
            }
            render();
            // Rendering first shows the loading card while the init request runs.
            loadInitConfig();
        });
        return null;
    }

    /**
     * Keeps the sheet above the soft keyboard by padding the bottom of `root`. API 30 and later
     * read the IME and navigation-bar insets directly; older versions infer the keyboard from the
     * visible window frame.
     */
    private void installKeyboardInsets() {
        if (Build.VERSION.SDK_INT >= 30) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                int ime = insets.getInsets(WindowInsets.Type.ime()).bottom;
                int nav = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
                // Only the part of the keyboard above the navigation bar is padded: a 900 px IME
                // over a 130 px bar gives 770 px. `max` keeps the value at 0 when the keyboard is
                // hidden and only the bar remains.
                root.setPadding(0, 0, 0, Math.max(0, ime - nav));
                return insets;
            });
        } else {
            // One `Rect` is reused for every layout pass instead of allocating one per callback.
            Rect visible = new Rect();
            root.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (!isAlive()) return;
                root.getWindowVisibleDisplayFrame(visible);
                int screenHeight = root.getRootView().getHeight();
                int keyboard = screenHeight - visible.bottom;
                // Gaps of 120 dp or less are taken as system bars, not a keyboard, so the sheet
                // does not jump for them.
                if (keyboard <= Ui.dp(120.0F)) keyboard = 0;
                // Changing the padding causes another layout pass and another callback, so only a
                // real change is applied.
                if (root.getPaddingBottom() != keyboard) root.setPadding(0, 0, 0, keyboard);
            });
        }
    }

    /**
     * Stops everything this dialog posted or holds: countdowns, the availability debounce, success
     * timers, the challenge card and stage animators. A registration risk listener still waiting
     * is ended with `onCanceled`, and the static slot is released.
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
            // The field is cleared before the callback runs, so any code reached from `onCanceled`
            // sees no listener to call again.
            registrationRiskListener = null;
            registrationRiskChallenge = null;
            listener.onCanceled();
        }
        cancelStageAnimators();
        // A newer instance may already be recorded; an older instance must not clear it.
        if (current == this) current = null;
    }

    private void cancelStageAnimators() {
        for (ValueAnimator animator : stageAnimators) Anim.cancel(animator);
        stageAnimators.clear();
    }

    /**
     * Called by `open` on an already live dialog. `login_success` needs its data and exit timer;
     * when no timer runs yet, `prepareAutomaticLoginSuccess` fills them from the signed-in user
     * and the banner is rendered again.
     */
    private void onStoreScreenChanged(String nextScreen) {
        if (TextUtils.isEmpty(nextScreen) || !isAlive()) return;
        if ("login_success".equals(nextScreen)) {
            // Captured before `setScreen`, which renders the banner with whatever data is present
            // at that moment.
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
     * RiskHost hook for requests sent with `risk(this)`. Returns false to decline when the dialog
     * is gone or there is no challenge. A `register_email` challenge is held for the welcome
     * sheet; any other is shown as a card at once.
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
     * Back closes the topmost layer first: the OTP alert, then a revealed challenge card. It is
     * ignored on success, processing and the init stage. Welcome and cancel-confirm run their
     * secondary action, dialog screens go to the methods list, the two root screens close, and
     * other sheets step back.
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
        // Compares `Screens.depth` values. An unknown screen (negative depth) or a same-depth move
        // gives no direction; depth 1 to depth 2 gives "forward" and 2 to 1 gives "back".
        int before = Screens.depth(previous);
        int after = Screens.depth(next);
        if (before < 0 || after < 0 || before == after) return "";
        return after > before ? "forward" : "back";
    }

    /**
     * Setting the current screen again does nothing, so callers may call it defensively. Otherwise
     * it records the direction and previous screen, writes `ui.screen`, applies the clean-ups
     * below and re-renders.
     */
    private void setScreen(String s) {
        if (s == null) s = "login_methods";
        if (s.equals(screen)) return;
        String previous = screen;
        screen = s;
        transitionDirection = screenDirection(previous, s);
        previousScreen = previous;
        ui.screen = s;
        // Leaving register clears the taken flag and the bound methods, so they do not carry over
        // to the next screen.
        if ("email_register".equals(previous) && emailTaken) clearEmailTaken();
        if (!Screens.keepsError(screen)) errorMessage = "";
        // The OTP alert belongs to the OTP screens. `showOtpAlert` switches to one of them before
        // setting the text, so the alert survives that change.
        if (!TextUtils.isEmpty(alertMessage) && !"email_otp".equals(screen) && !"mobile_otp".equals(screen)) {
            alertMessage = ""; hideAlertLayer();
        }
        // root 尚未创建时不渲染，首帧由 root.post 中的 render 负责。
        if (isAlive() && root != null) render();
    }

    /**
     * Clearing `pending` also ends a resend, so the OTP screen drops its sending label.
     */
    private void setPending(boolean value) {
        pending = value;
        if (!value) resending = false;
        if (bindPending != null) bindPending.run();
    }

    /**
     * Null becomes empty, so the bindings can test for emptiness.
     */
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
     * Account for the quick re-login sheet: the first device account (or a blank one), overlaid
     * with the signed-in user's id, name, account, email, avatar and method when a user is
     * present.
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
        // The account falls back to the email when the user has no account name.
        current.account = !TextUtils.isEmpty(user.account()) ? user.account() : user.email();
        current.email = !TextUtils.isEmpty(user.email()) ? user.email() : current.email;
        String avatar = user.get("avatar_url");
        if (TextUtils.isEmpty(avatar)) avatar = user.get("head_img");
        if (!TextUtils.isEmpty(avatar)) current.avatarUrl = avatar;
        // The method falls back from the user's login method to the last login type and then to
        // "account", normalized through `LoginMethods`.
        current.provider = LoginMethods.normalize(!TextUtils.isEmpty(user.loginMethod()) ? user.loginMethod() : (!TextUtils.isEmpty(lastMethod()) ? lastMethod() : "account"));
        // A cached activity time wins; otherwise the user's login time is used, then its creation
        // time.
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
     * Codes are six characters long; verification and the primary button's enabled state both test
     * this.
     */
    private boolean otpFilled() { return otpCode.length() == 6; }

    /**
     * Methods bound to a taken email that are also enabled here, in `loginMethods` order,
     * excluding email itself.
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
     * Formats the validity as mm:ss: 125 seconds gives "02:05". Returns empty when no validity
     * countdown is running.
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
     * Email shown on the welcome sheet, only for email sign-ups after the server replied. It stays
     * empty while the profile waits for the risk check, then uses the payload's email or, failing
     * that, the typed one.
     */
    private String newAccountVerifiedEmail() {
        if (registrationProfilePending) return "";
        if (newAccountOptions == null || !"email".equals(newAccountOptions.method)) return "";
        String value = newAccountData == null ? "" : newAccountData.optString("email", "");
        return TextUtils.isEmpty(value) ? email == null ? "" : email : value;
    }

    /**
     * Picks the first non-empty value from the payload's nickname, account and email, then the
     * user's nickname and account, else "Player".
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

    /**
     * For each key, the payload is checked before the stored user, then the next key is tried.
     */
    private String loginSuccessAvatarUrl() {
        JSONObject data = loginSuccessData == null ? new JSONObject() : loginSuccessData;
        String[] keys = {"avatar_url", "avatarUrl", "head_img", "headimgurl", "picture"};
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
     * Retry is offered only on `provider_failed` and `network_error`, and only when there is a
     * recorded attempt or a provider to restart.
     */
    private boolean retryAvailable() {
        return ("provider_failed".equals(screen) || "network_error".equals(screen))
                && (lastLoginAttempt != null || !TextUtils.isEmpty(provider));
    }

    private boolean showOtherMethodButton() {
        return !"account_cancel_completed".equals(screen) && !"session_revoked".equals(screen);
    }

    /**
     * Header title for sheet screens. The email OTP title follows `otpPurpose`, and unknown
     * screens show the brand.
     */
    private String title() {
        switch (screen) {
            case "yxd_account_login": return t("accountTitle");
            case "yxd_account_register": return t("registerTitle");
            case "mobile_input": return t("mobileTitle");
            case "mobile_otp": return t("otpTitle");
            case "email_input": return t("emailTitle");
            case "email_register": return t("emailRegisterTitle");
            // Full title shown in the header; the step strip below carries progress.
            case "email_forgot": return t("forgotTitle");
            case "email_reset": return t("resetTitle");
            case "email_pending": return "";
            case "email_otp":
                if ("register".equals(otpPurpose)) return t("verifyEmailTitle");
                if ("reset".equals(otpPurpose)) return t("forgotTitle");
                return t("otpTitle");
            case "account_switch": return t("switchAccount");
            default: return t("brand");
        }
    }

    private String providerLabel() {
        return LoginWidgets.capitalize(provider);
    }

    /** Dialog-container title. */
    private String dialogTitle() {
        // Titles for the dialog-card screens; any other dialog screen gets the generic failed
        // title.
        switch (screen) {
            case "identity_conflict": {
                // Prefers the detail's own provider (capitalized), then the attempted
                // provider, then "Email".
                String name = LoginWidgets.capitalize(failureDetails.optString("provider", ""));
                if (TextUtils.isEmpty(name)) name = providerLabel();
                return t("identityConflictTitle", "provider", TextUtils.isEmpty(name) ? "Email" : name);
            }
            case "network_error": return t("networkErrorTitle");
            case "provider_failed": return t("providerFailedTitle", "provider", providerLabel());
            case "account_disabled": return t("accountDisabledTitle");
            case "session_revoked": return t("sessionRevokedTitle");
            case "account_cancel_pending": return t("cancelTitle");
            case "account_cancel_completed": return t("cancelCompletedTitle");
            default: return t("failed");
        }
    }

    /** Header progress: returns {step caption, segment states} for the email flow, null elsewhere. */
    private Object[] stepIndicator() {
        // Login (email_input) carries no step strip.
        if ("email_register".equals(screen)) return new Object[] {t("registerStep"), new String[] {"current", "idle"}};
        // Each string is one segment's state: "done", "current" or "idle". Forgot-password has
        // three steps and register has two.
        if ("email_forgot".equals(screen)) return new Object[] {t("forgotStep"), new String[] {"current", "idle", "idle"}};
        if ("email_reset".equals(screen)) return new Object[] {t("resetStepContext", "email", email), new String[] {"done", "done", "current"}};
        if ("email_otp".equals(screen)) {
            // OTP steps have no caption; the strip alone shows position. For example, reset
            // verification is the second of three segments.
            if ("register".equals(otpPurpose)) return new Object[] {"", new String[] {"done", "current"}};
            if ("reset".equals(otpPurpose)) return new Object[] {"", new String[] {"done", "current", "idle"}};
        }
        return null;
    }

    /** Password hint text and its state class: ok, the rule error once flagged, else the default hint. */
    private String[] passwordHintFor(String value, boolean showError) {
        // An empty error key means the value passes `PasswordRules`. "is-bad" makes the hint
        // bindings mark the input red.
        String errorKey = PasswordRules.errorTextKey(value == null ? "" : value);
        if (TextUtils.isEmpty(errorKey)) return new String[] {t("passwordOk"), "is-ok"};
        if (showError) return new String[] {t(errorKey), "is-bad"};
        return new String[] {t("passwordHintDefault"), ""};
    }

    /**
     * Runs at the start of each render, before the builders set new bindings, so the setters never
     * patch views of a replaced screen.
     */
    private void clearBindings() {
        bindPending = null;
        bindError = null;
        bindCountdown = null;
        bindEmailCheck = null;
        bindPasswordHint = null;
        bindOtp = null;
        otpView = null;
        emailRegisterInput = null;
    }

    /**
     * Rebuilds the current screen from state. The order of priority is: success banner, the init
     * card until init is ready, welcome, cancel-confirm, dialog screens, and finally the bottom
     * sheet.
     */
    private void render() {
        if (root == null || !isAlive()) return;
        clearBindings();

        // One scrim for the whole sheet stepper: the modal scrim on cancel-pending,
        // fully clear on success.
        root.setBackgroundColor("login_success".equals(screen) ? 0x00000000
                : "account_cancel_pending".equals(screen) ? Tokens.SCRIM_MODAL : Tokens.SCRIM_SHEET);
        if ("login_success".equals(screen)) {
            // The success banner is pinned to the top by shrinking the host window
            // (see applyBannerWindow).
            View banner = buildSuccessBanner();
            applyBannerWindow(banner);
            mountStage("banner", banner);
            return;
        }
        // Every non-banner stage uses the full window, so leaving the success banner restores it
        // here.
        restoreFullWindow();

        // Until init is ready, show only the init stage.
        if (!"ready".equals(initStatus)) {
            mountStage("init", buildInitDialog());
            return;
        }
        if ("new_account_welcome".equals(screen)) {
            mountStage("newaccount", buildNewAccountSheet());
            return;
        }
        if ("account_cancel_confirm".equals(screen)) {
            mountStage("cancelconfirm", buildCancelConfirmSheet());
            return;
        }
        if (Screens.isDialog(screen)) {
            mountStage("dialog", buildDialog());
            return;
        }
        renderSheetScreen();
    }

    /** Replaces the current stage with a new view and runs the entry animation for its kind. */
    private void mountStage(String kind, View content) {
        // The previous stage and its animators go first, so at most one stage is ever mounted.
        if (stage != null) root.removeView(stage);
        cancelStageAnimators();
        stage = content;
        stageKind = kind;
        stageScreen = screen;
        if (content == null) return;
        // Added at index 0 so the OTP alert and the challenge card, which are added later at the
        // top, stay above the stage.
        root.addView(content, 0);
        switch (kind) {
            case "banner": Anim.bannerIn(content); break;
            case "dialog":
            case "init": Anim.dialogIn(content); break;
            default: Anim.sheetIn(content, null); break;
        }
        // Only dialog stages are hidden behind a revealed challenge; other stage kinds clear the
        // reference.
        behindChallengeDialog = "dialog".equals(kind) ? content : null;
        // While a risk challenge is revealed, keep the dialog behind it hidden;
        // re-apply here so a re-render doesn't flash it back on.
        if (behindChallengeDialog != null && riskChallengeRevealed) {
            behindChallengeDialog.setVisibility(View.INVISIBLE);
        }
    }

    // ── stateful sheet screens ──
    /** Bottom sheet for every form/list screen: at most 480dp wide, pinned to the bottom,
     *  growing with its content up to screenHeight-24dp-statusBarHeight, then scrolling. */
    private FrameLayout buildSheetShell(Context context) {
        // The host is clickable, so touches on the sheet never reach the scrim behind it.
        FrameLayout host = new FrameLayout(context);
        host.setBackground(Ui.roundedTop(-1, 24.0F));
        host.setElevation(Ui.dpf(24.0F));
        host.setClickable(true); // sheet area never passes through to the host page
        int width = Math.min(Ui.screenWidth(), Ui.dp(480.0F));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        host.setLayoutParams(hp);

        sheetScroll = new LoginWidgets.MaxHeightScrollView(context);
        // The cap leaves 24 dp plus the status bar above the sheet. A 760 dp screen with a 24 dp
        // status bar caps it at 712 dp.
        sheetScroll.setMaxHeight(Ui.screenHeight() - Ui.dp(24.0F) - Ui.statusBarHeight(context));
        // The sheet only scrolls once content exceeds the cap; short content
        // keeps its natural height.
        sheetScroll.setFillViewport(false);
        sheetBody = Ui.column(context);
        sheetBody.setClipChildren(false);
        sheetBody.setClipToPadding(false);
        sheetScroll.addView(sheetBody, new FrameLayout.LayoutParams(-1, -2));
        host.addView(sheetScroll, new FrameLayout.LayoutParams(-1, -2));
        host.setClipChildren(false);
        return host;
    }

    /** (Re)draw one sheet screen into the persistent body; build and mount the shell only
     *  when the current stage is not already the sheet. */
    private void renderSheetScreen() {
        // A persistent shell lets consecutive form screens share one sheet.
        Context context = getContext();
        // True when the mounted stage is this sheet. In that case only the body changes and the
        // content slides; otherwise a new shell is mounted with the sheet entry animation.
        boolean sameStrip = "sheet".equals(stageKind) && sheet != null && stage == sheet;
        if (!sameStrip) {
            sheet = buildSheetShell(context);
            // A fresh shell animates in as a whole, so no content slide is applied.
            transitionDirection = "";
        }
        // Method and quick-login screens have no topbar.
        boolean methodScreen = "login_methods".equals(screen);
        boolean quickScreen = "quick_login".equals(screen);
        // Blocks are spaced 12 dp apart on the methods list and 14 dp elsewhere. The two root
        // screens also get more top padding because they have no topbar.
        int gap = methodScreen ? 12 : 14;
        Ui.pad(sheetBody, 24.0F, methodScreen || quickScreen ? 26.0F : 22.0F, 24.0F, 30.0F);
        sheetBody.removeAllViews();
        // Drop unfinished content transitions; bindings re-set by the builders below.
        cancelStageAnimators();
        if (!methodScreen && !quickScreen) LoginWidgets.add(sheetBody, buildTopbar(context), 0.0F);

        Object[] step = stepIndicator();
        if (step != null) {
            LinearLayout stepRow = LoginWidgets.stepRow(context, (String) step[0], (String[]) step[1]);
            LoginWidgets.add(sheetBody, stepRow, gap);
            Ui.margin(stepRow, 0.0F, gap - 6, 0.0F, 2.0F);
        }

        View content = buildSheetContent(context);
        LoginWidgets.add(sheetBody, content, gap);

        if (sameStrip) {
            // Slide the new content in the direction of navigation.
            if ("forward".equals(transitionDirection)) Anim.contentForward(content);
            else if ("back".equals(transitionDirection)) Anim.contentBack(content);
            // `mountStage` is skipped on this path, so the stage's screen is updated here.
            stageScreen = screen;
        } else {
            mountStage("sheet", sheet);
        }
        // A new screen starts scrolled to its top, even if the previous one was scrolled down.
        sheetScroll.scrollTo(0, 0);
    }

    // ── chrome: internal topbar (back + title + close) for every form/list screen ──
    private View buildTopbar(Context context) {
        // Row with the back button and title on a weighted left side and the close button on the
        // right. Back runs `back()` and close runs `close()`, both 44 dp touch targets.
        LinearLayout bar = Ui.row(context);
        bar.setLayoutParams(LoginWidgets.lpMatchWrap());
        bar.setMinimumHeight(Ui.dp(20.0F));

        LinearLayout sideLeft = Ui.row(context);
        TextView backButton = iconButton(context, "\u2039");
        backButton.setContentDescription(t("back"));
        backButton.setOnClickListener(v -> back());
        sideLeft.addView(backButton, Ui.lp(44, 44));
        TextView heading = Ui.text(context, title(), 16.0F, Tokens.TEXT_PRIMARY);
        Ui.weight(heading, 600);
        LinearLayout.LayoutParams headingLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headingLp.leftMargin = Ui.dp(10.0F);
        sideLeft.addView(heading, headingLp);
        bar.addView(sideLeft, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));

        TextView closeButton = iconButton(context, "\u00d7");
        closeButton.setContentDescription(t("close"));
        closeButton.setOnClickListener(v -> close());
        bar.addView(closeButton, Ui.lp(44, 44));

        // Negative margins square the 44x44 buttons to the sheet edges.
        Ui.margin(bar, -13.0F, -13.0F, -13.0F, -13.0F);
        return bar;
    }

    /** Bare icon button: no background, centered glyph, press effect. */
    private TextView iconButton(Context context, String icon) {
        // Glyph text rather than an image, sized 18 and tinted with the secondary text colour.
        TextView btn = Ui.text(context, icon, 18.0F, LoginWidgets.TEXT_45);
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        Ui.pressEffect(btn);
        return btn;
    }

    /**
     * Unknown sheet screens fall back to the methods list.
     */
    private View buildSheetContent(Context context) {
        switch (screen) {
            case "login_methods": return buildMethods(context);
            case "yxd_account_login": return buildAccountForm(context, false);
            case "yxd_account_register": return buildAccountForm(context, true);
            case "mobile_input": return buildMobileInput(context);
            case "mobile_otp":
            case "email_otp": return buildOtp(context);
            case "email_input": return buildEmailInput(context);
            case "email_register": return buildEmailRegister(context);
            case "email_forgot": return buildEmailForgot(context);
            case "email_reset": return buildEmailReset(context);
            case "email_pending": return buildEmailPending(context);
            case "quick_login": return buildQuick(context);
            case "account_switch": return buildSwitch(context);
            default: return buildMethods(context);
        }
    }

    // ── login methods ──────────────────────────────────────
    private View buildMethods(Context context) {
        // Choices go through `selectMethod`; the list is `loginMethods` as ordered after init.
        LoginMethodsView methods = new LoginMethodsView(context, loginMethods, lastMethod(), pending, this::selectMethod);
        bindPending = () -> methods.setPending(pending);
        return methods;
    }

    // ── account switch ───────────────────────────────────────
    private View buildSwitch(Context context) {
        // Picking an account goes through `chooseSwitchAccount`, which ignores taps while a
        // request is pending.
        AccountSwitchListView list = new AccountSwitchListView(context);
        list.setListener(this::chooseSwitchAccount);
        list.setAccounts(deviceAccounts());
        list.setPending(pending);
        bindPending = () -> list.setPending(pending);
        return list;
    }

    // ── quick re-login sheet ─────────────────────────
    private View buildQuick(Context context) {
        // Continue runs `continueQuickLogin`; the other link returns to the methods list.
        QuickReloginView quick = new QuickReloginView(context, quickAccount(), pending, new QuickReloginView.Listener() {
            @Override public void onContinue() { continueQuickLogin(); }
            @Override public void onOther() { showMethods(); }
        });
        bindPending = () -> quick.setPending(pending);
        return quick;
    }

    private LinearLayout form(Context context) {
        LinearLayout form = Ui.column(context);
        form.setLayoutParams(LoginWidgets.lpMatchWrap());
        return form;
    }

    /**
     * Reports the full text after each change. Builders set the saved text before attaching
     * watchers, so restoring it does not fire handlers such as `emailInputChanged`.
     */
    private static void watch(EditText input, Consumer<String> onChange) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                onChange.accept(editable.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
        });
    }

    /** Runs the action on the keyboard's done/go/next/send key. */
    private static void onEnter(EditText input, Runnable action) {
        // Done, go, next and send all submit; any other action falls through to default handling.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO
                    && actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            action.run();
            return true;
        });
    }

    // ── account / password ────────────────────────────────────────────────
    private View buildAccountForm(Context context, boolean register) {
        // Shared by account login and register. The register variant adds a description and its
        // own labels, and `submitAccount` chooses the endpoint from the current screen.
        LinearLayout form = form(context);
        if (register) {
            LoginWidgets.add(form, LoginWidgets.description(context, t("registerDescription")), 0.0F);
        }
        List<String[]> saved = savedAccounts();
        if (!register && !saved.isEmpty()) {
            HorizontalScrollView scroll = new HorizontalScrollView(context);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout row = Ui.row(context);
            for (String[] item : saved) {
                LinearLayout chip = Ui.column(context);
                chip.setMinimumWidth(Ui.dp(110.0F));
                Ui.pad(chip, 10.0F, 9.0F, 10.0F, 9.0F);
                chip.setBackground(Ui.rounded(-1, 10.0F, Tokens.BORDER_LIGHT, 1.0F));
                TextView chipName = Ui.text(context, item[0], 14.0F, Tokens.TEXT_PRIMARY);
                chipName.setMaxWidth(Ui.dp(130.0F));
                Ui.singleLineEllipsize(chipName);
                chip.addView(chipName);
                LoginWidgets.add(chip, Ui.text(context, t("lastUsed"), 9.0F, LoginWidgets.TEXT_40), 3.0F);
                chip.setClickable(true);
                chip.setOnClickListener(v -> useSavedAccount(item[0], item[1]));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(8.0F);
                row.addView(chip, lp);
            }
            scroll.addView(row);
            LoginWidgets.add(form, scroll, 0.0F);
        }
        EditText accountInput = LoginWidgets.input(context, t("accountPlaceholder"), null);
        // Input limits are 50 characters for the account and 30 for the password.
        LoginWidgets.maxLength(accountInput, 50);
        accountInput.setText(account);
        LoginWidgets.add(form, LoginWidgets.field(context, t("account"), accountInput), 14.0F);

        LoginWidgets.PasswordField passwordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), null, null);
        LoginWidgets.maxLength(passwordField.input, 30);
        passwordField.input.setText(password);
        // The visibility toggle is hidden here, and the padding restores the input's inner spacing
        // without it.
        passwordField.toggle.setVisibility(View.GONE);
        Ui.pad(passwordField.input, 14.0F, 0.0F, 14.0F, 0.0F);
        LoginWidgets.add(form, LoginWidgets.field(context, t("passwordPlaceholder"), passwordField.wrap), 14.0F);

        TextView errorText = LoginWidgets.formError(context, "", false);
        errorText.setVisibility(View.GONE);
        LoginWidgets.add(form, errorText, 14.0F);

        TextView submit = LoginWidgets.primary(context, t(register ? "register" : "login"));
        LoginWidgets.add(form, submit, 14.0F);
        submit.setOnClickListener(v -> submitAccount());
        // The link to registration shows only where account registration is allowed;
        // the register screen always links back to login.
        if (register || LoginMethods.registerAllowed(Sdk.get().appInfo(), "account")) {
            LoginWidgets.add(form, LoginWidgets.textButton(context, t(register ? "hasAccount" : "createAccount"),
                    () -> setScreen(register ? "yxd_account_login" : "yxd_account_register")), 14.0F);
        }

        // Submit is disabled while pending or while either field has fewer than five characters;
        // an account of "abcd" keeps it disabled.
        Runnable refresh = () -> LoginWidgets.setDisabled(submit, pending || !validAccount());
        watch(accountInput, value -> {
            // The account is trimmed; the password is kept as typed.
            account = value.trim();
            refresh.run();
        });
        watch(passwordField.input, value -> {
            password = value;
            refresh.run();
        });
        onEnter(passwordField.input, this::submitAccount);
        // Pending changes re-run the same check, so the button re-enables when a request ends.
        bindPending = refresh;
        bindError = () -> LoginWidgets.setFormError(errorText, errorMessage, false, true);
        bindError.run();
        refresh.run();
        return form;
    }

    private boolean validAccount() {
        return account.length() >= 5 && password.length() >= 5;
    }

    // ── mobile ────────────────────────────────────────────────────────────
    private View buildMobileInput(Context context) {
        // Mobile entry. The code button is disabled while pending or while the number has fewer
        // than six characters.
        LinearLayout form = form(context);
        LoginWidgets.add(form, LoginWidgets.description(context, t("mobileDescription")), 0.0F);
        EditText phoneInput = LoginWidgets.input(context, t("phonePlaceholder"), null);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        LoginWidgets.maxLength(phoneInput, 24);
        phoneInput.setText(mobile);
        LoginWidgets.add(form, LoginWidgets.field(context, t("mobile"), phoneInput), 14.0F);
        TextView errorText = LoginWidgets.formError(context, "", false);
        errorText.setVisibility(View.GONE);
        LoginWidgets.add(form, errorText, 14.0F);
        TextView codeButton = LoginWidgets.primary(context, t("getCode"));
        codeButton.setOnClickListener(v -> sendMobileCode());
        LoginWidgets.add(form, codeButton, 14.0F);
        watch(phoneInput, value -> {
            mobile = value.trim();
            // Typing re-runs `bindPending`, so the button's enabled state follows the length
            // check.
            if (bindPending != null) bindPending.run();
        });
        onEnter(phoneInput, this::sendMobileCode);
        bindPending = () -> {
            LoginWidgets.setButtonLabel(codeButton, t(pending ? "sendingCode" : "getCode"), pending);
            LoginWidgets.setDisabled(codeButton, pending || mobile.length() < 6);
        };
        bindError = () -> LoginWidgets.setFormError(errorText, errorMessage, false, true);
        bindPending.run();
        bindError.run();
        return form;
    }

    // ── email login (email + password) ──────────
    private View buildEmailInput(Context context) {
        // Email and password login. An error marks the inputs red, and the register link depends
        // on the app allowing email registration.
        LinearLayout form = form(context);
        // One-element arrays are handed to `LoginWidgets.input` and later to `inputError`, so both
        // refer to the same flag object for this field.
        boolean[] emailInvalid = {false};
        EditText emailInput = LoginWidgets.input(context, t("emailPlaceholder"), emailInvalid);
        LoginWidgets.emailInput(emailInput);
        emailInput.setText(email);
        LoginWidgets.add(form, LoginWidgets.field(context, t("emailFieldLabel"), emailInput), 0.0F);

        boolean[] passwordInvalid = {false};
        LoginWidgets.PasswordField passwordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), passwordInvalid, () -> {
            // The toggle flips the shared flag so the choice survives a re-render; `setVisible`
            // applies the stored value when the screen is built.
            showPassword = !showPassword;
        });
        passwordField.input.setText(password);
        passwordField.setVisible(showPassword);
        LoginWidgets.add(form, LoginWidgets.field(context, t("passwordFieldLabel"), passwordField.wrap), 14.0F);
        TextView errorText = LoginWidgets.formError(context, "", true);
        errorText.setVisibility(View.GONE);
        LoginWidgets.add(form, errorText, 14.0F);
        LoginWidgets.add(form, LoginWidgets.inlineLink(context, "", t("forgotPassword"), this::goEmailForgot, Gravity.END), 14.0F);

        TextView loginButton = LoginWidgets.primary(context, t("loginAction"));
        loginButton.setOnClickListener(v -> submitEmailPasswordLogin());
        LoginWidgets.add(form, loginButton, 14.0F);
        // The register link shows only where email registration is allowed.
        if (LoginMethods.registerAllowed(Sdk.get().appInfo(), "email")) {
            LoginWidgets.add(form, LoginWidgets.inlineLink(context, t("noAccountPrefix"), t("registerLink"), this::goEmailRegister, Gravity.CENTER), 14.0F);
        }

        watch(emailInput, value -> {
            email = value.trim();
            emailInputChanged();
        });
        watch(passwordField.input, value -> {
            password = value;
            setError("");
        });
        onEnter(passwordField.input, this::submitEmailPasswordLogin);
        bindPending = () -> {
            LoginWidgets.setButtonLabel(loginButton, t("loginAction"), pending);
            LoginWidgets.setDisabled(loginButton, pending);
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            // Any error marks the password field; the email field is marked only when the email
            // itself fails validation.
            boolean invalid = !TextUtils.isEmpty(errorMessage);
            LoginWidgets.inputError(emailInput, emailInvalid, invalid && !validEmail());
            LoginWidgets.inputError(passwordField.input, passwordInvalid, invalid);
        };
        bindPending.run();
        bindError.run();
        return form;
    }

    /**
     * Register form: email with a taken badge and an availability tick, password with a rule hint,
     * the agreement, and a send-code button. When the email is taken, the taken binder switches it
     * to a sign-in layout with buttons for the methods bound to that email.
     */
    private View buildEmailRegister(android.content.Context context) {
        LinearLayout col = form(context);

        LinearLayout emailField = Ui.column(context);
        emailField.setLayoutParams(LoginWidgets.lpMatchWrap());
        LoginWidgets.add(emailField, LoginWidgets.fieldLabel(context, t("emailFieldLabel")), 0);
        FrameLayout emailGroup = new FrameLayout(context);
        emailGroup.setLayoutParams(LoginWidgets.lpMatchWrap());
        boolean[] emailFocused = {false};
        EditText emailInput = LoginWidgets.input(context, t("emailPlaceholder"), emailFocused);
        LoginWidgets.emailInput(emailInput);
        // A right padding of 62 dp keeps typed text clear of the badge or tick drawn over the end
        // of the field.
        Ui.pad(emailInput, 14, 0, 62, 0);
        emailInput.setText(email);
        emailRegisterInput = emailInput;
        emailGroup.addView(emailInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(50)));
        TextView emailTakenBadge = Ui.text(context, t("emailTakenBadge"), 11, Tokens.BRAND_TEXT);
        Ui.weight(emailTakenBadge, 600);
        FrameLayout.LayoutParams badgeP = Ui.flp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
        badgeP.rightMargin = Ui.dp(14);
        emailGroup.addView(emailTakenBadge, badgeP);
        TextView emailAvailableIcon = Ui.text(context, "✓", 18, Tokens.SUCCESS, true);
        emailAvailableIcon.setContentDescription(t("emailAvailable"));
        FrameLayout.LayoutParams okP = Ui.flp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
        okP.rightMargin = Ui.dp(14);
        emailGroup.addView(emailAvailableIcon, okP);
        LoginWidgets.add(emailField, emailGroup, 6);
        TextView emailTakenError = LoginWidgets.formError(context, t("emailTakenHint"), false);
        LoginWidgets.add(emailField, emailTakenError, 6);
        LoginWidgets.add(col, emailField, 0);

        LinearLayout passwordField = Ui.column(context);
        passwordField.setLayoutParams(LoginWidgets.lpMatchWrap());
        LoginWidgets.add(passwordField, LoginWidgets.fieldLabel(context, t("setPasswordLabel")), 0);
        boolean[] passwordFocused = {false};
        LoginWidgets.PasswordField registerPassword = LoginWidgets.passwordField(context, t("passwordPlaceholder"), passwordFocused,
                () -> showPassword = !showPassword);
        registerPassword.input.setText(password);
        registerPassword.setVisible(showPassword);
        LoginWidgets.add(passwordField, registerPassword.wrap, 6);
        TextView passwordHint = LoginWidgets.passwordHint(context);
        LoginWidgets.add(passwordField, passwordHint, 6);
        LoginWidgets.add(col, passwordField, 14);

        LinearLayout agreementRow = Ui.row(context);
        agreementRow.setGravity(Gravity.TOP);
        agreementRow.setLayoutParams(LoginWidgets.lpMatchWrap());
        CheckBox agreementInput = new CheckBox(context);
        AgreementCheckBox.style(agreementInput, Tokens.BRAND);
        agreementInput.setChecked(agreementAccepted);
        // The check state is kept in a field so it survives re-renders; `submitEmailRegister`
        // refuses to send while it is false.
        agreementInput.setOnCheckedChangeListener((b, checked) -> agreementAccepted = checked);
        LinearLayout.LayoutParams agreeInputP = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        agreeInputP.topMargin = Ui.dp(1);
        agreeInputP.rightMargin = Ui.dp(8);
        agreementRow.addView(agreementInput, agreeInputP);
        TextView agreementText = Ui.text(context, LoginWidgets.linkText(context,
                LoginWidgets.legalParts("agreementTemplate", LegalLinks.terms(), LegalLinks.privacy()),
                Tokens.BRAND_TEXT, false), 11.5f, LoginWidgets.TEXT_55);
        Ui.lineHeight(agreementText, 1.5f);
        LoginWidgets.linkify(agreementText);
        agreementRow.addView(agreementText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LoginWidgets.add(col, agreementRow, 14);

        TextView errorText = LoginWidgets.formError(context, "", true);
        LoginWidgets.add(col, errorText, 14);

        TextView submit = LoginWidgets.primary(context, t("sendCode"));
        submit.setOnClickListener(v -> submitEmailRegister());
        LoginWidgets.add(col, submit, 14);
        TextView takenLogin = LoginWidgets.dark(context, t("emailTakenLogin"));
        takenLogin.setOnClickListener(v -> loginWithTakenEmail());
        LoginWidgets.add(col, takenLogin, 14);

        LinearLayout backRow = Ui.row(context);
        backRow.setLayoutParams(LoginWidgets.lpMatchWrap());
        String forgotPlain = t("forgotPassword");
        TextView forgotLink = LoginWidgets.inlineLink(context, "", forgotPlain, this::goEmailForgot, Gravity.START);
        // Re-set with a clickable span in the secondary text colour, so it reads differently from
        // the change-email link beside it.
        forgotLink.setText(LoginWidgets.clickable(t("forgotPassword"), this::goEmailForgot, Tokens.TEXT_SECONDARY, true));
        backRow.addView(forgotLink, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        backRow.addView(LoginWidgets.inlineLink(context, "", t("changeEmail"), this::changeRegisterEmail, Gravity.END),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LoginWidgets.add(col, backRow, 12);

        LinearLayout switchNote = LoginWidgets.noteCard(context, false);
        LoginWidgets.add(col, switchNote, 14);

        TextView login = LoginWidgets.inlineLink(context, t("haveAccountPrefix"), t("loginLink"), this::goEmailLogin, Gravity.CENTER);
        LoginWidgets.add(col, login, 14);

        // Switches the form between the "email already taken" and the normal register state.
        Runnable bindTaken = new EmailTakenBinder(this, emailTakenBadge, emailAvailableIcon,
                emailTakenError, passwordField, agreementRow, submit, takenLogin, backRow, login, switchNote, context,
                emailInput, emailFocused);

        // Each edit clears the taken and error state through `emailInputChanged`, then refreshes
        // the taken layout.
        watch(emailInput, value -> {
            email = value.trim();
            emailInputChanged();
            bindTaken.run();
        });
        emailInput.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.setInputState(emailInput, hasFocus, emailFocused[0]);
            // Leaving the email field checks availability at once instead of waiting for the
            // debounce.
            if (!hasFocus) emailBlurred();
        });
        watch(registerPassword.input, value -> {
            password = value;
            setError("");
            if (bindPasswordHint != null) bindPasswordHint.run();
        });
        registerPassword.input.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.setInputState(registerPassword.input, hasFocus, passwordFocused[0]);
            // Focusing the password also counts as leaving the email. Losing focus marks the
            // password as touched, so its hint can show the rule error.
            if (hasFocus) emailBlurred();
            else {
                passwordTouched = true;
                if (bindPasswordHint != null) bindPasswordHint.run();
            }
        });
        onEnter(registerPassword.input, this::submitEmailRegister);

        // The hint text and red state follow the password rules, showing the error only after the
        // field was touched.
        bindPasswordHint = () -> {
            String[] state = passwordHintFor(password, passwordTouched);
            LoginWidgets.setPasswordHint(passwordHint, state[0], state[1]);
            LoginWidgets.inputError(registerPassword.input, passwordFocused, "is-bad".equals(state[1]));
        };
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t(pending ? "sendingCode" : "sendCode"), pending);
            LoginWidgets.setDisabled(submit, pending);
            // The taken binder runs here too because the provider buttons in the note follow
            // `pending`.
            bindTaken.run();
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            bindTaken.run();
        };
        // Availability results and taken changes refresh the layout through this binding.
        bindEmailCheck = bindTaken;
        bindPasswordHint.run();
        bindPending.run();
        bindError.run();
        return col;
    }

    /**
     * Body of buildEmailRegister's bindTaken hook: switches the form between the "email already
     * taken" and the normal register state.
     */
    private void applyEmailTaken(TextView emailTakenBadge, TextView emailAvailableIcon, TextView emailTakenError,
            LinearLayout passwordField, LinearLayout agreementRow, TextView submit, TextView takenLogin,
            LinearLayout backRow, TextView login, LinearLayout switchNote, Context context, EditText emailInput,
            boolean[] emailFocused) {
        // Recomputes the whole register layout from `emailTaken`, `emailCheckState`,
        // `emailTakenMethods`, `pending` and `errorMessage`. The note's provider buttons are
        // rebuilt on each call.
        boolean taken = emailTaken;
        emailTakenBadge.setVisibility(taken ? View.VISIBLE : View.GONE);
        // The tick shows only for an email confirmed available and not taken.
        emailAvailableIcon.setVisibility(taken || !"available".equals(emailCheckState) ? View.GONE : View.VISIBLE);
        emailTakenError.setVisibility(taken ? View.VISIBLE : View.GONE);
        // While the email is taken, the password block stays visible but dimmed.
        passwordField.setAlpha(taken ? 0.45f : 1f);
        agreementRow.setVisibility(taken ? View.GONE : View.VISIBLE);
        submit.setVisibility(taken ? View.GONE : View.VISIBLE);
        takenLogin.setVisibility(taken ? View.VISIBLE : View.GONE);
        backRow.setVisibility(taken ? View.VISIBLE : View.GONE);
        login.setVisibility(taken ? View.GONE : View.VISIBLE);
        List<LoginMethods.Method> providers = emailTakenProviders();
        switchNote.removeAllViews();
        if (taken && !providers.isEmpty()) {
            switchNote.setVisibility(View.VISIBLE);
            // The hint names the first bound method; every bound method gets its own button below
            // it.
            LoginWidgets.add(switchNote, LoginWidgets.noteText(context,
                    t("emailTakenBoundHint", "provider", LoginMethodsView.methodLabel(providers.get(0).name))), 0);
            for (LoginMethods.Method provider : providers) {
                LoginWidgets.MethodButton switchButton = LoginWidgets.methodButton(context,
                        LoginMethodsView.buttonStyle(provider.name), Icons.provider(provider.name), LoginMethodsView.methodLabel(provider.name), null, null);
                // Leaving registration for another method, as loginWithTakenEmail does: a later code
                // screen is a sign-in one.
                switchButton.root.setOnClickListener(v -> {
                    otpPurpose = "signin";
                    selectMethod(provider.name);
                });
                LoginWidgets.setDisabled(switchButton.root, pending);
                LoginWidgets.add(switchNote, switchButton.root, 10);
            }
        } else {
            switchNote.setVisibility(View.GONE);
        }
        // The email field is red when the email is taken, or when an error is shown and the email
        // itself is invalid.
        boolean emailErrorActive = !TextUtils.isEmpty(errorMessage) && !validEmail();
        LoginWidgets.inputError(emailInput, emailFocused, taken || emailErrorActive);
    }

    /** Called by EmailTakenBinder.run(); the argument order is its fields' order. */
    static void bindEmailTaken(LoginShellDialog dialog, TextView emailTakenBadge,
            TextView emailAvailableIcon, TextView emailTakenError, LinearLayout passwordField, LinearLayout agreementRow,
            TextView submit, TextView takenLogin, LinearLayout backRow, TextView login, LinearLayout switchNote,
            Context context, EditText emailInput, boolean[] emailFocused) {
        // Static bridge, so the binder needs only the dialog and the views to reach the private
        // layout code.
        dialog.applyEmailTaken(emailTakenBadge, emailAvailableIcon, emailTakenError, passwordField, agreementRow, submit,
                takenLogin, backRow, login, switchNote, context, emailInput, emailFocused);
    }

    /**
     * Forgot-password entry: the email and a send-code button that also shows the resend wait.
     */
    private View buildEmailForgot(android.content.Context context) {
        LinearLayout col = form(context);
        boolean[] emailFocused = {false};
        EditText emailInput = LoginWidgets.input(context, t("emailPlaceholder"), emailFocused);
        LoginWidgets.emailInput(emailInput);
        emailInput.setText(email);
        LoginWidgets.add(col, LoginWidgets.field(context, t("emailFieldLabel"), emailInput), 0);
        TextView errorText = LoginWidgets.formError(context, "", true);
        LoginWidgets.add(col, errorText, 14);
        TextView submit = LoginWidgets.primary(context, t("sendCode"));
        submit.setOnClickListener(v -> submitEmailForgot());
        LoginWidgets.add(col, submit, 14);
        LinearLayout boundHint = LoginWidgets.noteCard(context, true);
        LoginWidgets.add(boundHint, LoginWidgets.noteText(context, t("forgotBoundHint")), 0);
        LoginWidgets.add(col, boundHint, 14);
        watch(emailInput, value -> {
            email = value.trim();
            emailInputChanged();
        });
        onEnter(emailInput, this::submitEmailForgot);
        // Label priority is sending, then the resend wait, then send; a countdown of 42 shows the
        // resend-in text with 42 and keeps the button disabled. It is bound to both pending and
        // countdown changes.
        Runnable bindSubmitState = () -> {
            String label;
            if (pending) label = t("sendingCode");
            else if (countdown > 0) label = t("resendIn", "seconds", countdown);
            else label = t("sendCode");
            LoginWidgets.setButtonLabel(submit, label, pending);
            LoginWidgets.setDisabled(submit, pending || countdown > 0);
        };
        bindPending = bindSubmitState;
        bindCountdown = bindSubmitState;
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            LoginWidgets.inputError(emailInput, emailFocused, !TextUtils.isEmpty(errorMessage) && !validEmail());
        };
        bindSubmitState.run();
        bindError.run();
        return col;
    }

    /**
     * Reset form: a new password with a rule hint, and one visibility toggle that also drives the
     * confirm field, whose own toggle is hidden.
     */
    private View buildEmailReset(android.content.Context context) {
        LinearLayout col = form(context);
        boolean[] newFocused = {false};
        LoginWidgets.PasswordField newPasswordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), newFocused,
                () -> showNewPassword = !showNewPassword);
        newPasswordField.input.setText(newPassword);
        LinearLayout newPasswordRow = LoginWidgets.field(context, t("newPasswordLabel"), newPasswordField.wrap);
        TextView newPasswordHint = LoginWidgets.passwordHint(context);
        LoginWidgets.add(newPasswordRow, newPasswordHint, 6);
        LoginWidgets.add(col, newPasswordRow, 0);
        boolean[] confirmFocused = {false};
        LoginWidgets.PasswordField confirmPasswordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), confirmFocused, null);
        confirmPasswordField.toggle.setVisibility(View.GONE);
        Ui.pad(confirmPasswordField.input, 14, 0, 14, 0);
        confirmPasswordField.input.setText(confirmPassword);
        LoginWidgets.add(col, LoginWidgets.field(context, t("confirmNewPasswordLabel"), confirmPasswordField.wrap), 14);
        Runnable bindNewPasswordToggle = () -> {
            newPasswordField.setVisible(showNewPassword);
            Ui.password(confirmPasswordField.input, showNewPassword);
        };
        // Each tap flips the shared flag and applies it to both fields.
        newPasswordField.toggle.setOnClickListener(v -> {
            showNewPassword = !showNewPassword;
            bindNewPasswordToggle.run();
        });
        bindNewPasswordToggle.run();
        TextView errorText = LoginWidgets.formError(context, "", true);
        LoginWidgets.add(col, errorText, 14);
        TextView submit = LoginWidgets.primary(context, t("resetConfirm"));
        submit.setOnClickListener(v -> submitEmailReset());
        LoginWidgets.add(col, submit, 14);
        LoginWidgets.add(col, LoginWidgets.screenNote(context, t("resetNote")), 14);
        watch(newPasswordField.input, value -> {
            newPassword = value;
            setError("");
            if (bindPasswordHint != null) bindPasswordHint.run();
        });
        newPasswordField.input.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.setInputState(newPasswordField.input, hasFocus, newFocused[0]);
            if (!hasFocus) {
                // Leaving the field marks it as touched, so the hint starts showing the rule
                // error.
                newPasswordTouched = true;
                if (bindPasswordHint != null) bindPasswordHint.run();
            }
        });
        watch(confirmPasswordField.input, value -> {
            confirmPassword = value;
            setError("");
        });
        onEnter(confirmPasswordField.input, this::submitEmailReset);
        bindPasswordHint = () -> {
            String[] state = passwordHintFor(newPassword, newPasswordTouched);
            LoginWidgets.setPasswordHint(newPasswordHint, state[0], state[1]);
            // The new password field turns red for any form error as well as for a rule failure.
            LoginWidgets.inputError(newPasswordField.input, newFocused, !TextUtils.isEmpty(errorMessage) || "is-bad".equals(state[1]));
        };
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t("resetConfirm"), pending);
            LoginWidgets.setDisabled(submit, pending);
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            LoginWidgets.inputError(confirmPasswordField.input, confirmFocused, !TextUtils.isEmpty(errorMessage));
            // Errors also re-run the hint, so its red state includes the form error.
            bindPasswordHint.run();
        };
        bindPending.run();
        bindError.run();
        return col;
    }

    /**
     * Shown when email login reports a registration awaiting verification. The primary button
     * resends the register code; the outline button restarts registration with an empty email.
     */
    private View buildEmailPending(android.content.Context context) {
        LinearLayout col = form(context);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout mark = new FrameLayout(context);
        mark.setBackground(Ui.circle(Tokens.FILL_BRAND_06));
        mark.setClipChildren(false);
        mark.setClipToPadding(false);
        mark.addView(Ui.image(context, R.drawable.yxd_login_email, 30), Ui.flp(30, 30, Gravity.CENTER));
        TextView markDot = LoginWidgets.badge(context, "!", 20, Tokens.BRAND, 11, 2.5f);
        FrameLayout.LayoutParams markDotP = Ui.flp(20, 20, Gravity.TOP | Gravity.END);
        markDotP.topMargin = -Ui.dp(2);
        markDotP.rightMargin = -Ui.dp(2);
        mark.addView(markDot, markDotP);
        LinearLayout.LayoutParams markP = Ui.lp(64, 64);
        markP.gravity = Gravity.CENTER_HORIZONTAL;
        mark.setLayoutParams(markP);
        LoginWidgets.add(col, mark, 0);
        LinearLayout text = Ui.column(context);
        text.setLayoutParams(LoginWidgets.lpMatchWrap());
        TextView title = Ui.text(context, t("pendingTitle"), 17, Tokens.TEXT_PRIMARY);
        Ui.weight(title, 600);
        title.setGravity(Gravity.CENTER);
        LoginWidgets.add(text, title, 0);
        TextView body = Ui.text(context, t("pendingBody", "email", email), 12.5f, Tokens.TEXT_SECONDARY);
        Ui.lineHeight(body, 1.6f);
        body.setGravity(Gravity.CENTER);
        LoginWidgets.add(text, body, 6);
        LoginWidgets.add(col, text, 14);
        TextView submit = LoginWidgets.primary(context, t("sendCodeAndContinue"));
        submit.setOnClickListener(v -> resendRegisterVerification());
        LoginWidgets.add(col, submit, 14);
        TextView another = LoginWidgets.outline(context, t("registerAnotherEmail"));
        another.setOnClickListener(v -> registerAnotherEmail());
        LoginWidgets.add(col, another, 14);
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t("sendCodeAndContinue"), pending);
            LoginWidgets.setDisabled(submit, pending);
            LoginWidgets.setDisabled(another, pending);
        };
        bindPending.run();
        return col;
    }

    /**
     * OTP screen for both mobile and email. The message names where the code went; the primary
     * button verifies, or resends once the code has expired; the resend button appears when the
     * wait is over. One closure refreshes the controls for pending, countdown and code changes.
     */
    private View buildOtp(Context context) {
        LinearLayout form = form(context);

        LinearLayout message = Ui.column(context);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        message.setLayoutParams(LoginWidgets.lpMatchWrap());
        Ui.pad(message, 0, 4, 0, 4);
        if ("email_otp".equals(screen)) {
            FrameLayout iconBox = new FrameLayout(context);
            iconBox.setBackground(Ui.circle(Tokens.FILL_BRAND_06));
            iconBox.addView(
                    Ui.image(context, R.drawable.yxd_login_email, 26), Ui.flp(26, 26, Gravity.CENTER));
            LinearLayout.LayoutParams iconLp = Ui.lp(56, 56);
            iconLp.gravity = Gravity.CENTER_HORIZONTAL;
            message.addView(iconBox, iconLp);
        }
        String destination = "mobile_otp".equals(screen) ? mobile : email;
        SpannableStringBuilder text =
                new SpannableStringBuilder(t("otpSentPrefix") + " ");
        int start = text.length();
        text.append(destination);
        // Only the destination part of the message is bold.
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String hint = otpHint();
        if (!TextUtils.isEmpty(hint)) {
            text.append("\n").append(hint);
        }
        TextView messageView = LoginWidgets.description(context, text);
        messageView.setGravity(Gravity.CENTER);
        LoginWidgets.add(message, messageView, 8);
        LoginWidgets.add(form, message, 0);
        otpView = new OtpInputView(context);
        otpView.setLayoutParams(LoginWidgets.lpMatchWrap());
        otpView.setCode(otpCode);
        LoginWidgets.add(form, otpView, 14);
        TextView otpError = LoginWidgets.formError(context, "", true);
        LoginWidgets.add(form, otpError, 14);
        LinearLayout hintRow = Ui.row(context);
        hintRow.setLayoutParams(LoginWidgets.lpMatchWrap());
        TextView valid = Ui.text(context, "", 12, LoginWidgets.TEXT_40);
        hintRow.addView(valid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView cd = Ui.text(context, "", 12, Tokens.TEXT_TERTIARY);
        hintRow.addView(cd, new LinearLayout.LayoutParams(-2, -2));
        LoginWidgets.add(form, hintRow, 14);
        TextView submit = LoginWidgets.primary(context, otpPrimaryLabel());
        // Once the code has expired, the primary button requests a new code instead of verifying.
        submit.setOnClickListener(v -> {
            if (otpExpired) resendOtp();
            else verifyOtp();
        });
        LoginWidgets.add(form, submit, 14);
        TextView resend = LoginWidgets.ghost(context, t("resend"));
        resend.setOnClickListener(v -> resendOtp());
        LoginWidgets.add(form, resend, 14);
        if ("register".equals(otpPurpose)) {
            LinearLayout noteCard = LoginWidgets.noteCard(context, false);
            SpannableStringBuilder noteText =
                    new SpannableStringBuilder(t("otpNotReceived") + " ");
            noteText.append(
                    LoginWidgets.clickable(
                            t("changeEmail"), this::registerAnotherEmail, Tokens.BRAND_TEXT, true));
            TextView noteTv = LoginWidgets.noteText(context, noteText);
            LoginWidgets.linkify(noteTv);
            LoginWidgets.add(noteCard, noteTv, 0);
            LoginWidgets.add(form, noteCard, 14);
        }
        otpView.setListener(
                new OtpInputView.Listener() {
                    @Override
                    public void onChanged(String code) {
                        otpCode = code;
                        // Typing clears a shown error and the shake state, then refreshes the
                        // button states.
                        if (!TextUtils.isEmpty(errorMessage)) setError("");
                        otpShake = false;
                        if (bindOtp != null) bindOtp.run();
                    }

                    @Override
                    public void onFilled(String code) {
                        otpCode = code;
                        // Verification is posted, so it runs after the input view's callback has
                        // returned.
                        root.post(() -> verifyOtp());
                    }
                });
        bindPending =
                bindCountdown =
                        bindOtp =
                                () -> {
                                    // The boxes are locked while a request runs or after expiry.
                                    boolean locked = pending || otpExpired;
                                    otpView.setBoxesEnabled(!locked);
                                    if (otpExpired) {
                                        LoginWidgets.setButtonLabel(
                                                submit, t(resending ? "sendingCode" : "resendCode"), resending);
                                        LoginWidgets.setDisabled(submit, pending || resending);
                                        submit.setAlpha(pending || resending ? 0.4f : 1f);
                                    } else {
                                        LoginWidgets.setButtonLabel(submit, otpPrimaryLabel(), pending);
                                        LoginWidgets.setDisabled(submit, pending || !otpFilled());
                                        submit.setAlpha(pending || !otpFilled() ? 0.4f : 1f);
                                    }
                                    // Resend shows only while the code is live and the wait is
                                    // over; after expiry the primary button takes its place.
                                    resend.setVisibility(!otpExpired && countdown == 0 ? View.VISIBLE : View.GONE);
                                    LoginWidgets.setButtonLabel(resend, t(resending ? "sendingCode" : "resend"), resending);
                                    LoginWidgets.setDisabled(resend, pending);
                                    String validHint = otpValidText();
                                    valid.setText(validHint);
                                    cd.setText(countdown > 0 ? t("otpResendIn", "seconds", countdown) : "");
                                    cd.setVisibility(countdown > 0 ? View.VISIBLE : View.GONE);
                                    // The hint row hides when neither validity nor wait text is
                                    // present.
                                    hintRow.setVisibility(
                                            TextUtils.isEmpty(validHint) && countdown <= 0 ? View.GONE : View.VISIBLE);
                                };
        bindError =
                () -> {
                    LoginWidgets.setFormError(otpError, errorMessage, true, false);
                    // Either an error text or the shake flag turns the boxes red and shakes them.
                    boolean shown = !TextUtils.isEmpty(errorMessage) || otpShake;
                    otpView.setError(shown);
                    if (shown) otpView.shake();
                };
        bindOtp.run();
        bindError.run();
        // Focus is given only when no code is entered and no alert covers the screen, posted so
        // the view is attached first.
        if (TextUtils.isEmpty(otpCode) && TextUtils.isEmpty(alertMessage)) {
            root.post(
                    () -> {
                        if (otpView != null) otpView.focus();
                    });
        }
        return form;
    }

    private View buildInitDialog() {
        Context context = getContext();
        // The card is at most 320 dp wide and leaves 24 dp on each side; a 360 dp screen gives 312
        // dp.
        int dialogW = Math.min(Ui.dp(320), Ui.screenWidth() - Ui.dp(48));
        LinearLayout card = LoginWidgets.dialogCard(context, 0, 322, 22, 26);
        ((FrameLayout.LayoutParams) card.getLayoutParams()).width = dialogW;
        if ("loading".equals(initStatus)) {
            // The spinner's animator is kept in `stageAnimators`, so replacing the stage stops it.
            ValueAnimator[] holder = new ValueAnimator[1];
            LoginWidgets.add(card, LoginWidgets.loadingSpinner(context, holder), 0);
            stageAnimators.add(holder[0]);
            LoginWidgets.add(card, LoginWidgets.dialogTitle(context, t("initializing")), 14);
            LoginWidgets.add(card, LoginWidgets.dialogBody(context, t("initializingHint")), 14);
        } else {
            // Any status other than loading, such as "error", gets the failure card, whose retry
            // reruns `loadInitConfig`.
            LoginWidgets.add(card, LoginWidgets.failureMark(context, "!"), 0);
            LoginWidgets.add(card, LoginWidgets.dialogTitle(context, t("initFailed")), 14);
            LoginWidgets.add(card, LoginWidgets.dialogBody(context, initError), 14);
            TextView retry = LoginWidgets.primary(context, t("retry"));
            LoginWidgets.height(retry, 48);
            retry.setOnClickListener(v -> loadInitConfig());
            LoginWidgets.add(card, retry, 14);
        }
        return card;
    }

    /**
     * Card for dialog screens. `login_processing` gets a spinner card; other screens get a mark,
     * title, message and buttons chosen by screen. Clickable text children are collected so
     * `bindPending` can disable them together.
     */
    private View buildDialog() {
        Context context = getContext();
        boolean processing = "login_processing".equals(screen);
        boolean cancelPending = "account_cancel_pending".equals(screen);
        LinearLayout card;
        if (processing) {
            card = LoginWidgets.dialogCard(context, 240, 240, 24, 28);
        } else {
            card = LoginWidgets.dialogCard(context, 0, 322, 22, 26);
        }
        if (processing) {
            ValueAnimator[] holder = new ValueAnimator[1];
            LoginWidgets.add(card, LoginWidgets.loadingSpinner(context, holder), 0);
            stageAnimators.add(holder[0]);
            LinearLayout row = Ui.row(context);
            row.setGravity(Gravity.CENTER);
            row.setLayoutParams(LoginWidgets.lpMatchWrap());
            ImageView icon = Ui.image(context, currentProviderIcon(), 18);
            LinearLayout.LayoutParams iconLp = Ui.lp(18, 18);
            iconLp.rightMargin = Ui.dp(8);
            row.addView(icon, iconLp);
            TextView text =
                    Ui.text(
                            context, t("processing", "provider", providerLabel()), 14.5f, Tokens.TEXT_PRIMARY);
            Ui.weight(text, 600);
            text.setGravity(Gravity.CENTER);
            row.addView(text, new LinearLayout.LayoutParams(-2, -2));
            LoginWidgets.add(card, row, 14);
            LoginWidgets.add(card, LoginWidgets.dialogBody(context, t("processingHint")), 14);
            return card;
        }
        FrameLayout mark;
        if ("provider_failed".equals(screen)) {
            mark = LoginWidgets.providerFailureMark(context, currentProviderIcon());
        } else if (cancelPending) {
            mark = new FrameLayout(context);
            mark.setLayoutParams(Ui.lp(56, 56));
            mark.setBackground(Ui.circle(Tokens.FILL_BRAND_08));
            TextView hourglass = Ui.text(context, "\u231B", 24, Tokens.TEXT_PRIMARY);
            hourglass.setGravity(Gravity.CENTER);
            mark.addView(hourglass, Ui.flp(-1, -1, Gravity.CENTER));
        } else {
            String markGlyph = "account_cancel_completed".equals(screen) ? "\u00D7" : "!";
            mark = LoginWidgets.failureMark(context, markGlyph);
        }
        LoginWidgets.add(card, mark, 0);
        LoginWidgets.add(card, LoginWidgets.dialogTitle(context, dialogTitle()), 14);
        TextView message;
        if (cancelPending) {
            message =
                    LoginWidgets.dialogBody(context, LoginWidgets.html(cancelPendingMessage()));
            message.setTextColor(Tokens.TEXT_SECONDARY);
            LoginWidgets.add(card, message, 6);
        } else {
            message = LoginWidgets.dialogBody(context, plainBody(errorMessage));
            LoginWidgets.add(card, message, 14);
        }
        // Keep the message text in sync when the error or pending message changes.
        TextView messageRef = message;
        // Later `setError` calls rewrite the same message view.
        bindError =
                () ->
                        messageRef.setText(
                                cancelPending ? LoginWidgets.html(cancelPendingMessage()) : plainBody(errorMessage));
        // At most one primary action is added: retry for retryable failures, retry back to the
        // methods for `session_revoked`, or switch for `identity_conflict`.
        if (retryAvailable()) {
            addDialogButton(card, LoginWidgets.primary(context, t("retry")), 48, this::retryLogin);
        } else if ("session_revoked".equals(screen)) {
            addDialogButton(card, LoginWidgets.primary(context, t("retry")), 48, this::showMethods);
        } else if ("identity_conflict".equals(screen)) {
            addDialogButton(card, LoginWidgets.primary(context, t("switchToAccount")), 48, this::continueConflict);
        }
        if ("account_cancel_completed".equals(screen)) {
            addDialogButton(card, LoginWidgets.primary(context, t("chooseAnotherMethod")), 48, this::showMethods);
        } else if (cancelPending) {
            TextView undo = LoginWidgets.primary(context, t("undoCancel"));
            LoginWidgets.setTextSize(undo, 14.5f);
            undo.setElevation(0);
            addDialogButton(card, undo, 50, this::cancelDeletion);
        }
        if (("account_cancel_completed".equals(screen) || "account_disabled".equals(screen))
                && supportEnabled()) {
            addDialogButton(
                    card, LoginWidgets.outline(context, t("contactSupport")), 48, this::openSupport);
        }
        if (showOtherMethodButton()) {
            TextView other = LoginWidgets.outline(context, t(cancelPending ? "cancel" : "other"));
            if (cancelPending) LoginWidgets.setTextSize(other, 13.5f);
            addDialogButton(card, other, cancelPending ? 46 : 48, this::showMethods);
        }
        // Reactive disable: action buttons follow pending toggles.
        List<View> clickable = new ArrayList<>();
        // Only direct children of the card are scanned, which is where `addDialogButton` places
        // the buttons.
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView && card.getChildAt(i).isClickable()) {
                clickable.add(card.getChildAt(i));
            }
        }
        bindPending = () -> {
            for (View v : clickable) LoginWidgets.setDisabled(v, pending);
        };
        bindPending.run();
        return card;
    }

    /**
     * Turns HTML line breaks in any case, with or without a slash, into newlines: "a<BR/>b"
     * becomes "a\nb".
     */
    private static String plainBody(String s) {
        if (s == null) return "";
        return s.replaceAll("(?i)<br\\s*/?>", "\n");
    }

    private void addDialogButton(
            LinearLayout card, TextView button, int heightDp, Runnable action) {
        LoginWidgets.height(button, heightDp);
        button.setOnClickListener(v -> action.run());
        LoginWidgets.add(card, button, 14);
    }

    /**
     * Welcome sheet for a new email account, with nickname entry, reroll, start and later.
     * `bindOtp` is reused here to push nickname changes from `rerollNewAccountName`.
     */
    private View buildNewAccountSheet() {
        Context context = getContext();
        NewAccountWelcomeView welcome =
                new NewAccountWelcomeView(
                        context,
                        newAccountPassID(),
                        newAccountNickname,
                        pending,
                        registrationProfilePending,
                        newAccountVerifiedEmail(),
                        errorMessage,
                        new NewAccountWelcomeView.Listener() {
                            @Override
                            public void onNickname(String value) {
                                newAccountNickname = value;
                            }

                            @Override
                            public void onReroll() {
                                rerollNewAccountName();
                            }

                            @Override
                            public void onStart() {
                                startNewAccount();
                            }

                            @Override
                            public void onLater() {
                                laterNewAccount();
                            }

                            @Override
                            public void onCheckEmail() {
                                checkAnotherEmail();
                            }
                        });
        Ui.pad(welcome, 24, 26, 24, 30);
        FrameLayout overlay = wrapSheet(context, welcome);
        bindPending = () -> welcome.setPending(pending);
        bindError = () -> welcome.setError(errorMessage);
        bindOtp = () -> welcome.setNickname(newAccountNickname);
        return overlay;
    }

    private View buildCancelConfirmSheet() {
        Context context = getContext();
        AccountCancelConfirmView view =
                new AccountCancelConfirmView(
                        context,
                        new AccountCancelConfirmView.Listener() {
                            @Override
                            public void onKeep() {
                                keepAccount();
                            }

                            @Override
                            public void onConfirm() {
                                confirmAccountCancel();
                            }
                        });
        view.setPending(cancelConfirmPending);
        view.setError(cancelConfirmError);
        // The confirm call only runs `bindPending`, so the error text is pushed through it as
        // well.
        bindPending =
                () -> {
                    view.setPending(cancelConfirmPending);
                    view.setError(cancelConfirmError);
                };
        return wrapSheet(context, view);
    }

    /**
     * Same bottom-sheet frame as `buildSheetShell`, for the standalone sheets: a white background
     * with rounded top corners and the same height cap.
     */
    private FrameLayout wrapSheet(Context context, View sheet) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setBackground(Ui.roundedTop(Color.WHITE, 24f));
        overlay.setElevation(Ui.dpf(24));
        overlay.setClickable(true);
        FrameLayout.LayoutParams overlayLp =
                new FrameLayout.LayoutParams(
                        Math.min(Ui.screenWidth(), Ui.dp(480f)), -2);
        overlayLp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        overlay.setLayoutParams(overlayLp);
        LoginWidgets.MaxHeightScrollView scroll = new LoginWidgets.MaxHeightScrollView(context);
        scroll.setMaxHeight(Ui.screenHeight() - Ui.dp(24) - Ui.statusBarHeight(context));
        scroll.addView(sheet, new FrameLayout.LayoutParams(-1, -2));
        overlay.addView(scroll, new FrameLayout.LayoutParams(-1, -2));
        return overlay;
    }

    /**
      * Shrinks the window to a compact banner at the top of the screen that takes
      * no focus and lets touches outside it pass through.
      */
    private void applyBannerWindow(View content) {
        // Called before `mountStage` on each success render, so the banner is sized before it
        // animates in.
        Window window = getWindow();
        if (window == null || content == null) return;
        Context context = getContext();
        int margin = Ui.dp(16);
        FrameLayout.LayoutParams childLp = (FrameLayout.LayoutParams) content.getLayoutParams();
        // The width comes from the banner's own layout when set, else the screen width minus 32 dp
        // capped at 480 dp; a 360 dp screen gives 328 dp.
        int widthPx =
                childLp != null && childLp.width > 0
                        ? childLp.width
                        : Math.min(Ui.screenWidth() - Ui.dp(32), Ui.dp(480));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, -2);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        lp.setMargins(margin, margin, margin, margin);
        content.setLayoutParams(lp);
        // Measure at the banner width, bounded by the screen height.
        content.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Ui.screenHeight(), View.MeasureSpec.AT_MOST));
        // At least 68 dp, in case the banner measures shorter.
        int measuredContent = Math.max(content.getMeasuredHeight(), Ui.dp(68));
        int inset = margin * 2;
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // The window is the banner plus a 16 dp margin on each side: 328 by 68 dp content gives a
        // 360 by 100 dp window.
        wlp.width = widthPx + inset;
        wlp.height = measuredContent + inset;
        wlp.x = 0;
        // Places the banner 18 dp below the status bar once the 16 dp margin is taken off; a 24 dp
        // bar gives a y of 26 dp.
        wlp.y = Math.max(0, Ui.statusBarHeight(context) + Ui.dp(18) - margin);
        wlp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(wlp);
        // `root` stops absorbing taps in banner mode.
        root.setClickable(false);
        bannerWindow = true;
    }

    /** Restores the full-screen window layout after banner mode. */
    private void restoreFullWindow() {
        // Resets gravity, size, offsets, both window flags and the clickability of `root`.
        if (!bannerWindow) return;
        bannerWindow = false;
        Window window = getWindow();
        if (window == null) return;
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.NO_GRAVITY;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.x = 0;
        wlp.y = 0;
        wlp.flags &=
                ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setAttributes(wlp);
        root.setClickable(true);
    }

    /** Builds the login-success banner with the provider icon, avatar and title. */
    private View buildSuccessBanner() {
        // The name, email identity and method feed the fallback avatar used when there is no
        // avatar URL; tapping the banner opens the account centre.
        Context context = getContext();
        String category = loginSuccessName();
        JSONObject data = loginSuccessData == null ? new JSONObject() : loginSuccessData;
        String emailValue = data.optString("email", "");
        String identity =
                TextUtils.isEmpty(emailValue) ? session().user().email() : emailValue;
        AvatarDrawable fallback =
                AvatarDrawable.forUser(loginSuccessMethod, identity, category);
        return new LoginSuccessBanner(
                context,
                Icons.provider(loginSuccessMethod),
                fallback,
                loginSuccessAvatarUrl(),
                loginSuccessTitle(),
                this::openAccountCenterFromSuccess);
    }

    /**
     * Full-screen alert over the OTP screen, with a confirm button that runs `dismissOtpAlert`. It
     * is raised above the challenge card, and takes focus away from the OTP boxes and the
     * keyboard.
     */
    private void showAlertLayer() {
        // Removes any previous alert layer, so at most one exists.
        hideAlertLayer();
        Context context = getContext();
        FrameLayout layer = new FrameLayout(context);
        layer.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        layer.setBackgroundColor(Tokens.SCRIM_SHEET);
        layer.setClickable(true);
        Ui.raiseLayer(layer, 64.0F);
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
        account = value == null ? "" : value;
        password = secret == null ? "" : secret;
        render();
    }

    /**
     * Resets the methods and shows the loading card before the request. When ready, it orders the
     * methods, restores the last email, renders, then opens any account-switch target. On failure
     * the init card shows the message with a retry.
     */
    private void loadInitConfig() {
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
                // Runs after render so the target is checked against the freshly loaded methods.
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
     * Gate for requests: runs `request` once init is ready, re-rendering only if the init status
     * changed. On init failure the request is dropped, `pending` is cleared and the init error
     * card is shown.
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
                setPending(false);
                initStatus = "error";
                initError = TextUtils.isEmpty(message) ? t("initFailed") : message;
                render();
            }
        });
    }

    /**
     * Lower-cases the name so provider names from any source match the routing.
     */
    private void selectMethod(String name) {
        startSelectedMethod(name == null ? "" : name.toLowerCase());
    }

    /**
     * Account, mobile and email open their forms; guest signs in at once; anything else is treated
     * as a third-party provider.
     */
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
     * Consumes `ui.switchTarget` once and marks the flow as coming from account switch, so close
     * and back return to the switch list.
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
        // A provider not enabled here returns to the origin with an error and a toast.
        if (!methodEnabled(target.provider)) {
            dismissToOrigin();
            setError(t("switchProviderUnavailable"));
            SdkToast.show(t("switchProviderUnavailable"));
            return;
        }
        openAccountSwitchTarget(target);
    }

    /**
     * Signs back into a device account from its stored session while the processing dialog shows.
     * On failure it opens that account's login route instead.
     */
    private void resumeSwitchTarget(DeviceAccount target) {
        provider = target.provider;
        setPending(true);
        setScreen("login_processing");
        int gen = generation;
        SaveOptions options = new SaveOptions();
        options.deferCallback = true;
        options.method = target.provider;
        options.preserveMethod = true;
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
                openSwitchTargetWithFallback(target);
            }
        });
    }

    /**
     * Opens the login route matching the account's provider, with its identifier prefilled. Other
     * providers go through `startSelectedMethod`.
     */
    private void openAccountSwitchTarget(DeviceAccount target) {
        String targetProvider = target.provider == null ? "" : target.provider;
        if ("email".equals(targetProvider)) {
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
            // No stored password is carried over; the user types it again.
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
            // Only the device's stored guest account can be signed back in; any other guest target
            // returns to the origin with an error.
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
        startSelectedMethod(targetProvider);
    }

    /**
     * Resets provider, OTP, pending-login, failure and cancellation state and shows the methods
     * list. It then starts a new login flow, so callbacks from earlier attempts are ignored.
     */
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
        generation = session().beginLoginFlow("login_methods");
    }

    /**
     * Continue action on the quick sheet. Accounts without auto-login (guests excepted) open their
     * form; a usable local session calls the quick login endpoint; a resumable device session is
     * resumed; otherwise the form opens.
     */
    private void continueQuickLogin() {
        if (pending) {
            return;
        }
        int gen = generation;
        int epoch = LoginEpoch.current();
        DeviceAccount target = quickAccount();
        String value = LoginMethods.normalize(!TextUtils.isEmpty(target.provider)
                ? target.provider
                : !TextUtils.isEmpty(session().user().loginMethod()) ? session().user().loginMethod() : "account");
        LoginOptions options = new LoginOptions(value);
        options.epoch = epoch;
        // The auto-login setting applies to every method except guest.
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
                    // Replies from a newer flow or epoch are dropped.
                    if (!session().isCurrentLoginFlow(gen) || LoginEpoch.stale(epoch)) {
                        return;
                    }
                    // On a network error, a usable refresh session is tried before the error
                    // dialog is shown.
                    if (response.isNetworkError()) {
                        if (session().hasUsableRefreshSession()) {
                            session().refreshLogin(SaveOptions.preserve(epoch).defer(), new LoginResultCallback() {
                                @Override
                                public void onSuccess(User refreshed) {
                                    if (!isAlive()) {
                                        return;
                                    }
                                    if (!session().isCurrentLoginFlow(gen) || LoginEpoch.stale(epoch)) {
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
                    // `pending` is cleared only for the current flow, leaving a newer attempt's
                    // pending state alone.
                    if (session().isCurrentLoginFlow(gen) && !LoginEpoch.stale(epoch)) {
                        setPending(false);
                    }
                });
            });
            return;
        }
        if (session().canResumeDeviceSession(target.userId)) {
            resumeSwitchTarget(target);
            return;
        }
        openAccountSwitchTarget(target);
    }

    /**
     * Saves the quick-login result as source "quick", with the callback deferred. A
     * `StaleLoginException` means a newer login superseded it, and nothing is shown.
     */
    private void completeQuickLogin(JSONObject data, String value, int gen, int epoch) {
        if (!session().isCurrentLoginFlow(gen) || LoginEpoch.stale(epoch)) {
            return;
        }
        ui.fromAccountSwitch = false;
        setPending(false);
        pendingLoginOptions = null;
        ui.manualLoginConfirmed = true;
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

    /**
     * Shows the success banner, then notifies `SessionManager` on the next loop pass.
     */
    private void presentQuickLoginSuccess(JSONObject data, String value) {
        ui.fromAccountSwitch = false;
        LoginOptions options = new LoginOptions(value);
        options.preserveMethod = true;
        options.source = "quick";
        showLoginSuccess(data, options, false);
        root.post(() -> session().notifyLoginSuccess(session().user()));
    }

    private void openSupport() {
        ContactServiceDialog.open(activity);
    }

    /**
     * Back target per screen. Email OTP returns to the form its purpose came from; forgot returns
     * to the account centre when opened from there; the other email screens go to login; reset
     * goes to OTP; mobile OTP goes to mobile input; register goes to login; the switch list
     * closes; anything else returns to the origin.
     */
    private void back() {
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

    /**
     * Hands control back to the account-centre view that opened the flow (or its hub) and
     * dismisses this dialog.
     */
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
     * When opened from the account centre, close enters the game and dismisses. Otherwise it goes
     * to the origin screen if not already there. At the origin it starts a new flow, drops switch
     * state, fails any waiting login callback, then enters the game if signed in or shows the
     * methods list.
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
            generation = session().beginLoginFlow("login_methods");
            ui.fromAccountSwitch = false;
            ui.switchFromUserId = "";
            session().abandonAccountSwitchLogout();
            // A waiting login callback handler is removed and told the login failed.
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

    /**
     * The switch list is the origin only for switch flows that still have a switchable account.
     */
    private String originScreen() {
        return ui.fromAccountSwitch && !deviceAccounts().isEmpty() ? "account_switch" : "login_methods";
    }

    /**
     * Shows the switch list when that is the origin; otherwise fully resets to the methods list.
     */
    private void dismissToOrigin() {
        if ("account_switch".equals(originScreen())) {
            goToOrigin();
        } else {
            showMethods();
        }
    }

    /**
     * Returns false when already at the origin, which `close` uses to pick its fallback.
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

    /**
     * Request helper: after init, posts with a fresh idempotency key, no access token and the
     * given timeout, optionally with this dialog as risk host. Replies that arrive after dismissal
     * are dropped.
     */
    private void post(String path, Map<String, String> params, int timeout, boolean risk, ApiCallback callback) {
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
     * Risk failures return to the OTP screen of the method, or to the origin, with an error unless
     * the user cancelled the check. Any other failure goes to the network error dialog.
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

    /**
     * Requires five-character fields and no request in flight. On the register screen it posts to
     * the register endpoint; both paths carry the credentials in the options.
     */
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

    /**
     * Guests sign in with credentials stored from an earlier guest login; without them, a new pair
     * is generated first.
     */
    private void loginGuest() {
        if (pending) {
            return;
        }
        String savedAccount = Prefs.get("guest_account");
        String savedPassword = Prefs.get("guest_password");
        setPending(true);
        setScreen("login_processing");
        int gen = generation;
        if (!TextUtils.isEmpty(savedAccount) && !TextUtils.isEmpty(savedPassword)) {
            root.post(() -> {
                if (isAlive() && session().isCurrentLoginFlow(gen)) {
                    // `pending` is cleared before `performVisitorLogin` because `performLogin`
                    // refuses to start while it is set.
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

    /**
     * Guest login uses the register risk check and a 15 s timeout. The `visitor` flag makes
     * `loginSucceeded` store the credentials.
     */
    private void performVisitorLogin(String value, String secret) {
        HashMap<String, String> params = new HashMap<>();
        params.put("account", value);
        params.put("password", secret);
        LoginOptions options = new LoginOptions("guest");
        options.account = value;
        options.password = secret;
        options.visitor = true;
        options.useRegisterRisk = true;
        options.timeout = 15000;
        performLogin("/user/login/visitor", params, options);
    }

    /**
     * Requests an SMS code for numbers of at least six characters. Success resets the attempts and
     * the code, opens the OTP screen and starts the resend wait.
     */
    private void sendMobileCode() {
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
                    // Transport failures stay on the form with a network or risk message.
                    if (LoginErrors.isTransport(response)) {
                        showFormNetworkError(response);
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        resetOtpAttemptState();
                        resetOtp();
                        setScreen("mobile_otp");
                        // `resend_after` defaults to 60 seconds.
                        startCountdown(optInt(response.dataOrEmpty(), "resend_after", 60), false);
                    } else {
                        showFormError(response, "");
                    }
                }));
    }

    /**
     * Reads a positive whole number from a number or numeric string, truncating decimals. Missing,
     * non-positive or unparsable values give the fallback: "45.9" gives 45, and "0" gives the
     * fallback.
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

    /**
     * Email and password login. It validates locally, remembers the email, then posts with risk
     * checking. Success clears the password and saves the result; a pending registration opens
     * `email_pending`; cancellation and revoked sessions get their own screens; other failures
     * stay on the form.
     */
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
        // Marks the attempt so `retryLogin` re-submits through this method.
        lastLoginAttempt.custom = "emailPassword";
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
                    // The flow check comes after the transport check, so a network error is still
                    // shown on the form.
                    if (!session().isCurrentLoginFlow(loginGeneration) || LoginEpoch.stale(options.epoch)) {
                        return;
                    }
                    setPending(false);
                    if (response.ok()) {
                        password = "";
                        setScreen("login_processing");
                        loginSucceeded(response.dataOrEmpty(), options, loginGeneration);
                        return;
                    }
                    String textKey = LoginErrors.emailPasswordTextKey(response);
                    if ("emailPendingVerify".equals(textKey)) {
                        registrationID = response.detail("registration_id");
                        setScreen("email_pending");
                        return;
                    }
                    // Pending or completed deletion and revoked sessions get their own screens, as on
                    // every other login path.
                    if (handleSessionOrCancellationFailure(response, options, LoginFailure.normalize(response), "email")) {
                        return;
                    }
                    showFormError(response, TextUtils.isEmpty(textKey) ? "emailCredentialInvalid" : textKey);
                });
        });
    }

    /**
     * Starts email registration. A taken email goes to sign-in. Otherwise the email, password
     * policy and agreement are checked and register begin is posted; on success the register code
     * is sent with the returned registration id.
     */
    private void submitEmailRegister() {
        if (pending) {
            return;
        }
        if (emailTaken) {
            loginWithTakenEmail();
            return;
        }
        email = EmailRules.normalize(email);
        if (!validEmail()) {
            setError(t("emailInvalid"));
            return;
        }
        // A policy failure only updates the hint, marking the field as touched.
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
                    // `pending` is cleared before `sendEmailCode`, which returns early while it is
                    // set.
                    setPending(false);
                    if (response.ok()) {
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
                        // The rate-limit message gets the server's wait, or 60 seconds.
                        showFormError(response, textKey, "n", retryAfterRate > 0 ? retryAfterRate : 60);
                        return;
                    }
                    showFormError(response, TextUtils.isEmpty(textKey) ? "emailCredentialInvalid" : textKey);
                });
        });
    }

    /**
     * Switches the register form to its taken layout. The availability check passes null, which
     * leaves the bound-method list empty.
     */
    private void showEmailTaken(ApiResponse response) {
        setError("");
        emailTaken = true;
        emailTakenMethods = new ArrayList<>();
        if (response != null && response.details != null) {
            JSONArray methods = response.details.optJSONArray("bound_methods");
            if (methods != null) {
                for (int i = 0; i < methods.length(); i++) {
                    // Method names are lower-cased to match the names in `loginMethods`.
                    emailTakenMethods.add(String.valueOf(methods.opt(i)).toLowerCase());
                }
            }
        }
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
    }

    /**
     * Leaves registration for email login with the same email and a cleared password.
     */
    private void loginWithTakenEmail() {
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
            // Clearing the field also fires its watcher, which resets the error and availability
            // state.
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

    /**
     * Forgot-password send: validates the email, then sends a reset-purpose code.
     */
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

    /**
     * Submits the new password. It checks the policy and the match and requires a reset token,
     * returning to OTP with an expired error when the token is missing. Success then signs in with
     * the new password.
     */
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
            // Reuses the verification key when present; otherwise a fresh key is made.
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
                        // The new password becomes the login password, and
                        // `submitEmailPasswordLogin` signs in from the email screen. `pending` was
                        // cleared just above, so that login is not blocked.
                        password = newPassword;
                        newPassword = "";
                        confirmPassword = "";
                        showNewPassword = false;
                        otpPurpose = "signin";
                        ui.returnToAccountCenter = "";
                        setScreen("email_input");
                        submitEmailPasswordLogin();
                        return;
                    }
                    LoginFailure failure = LoginFailure.normalize(response);
                    String code = LoginErrors.otpTextKey(response);
                    // An expired reply clears the token, so the next submit returns to the OTP
                    // screen.
                    if ("otpExpired".equals(code)) {
                        resetToken = "";
                    }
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

    /**
     * Opens the register screen with the password, nickname, error and taken state cleared and the
     * agreement ticked; the typed email is kept.
     */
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

    /**
     * Opens forgot-password with the password fields, visibility, touched and availability state
     * reset.
     */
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

    /**
     * Sends an email code for `otpPurpose`. Success stores the challenge, resets the OTP state and
     * starts both the resend wait and the validity countdown; failures show an OTP message,
     * starting a wait on rate limits.
     */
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
        // Register uses the sign_in purpose and is told apart by the registration id attached
        // below.
        String purpose = "reset".equals(otpPurpose) ? "reset_password" : "sign_in";
        String currentRegistrationID = "register".equals(otpPurpose) ? registrationID : "";
        // The idempotency key is reused while email, purpose and registration stay the same.
        String scope = email + " " + purpose + " " + currentRegistrationID;
        // The same email and purpose with no registration id reuse the key; changing the email
        // makes a new one.
        if (TextUtils.isEmpty(emailCreateKey) || !scope.equals(emailCreateKeyScope)) {
            emailCreateKey = LoginWidgets.idempotencyKey();
            emailCreateKeyScope = scope;
        }
        String code = emailCreateKey;
        // Set only after invalid attempts or expiry, which set `otpResendAfterInvalid`.
        String retryChallengeID = otpResendAfterInvalid ? challengeID : "";
        withInitializedLoginApp(()-> {
            ApiClient.Request request = ApiClient.post("/user/login/email/code")
                .param("email", email)
                .param("purpose", purpose)
                .param("idempotency_key", code)
                .param("retry_after_invalid", TextUtils.isEmpty(retryChallengeID) ? "0" : "1")
                .param("failed_challenge_id", retryChallengeID == null ? "" : retryChallengeID)
                .skipAccessToken();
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
                    emailCreateKey = "";
                    emailVerifyKey = "";
                    emailVerifyCode = "";
                    resetOtpAttemptState();
                    resetOtp();
                    setScreen("email_otp");
                    startCountdown(optInt(data, "resend_after", 60), false);
                    // Validity starts only when `expires_in` is positive.
                    startOtpValidCountdown(optInt(data, "expires_in", 0));
                    return;
                }
                String retryCode = LoginErrors.otpTextKey(response);
                int retryAfter = LoginErrors.otpRetryAfter(response);
                if ("otpExpired".equals(retryCode)) {
                    emailCreateKey = "";
                }
                if ("otpRateLimited".equals(retryCode)) {
                    // Rate-limit waits clear their error text when they end.
                    startCountdown(retryAfter > 0 ? retryAfter : 60, true);
                }
                showFormError(response, retryCode, "n", retryAfter > 0 ? retryAfter : 60);
            });
        });
    }

    /**
     * Reacts to each email edit: clears the error and taken state, resets availability, remembers
     * the email, and on the register screen schedules a debounced check.
     */
    private void emailInputChanged() {
        if (!TextUtils.isEmpty(errorMessage)) {
            setError("");
        }
        if (emailTaken) {
            clearEmailTaken();
        }
        emailCheckState = "";
        if (bindEmailCheck != null) {
            bindEmailCheck.run();
        }
        EmailRules.saveLastLoginEmail(email);
        if ("email_register".equals(screen)) {
            scheduleEmailAvailabilityCheck();
        }
    }

    /**
     * A valid email gets a check 500 ms after the last edit; each new edit removes the previous
     * timer first.
     */
    private void scheduleEmailAvailabilityCheck() {
        cancelEmailAvailabilityCheck();
        if (!validEmail()) {
            return;
        }
        emailCheckTimer = () -> {
            emailCheckTimer = null;
            runEmailAvailabilityCheck();
        };
        root.postDelayed(emailCheckTimer, 500);
    }

    private void cancelEmailAvailabilityCheck() {
        if (emailCheckTimer != null && root != null) {
            root.removeCallbacks(emailCheckTimer);
            emailCheckTimer = null;
        }
    }

    private void emailBlurred() {
        cancelEmailAvailabilityCheck();
        runEmailAvailabilityCheck();
    }

    /**
     * Skips invalid or taken emails and a value that already got an answer. The request runs with
     * risk checking; a failed check only clears the checking state.
     */
    private void runEmailAvailabilityCheck() {
        String checkedEmail = EmailRules.normalize(email);
        if (!validEmail() || emailTaken) {
            return;
        }
        if (!TextUtils.isEmpty(checkedEmail) && checkedEmail.equals(emailCheckedValue)) {
            return;
        }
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
                if (LoginErrors.isTransport(response) || !response.ok()) {
                    emailCheckState = "";
                    if (bindEmailCheck != null) {
                        bindEmailCheck.run();
                    }
                    return;
                }
                JSONObject data = response.dataOrEmpty();
                // The server may send either a boolean or "1".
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
                // Besides available, only a taken answer is remembered; other replies leave the
                // email unchecked so it can be asked about again.
                if (taken) {
                    emailCheckedValue = checkedEmail;
                    showEmailTaken(null);
                }
            });
    }

    private void restoreLastLoginEmail() {
        if (!TextUtils.isEmpty(email)) {
            return;
        }
        email = EmailRules.readLastLoginEmail();
    }

    /**
     * Holds a `register_email` risk challenge instead of showing it. The welcome sheet opens with
     * placeholder data from the typed email and a starting nickname, and the challenge runs when
     * the user starts or picks later.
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

    /**
     * Shows a non-deferred challenge as a card at once.
     */
    private void showEmbeddedRiskChallenge(RiskChallenge challenge, RiskGate.Listener riskListener) {
        registrationRiskChallenge = challenge;
        riskChallengeVisible = true;
        mountTurnstile(challenge, riskListener);
    }

    /**
     * Replaces any existing card with a new one. Its host callbacks hide or show the dialog stage
     * as the card reveals, and remove the card on completion or failure.
     */
    private void mountTurnstile(RiskChallenge challenge, RiskGate.Listener riskListener) {
        removeTurnstile();
        turnstileCard = new EmbeddedTurnstileCard(getContext(), challenge, riskListener,
            new EmbeddedTurnstileCard.Host() {
                @Override public void onRevealed(boolean revealed) {
                    riskChallengeRevealed = revealed;
                    if (behindChallengeDialog != null) {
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

    /**
     * After a passed challenge the dialog stage shows again, and a pending registration moves to
     * the processing screen.
     */
    private void registerRiskCompleted() {
        riskChallengeVisible = false;
        riskChallengeRevealed = false;
        if (behindChallengeDialog != null) {
            behindChallengeDialog.setVisibility(View.VISIBLE);
        }
        if (registrationProfilePending) {
            setScreen("login_processing");
        }
    }

    /**
     * A failed challenge clears `pending` and, if the processing screen was showing, returns to
     * the origin.
     */
    private void registerRiskFailed() {
        riskChallengeVisible = false;
        riskChallengeRevealed = false;
        if (behindChallengeDialog != null) {
            behindChallengeDialog.setVisibility(View.VISIBLE);
        }
        setPending(false);
        if ("login_processing".equals(screen)) {
            dismissToOrigin();
        }
    }

    /**
     * Needs six characters, no request in flight and no alert. Email codes go through
     * `submitEmailOtp` with an idempotency key tied to the code; mobile codes log in through
     * `performLogin`.
     */
    private void verifyOtp() {
        if (pending || otpCode.length() != 6 || !TextUtils.isEmpty(alertMessage)) {
            return;
        }
        if ("email_otp".equals(screen)) {
            // Resubmitting the same code keeps its key, so the server can treat it as the same
            // attempt.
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

    /**
     * Reset codes are verified separately. Other email codes sign in with the challenge id, code
     * and key while the processing dialog shows.
     */
    private void submitEmailOtp() {
        if (pending) {
            return;
        }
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

    // ==== OTP 页共享动作 ====

    private void submitPasswordResetCode() {
        // Verifies a reset code. Success stores `reset_token` and opens `email_reset`; a reply
        // without a token is shown as service unavailable.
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
            if (LoginErrors.isTransport(response)) {
                showFormNetworkError(response); return;
            }
            setPending(false);
            if (response.ok()) {
                resetToken = response.str("reset_token");
                if (TextUtils.isEmpty(resetToken)) {
                    showFormError(response, "otpServiceUnavailable"); return;
                }
                emailVerifyCode = otpCode;
                setError("");
                setScreen("email_reset");
                return;
            }
            if (handleOtpFailure(response, "email", LoginFailure.normalize(response))) return;
            showFormError(response, LoginErrors.otpTextKey(response));
        }));
    }

    /**
     * Marks a resend, then sends the code for the current OTP screen.
     */
    private void resendOtp() {
        if (pending) return;
        resending = true;
        if ("email_otp".equals(screen)) sendEmailCode(); else sendMobileCode();
        // When the send returned without starting a request, `pending` is still false, so the mark
        // is dropped.
        if (!pending) resending = false;
        if (bindPending != null) bindPending.run();
    }

    private void resetOtpAttemptState() {
        otpAttemptsUsed = 0;
        otpResendAfterInvalid = false;
        otpExpired = false;
    }

    /**
     * Empties the code and the error, refreshes the controls, and refocuses once no alert covers
     * the screen.
     */
    private void resetOtp() {
        otpCode = "";
        if (otpView != null) otpView.clear();
        setError("");
        if (bindOtp != null) bindOtp.run();
        root.post(() -> { if (otpView != null && TextUtils.isEmpty(alertMessage)) otpView.focus(); });
    }

    /**
     * Switches to the OTP screen of the current provider, empties the code and shows the reason in
     * the alert layer.
     */
    private void showOtpAlert(String reason) {
        setScreen("mobile".equals(provider) ? "mobile_otp" : "email_otp");
        otpCode = "";
        if (otpView != null) otpView.clear();
        setError("");
        if (bindOtp != null) bindOtp.run();
        alertMessage = reason;
        showAlertLayer();
    }

    /**
     * Closing the alert shakes the boxes; after 200 ms they keep the red state only if an error is
     * shown.
     */
    private void dismissOtpAlert() {
        alertMessage = "";
        hideAlertLayer();
        otpShake = true;
        if (otpView != null) { otpView.setError(true); otpView.shake(); }
        root.postDelayed(() -> { otpShake = false;
            if (otpView != null) otpView.setError(!TextUtils.isEmpty(errorMessage)); }, 200L);
        root.post(() -> { if (otpView != null) otpView.focus(); });
    }

    /**
     * Counts from an absolute deadline (for example 300 seconds from now), so delayed ticks still
     * show the true time left.
     */
    private void startOtpValidCountdown(int seconds) {
        clearOtpValidCountdown();
        if (seconds <= 0) return;
        otpValidUntil = System.currentTimeMillis() + seconds * 1000L;
        otpValidSeconds = seconds;
        otpValidTimer = new Runnable() { public void run() {
            // A timer that was replaced or cleared stops itself.
            if (otpValidTimer != this || !isAlive()) return;
            tickOtpValidCountdown();
            if (otpValidTimer == this) root.postDelayed(this, 1000L);
        } };
        root.postDelayed(otpValidTimer, 1000L);
        if (bindCountdown != null) bindCountdown.run();
    }

    private void tickOtpValidCountdown() {
        // Rounds up, so 4.2 s left shows 5; at zero the countdown ends and an email code expires
        // locally.
        int left = (int) Math.ceil((otpValidUntil - System.currentTimeMillis()) / 1000.0);
        if (left > 0) {
            otpValidSeconds = left;
            if (bindCountdown != null) bindCountdown.run();
            return;
        }
        clearOtpValidCountdown();
        if ("email_otp".equals(screen)) expireEmailOtpLocally();
    }

    /**
     * Matches a server expiry: the verify key is dropped, the next send is flagged as a retry, the
     * boxes lock and the expired error shows.
     */
    private void expireEmailOtpLocally() {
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

    /**
     * Restarts the resend wait. It ticks once a second and, when asked, clears the error at zero.
     */
    private void startCountdown(int seconds, boolean clearErrorWhenEnd) {
        if (countdownTimer != null) root.removeCallbacks(countdownTimer);
        countdown = seconds;
        clearErrorWhenCountdownEnds = clearErrorWhenEnd;
        countdownTimer = new Runnable() { public void run() {
            // Runs from a replaced timer are ignored.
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

    /**
     * Also clears the validity countdown.
     */
    private void clearCountdown() {
        clearOtpValidCountdown();
        if (countdownTimer != null && root != null) root.removeCallbacks(countdownTimer);
        countdownTimer = null;
        countdown = 0;
        clearErrorWhenCountdownEnds = false;
        if (bindCountdown != null) bindCountdown.run();
    }

    // ==== 登录请求 / 结果处理 ====

    private void performLogin(String path, Map<String, String> payload, LoginOptions options) {
        // Common login request. Stamps the options with the current epoch, records the attempt for
        // retry and shows processing. After posting, transport failures, successes and failures go
        // to their handlers unless the flow or epoch has moved on.
        if (pending) return;
        final LoginOptions generated = options == null ? new LoginOptions() : options.copy();
        generated.epoch = LoginEpoch.current();
        lastLoginAttempt = new LoginAttempt();
        lastLoginAttempt.path = path;
        lastLoginAttempt.payload = new HashMap<>(payload == null ? new HashMap<>() : payload);
        lastLoginAttempt.options = generated.copy();
        setPending(true);
        provider = generated.method;
        setScreen("login_processing");
        final int generation = this.generation;
        post(path, payload, generated.timeout, generated.useRegisterRisk, response -> {
            if (LoginErrors.isTransport(response)) {
                handleAuthenticationRequestError(response, generation, generated);
                return;
            }
            if (!session().isCurrentLoginFlow(generation) || LoginEpoch.stale(generated.epoch)) return;
            if (response.ok()) loginSucceeded(response.dataOrEmpty(), generated, generation);
            else loginFailed(response, generation, generated);
        });
    }

    /**
     * Saves through `SessionManager`; returns false when a newer login made this result stale.
     */
    private boolean saveLogin(JSONObject data, LoginOptions options, boolean newUserLogin) {
        try {
            session().saveLoginResult(data, options.toSave(newUserLogin));
            return true;
        } catch (SessionManager.StaleLoginException stale) {
            YxdLog.LogInfo("LoginShell", "login result discarded: " + stale.getMessage());
            return false;
        }
    }

    /**
     * Applies a successful login for the current flow. Guest credentials are stored. A new email
     * account goes to the welcome sheet or, if a nickname was already chosen, sets it and
     * finishes; other logins are saved and shown in the banner.
     */
    private void loginSucceeded(JSONObject data, LoginOptions options, int generation) {
        // An epoch of -1 means unstamped options, which skip the epoch check.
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
            // Read before the registration fields are reset below.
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
            // Saved with the callback deferred, for a new user.
            if (!saveLogin(data, options, true)) return;
            // A copy stamped with the current epoch, which `finishNewAccount` checks before the
            // second save.
            newAccountOptions = options.copy();
            newAccountOptions.epoch = LoginEpoch.current();
            if (profileSubmitted) {
                try { newAccountData.put("nick_name", submittedName); } catch (Exception ignored) { }
                // A nickname chosen before the risk check is sent now; finishing follows whatever
                // the reply is.
                ApiClient.post("/user/nickname/set").param("nickname", submittedName).execute(response -> {
                    if (!isAlive()) return;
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

    /**
     * Fills the banner data and starts the exit timers. `is_new_account` counts when it is true,
     * "true", 1 or "1".
     */
    private void showLoginSuccess(JSONObject data, LoginOptions options, boolean isNewAccount) {
        ui.fromAccountSwitch = false;
        loginSuccessData = data == null ? new JSONObject() : data;
        loginSuccessMethod = options != null && !TextUtils.isEmpty(options.method) ? options.method
                : (!TextUtils.isEmpty(provider) ? provider : "account");
        Object created = loginSuccessData.opt("is_new_account");
        String value = created == null ? "" : String.valueOf(created);
        loginSuccessIsNewAccount = isNewAccount || "true".equals(value) || "1".equals(value);
        successLeaving = false;
        setScreen("login_success");
        scheduleLoginSuccessExit();
    }

    /**
     * Fills the success data from the signed-in user when the dialog opens on `login_success`.
     */
    private void prepareAutomaticLoginSuccess() {
        User user = session().user();
        loginSuccessData = user.toJson();
        loginSuccessMethod = !TextUtils.isEmpty(user.loginMethod()) ? user.loginMethod()
                : (!TextUtils.isEmpty(lastMethod()) ? lastMethod() : "account");
        loginSuccessIsNewAccount = false;
        scheduleLoginSuccessExit();
    }

    /**
     * The banner shows for 3000 ms, then animates out, and 280 ms later the dialog is dismissed
     * and the game entered. Any earlier timers are removed first.
     */
    private void scheduleLoginSuccessExit() {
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
        root.postDelayed(successTimer, 3000L);
    }

    /**
     * Tapping the banner cancels the exit timers and opens the account centre, showing the float
     * bar when it is enabled.
     */
    private void openAccountCenterFromSuccess() {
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
        // Five digits, from "Player_10000" to "Player_99999".
        return "Player_" + (10000 + new Random().nextInt(90000));
    }

    /**
     * A server nickname of two or more code points wins. Otherwise the email's local part is
     * stripped to letters, digits and underscores and cut to 20: "jo.doe-1@x" gives "jodoe1". A
     * result shorter than two characters falls back to a random name.
     */
    private String initialNewAccountName(JSONObject data) {
        String nick = data == null ? "" : ServerText.decode(data.optString("nick_name", "")).trim();
        if (LoginWidgets.codePointLength(nick) >= 2) return nick;
        String email = data == null ? "" : ServerText.decode(data.optString("email", ""));
        String local = email.split("@")[0].replaceAll("[^A-Za-z0-9_]", "");
        if (local.length() > 20) local = local.substring(0, 20);
        return local.length() >= 2 ? local : randomNewAccountName();
    }

    private void rerollNewAccountName() {
        setError("");
        newAccountNickname = randomNewAccountName();
        if (bindOtp != null) bindOtp.run();
    }

    /**
     * Two to twenty code points after trimming.
     */
    private boolean validNewAccountName() {
        int length = LoginWidgets.codePointLength(newAccountNickname == null ? "" : newAccountNickname.trim());
        return length >= 2 && length <= 20;
    }

    /**
     * Starts the new account with the chosen nickname. With a deferred challenge, the challenge
     * now runs and the nickname is kept for later; otherwise the nickname is set and the account
     * finished.
     */
    private void startNewAccount() {
        if (pending || newAccountData == null) return;
        if (!validNewAccountName()) {
            setError(t("nicknameInvalid"));
            return;
        }
        String name = newAccountNickname.trim();
        // Only the deferred path has both a challenge and a listener still held.
        if (registrationProfilePending && registrationRiskChallenge != null && registrationRiskListener != null) {
            newAccountNickname = name;
            registrationProfileSubmitted = true;
            setPending(true);
            setError("");
            riskChallengeVisible = true;
            RiskGate.Listener listener = registrationRiskListener;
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
            // Later keeps a valid nickname, or draws a random one, while the profile is pending;
            // otherwise it finishes.
            if (!validNewAccountName()) newAccountNickname = randomNewAccountName();
            startNewAccount();
        } else {
            finishNewAccount();
        }
    }

    /**
     * Saves again without deferring the callback, then shows the success banner. Skipped while
     * pending or when the epoch has moved on.
     */
    private void finishNewAccount() {
        if (newAccountData == null || pending
                || newAccountOptions == null || LoginEpoch.stale(newAccountOptions.epoch)) return;
        if (!saveLogin(newAccountData, newAccountOptions, false)) return;
        showLoginSuccess(newAccountData, newAccountOptions, true);
    }

    /**
     * Abandons the new account: starts a new flow, cancels the challenge, logs out the session and
     * returns to email login.
     */
    private void checkAnotherEmail() {
        if (pending) return;
        setPending(true);
        generation = session().beginLoginFlow("email_input");
        if (turnstileCard != null) {
            turnstileCard.abandon("email registration canceled");
            removeTurnstile();
        }
        if (registrationRiskListener != null) {
            RiskGate.Listener listener = registrationRiskListener;
            registrationRiskListener = null;
            listener.onCanceled();
        }
        registrationRiskChallenge = null;
        registrationProfilePending = false;
        registrationProfileSubmitted = false;
        riskChallengeVisible = false;
        session().logoutCurrentSession(null);
        newAccountData = null;
        newAccountOptions = null;
        challengeID = ""; otpCode = ""; errorMessage = "";
        setScreen("email_input");
        setPending(false);
    }

    /**
     * Login request options. An epoch of -1 means unstamped; `performLogin` and the email paths
     * stamp it so the stale checks can compare.
     */
    static final class LoginOptions {
        String method = "";
        String account = "";
        String password = "";
        boolean visitor;
        boolean useRegisterRisk;
        boolean preserveMethod;
        String source = "";
        int timeout = 30000;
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

        /**
         * `deferCallback` is the new-user flag passed in by `saveLogin`.
         */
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

    /**
     * Failure handler chain for the current flow, where the first match wins: method disabled,
     * invalid pending registration, OTP errors, idempotency conflict, cancellation or revoked
     * session, account disabled, identity conflict. Anything else goes to `provider_failed`.
     */
    private void loginFailed(ApiResponse response, int flow, LoginOptions options) {
        if (this.session().isCurrentLoginFlow(flow)
                && (options == null || options.epoch < 0 || !LoginEpoch.stale(options.epoch))) {
            this.setPending(false);
            LoginFailure failure = LoginFailure.normalize(response);
            this.failureDetails = failure.details == null ? new JSONObject() : failure.details;
            this.traceId = failure.traceId;
            this.traceCode = LoginErrors.failureCode(failure.status, failure.errorKey);
            String method;
            if (options != null && !TextUtils.isEmpty(options.method)) {
                method = options.method;
            } else if (!TextUtils.isEmpty(this.provider)) {
                method = this.provider;
            } else {
                method = "account";
            }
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
            this.setScreen("provider_failed");
            if ("register_closed".equals(failure.kind)) {
                this.setError(this.t("registerClosed"));
                return;
            }
            this.setError(TextUtils.isEmpty(failure.message) ? this.t("failed") : failure.message);
        }
    }

    /**
     * Status 51017 or the matching error key sends the user back to register with the registration
     * id cleared.
     */
    private boolean handleEmailPendingInvalid(LoginFailure failure) {
        if (!"EMAIL_PENDING_INVALID".equals(failure.errorKey) && failure.status != 51017) {
            return false;
        }
        this.registrationID = "";
        this.goEmailRegister();
        this.setError(this.t("emailPendingInvalid"));
        return true;
    }

    /**
     * Handles OTP error keys for email and mobile. Returns false for other methods, or when no OTP
     * key applies.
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
            if (retryAfter <= 0) {
                retryAfter = 60;
            }
            this.startCountdown(retryAfter, false);
            this.resetOtp();
            this.setScreen(otpScreen);
            this.setError(this.t("otpRateLimited", "n", retryAfter));
            return true;
        }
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
        // Messages get the number of attempts left as n.
        this.setError(this.t(textKey, "n", LoginErrors.otpAttemptsRemaining(response, false)));
        Runnable bindOtp = this.bindOtp;
        if (bindOtp != null) {
            bindOtp.run();
        }
        return true;
    }

    /**
     * Counts an invalid code. After the third invalid code, the local remaining count is 17; a
     * server figure of 5 gives min(17, 5) = 5 (not exhausted), while 0 exhausts. A negative server
     * figure falls back to the local count.
     */
    private void applyOtpInvalid(String method, ApiResponse response) {
        if ("email".equals(method)) {
            this.emailVerifyKey = "";
            this.emailVerifyCode = "";
        }
        // Attempts are capped locally at 20; the server count wins when it is lower.
        this.otpAttemptsUsed = Math.min(20, this.otpAttemptsUsed + 1);
        int serverRemaining = LoginErrors.otpAttemptsRemaining(response, true);
        int localRemaining = 20 - this.otpAttemptsUsed;
        // Exhaustion flags the next send as a retry and stops the resend wait.
        boolean exhausted = Math.min(localRemaining, serverRemaining < 0 ? localRemaining : serverRemaining) <= 0;
        this.otpResendAfterInvalid = exhausted;
        if (exhausted) {
            this.clearCountdown();
        }
        this.showOtpAlert(this.t(exhausted ? "otpAttemptsExceeded" : "otpInvalid"));
    }

    private void applyOtpAttemptsExceeded() {
        this.otpAttemptsUsed = 20;
        this.otpResendAfterInvalid = true;
        this.clearCountdown();
        this.showOtpAlert(this.t("otpAttemptsExceeded"));
    }

    /**
     * A conflicting email verify key gets a new key and an empty code on the OTP screen.
     */
    private boolean handleIdempotencyConflict(String method, LoginFailure failure) {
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

    /**
     * Handles statuses 51006, 51010 and 51014 and the completed-cancellation key. `SessionManager`
     * picks the screen and flow id. For 51010 the options are kept so `completeCancellation` can
     * retry, and the method is recorded in the cancellation data.
     */
    private boolean handleSessionOrCancellationFailure(ApiResponse response, LoginOptions options, LoginFailure failure,
            String method) {
        int status = failure.status;
        boolean cancelCompleted = "ACCOUNT_CANCEL_COMPLETED".equals(failure.errorKey);
        if (status != 51006 && status != 51010 && status != 51014 && !cancelCompleted) {
            return false;
        }
        // Guest credentials are removed for 51014 and for a completed cancellation.
        if ((status == 51014 || cancelCompleted) && "guest".equals(method)) {
            Prefs.remove("guest_account");
            Prefs.remove("guest_password");
        }
        if (status == 51010) {
            this.ui.pendingCancellation = response.details != null ? response.details : response.dataOrEmpty();
        }
        String screen = this.session().enterLoginFromFailure(response, false);
        // Adopts the flow id that `SessionManager` has just set up.
        this.generation = this.ui.generation;
        this.pendingLoginOptions = null;
        if (status == 51010) {
            LoginOptions retryOptions;
            if (options == null) {
                retryOptions = new LoginOptions(method);
            } else {
                retryOptions = options.copy();
            }
            this.pendingLoginOptions = retryOptions;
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
        if (status == 51006) {
            this.setError(this.t("sessionRevoked"));
        } else if (status == 51010) {
            this.setError(this.cancelPendingMessage());
        } else {
            this.setError(this.t("cancelCompletedDescription"));
        }
        return true;
    }

    /**
     * Shows the server message, or the default description, on the disabled dialog.
     */
    private boolean handleAccountDisabled(LoginFailure failure) {
        if (!"account_disabled".equals(failure.kind)) {
            return false;
        }
        this.setScreen("account_disabled");
        this.setError(TextUtils.isEmpty(failure.message) ? this.t("accountDisabledDescription") : failure.message);
        return true;
    }

    /**
     * The account shown is the masked account, then the account, then the email, else "-".
     */
    private boolean handleIdentityConflict(LoginFailure failure) {
        if (!"identity_conflict".equals(failure.kind)) {
            return false;
        }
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
     * Shows the network error dialog for the current flow and logs the response.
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
     * Replays the last attempt. The email paths open their screen and re-submit on the next loop
     * pass, after that screen has rendered; other attempts go through `performLogin`.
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
            this.performLogin(attempt.path, new HashMap<>(attempt.payload),
                    attempt.options == null ? new LoginOptions() : attempt.options.copy());
            return;
        }
        if (!TextUtils.isEmpty(this.provider)) {
            this.startSelectedMethod(this.provider);
        } else {
            this.dismissToOrigin();
        }
    }

    /**
     * Switches to the provider from the conflict details, else the attempted provider, else email;
     * this starts after the reset to the methods list, on the next loop pass.
     */
    private void continueConflict() {
        String conflictProvider = this.failureDetails.optString("provider", "");
        if (TextUtils.isEmpty(conflictProvider)) {
            conflictProvider = this.provider;
        }
        String target = TextUtils.isEmpty(conflictProvider) ? "email" : conflictProvider;
        this.showMethods();
        this.root.post(() -> this.startSelectedMethod(target));
    }

    /**
     * A disabled method returns to the methods list, invalidates the init cache and reloads, so
     * the list drops it.
     */
    private boolean handleLoginMethodDisabled(LoginFailure failure) {
        if (failure != null && "login_method_disabled".equals(failure.kind)) {
            this.showMethods();
            InitMgr.getInstance().invalidate();
            this.loadInitConfig();
            SdkToast.show(this.t("loginMethodUnavailable"));
            return true;
        }
        return false;
    }

    /**
     * Form error text comes from the key, else the server message, else a generic message.
     */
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
        if (TextUtils.isEmpty(message) && response != null && !TextUtils.isEmpty(response.message)) {
            message = response.message;
        }
        this.setError(TextUtils.isEmpty(message) ? this.t("invalidInput") : message);
    }

    /**
     * Risk failures show a risk message (or nothing if cancelled); others show a network error.
     */
    private void showFormNetworkError(ApiResponse response) {
        this.setPending(false);
        if (LoginErrors.isRisk(response)) {
            this.setError(response.riskCanceled ? "" : this.t("riskCheckFailed"));
            return;
        }
        this.setError(this.t("networkError"));
        if (response != null) {
            YxdLog.LogErr("LoginShell", "V1.1 OTP request failed: " + response);
        }
    }

    /**
     * Needs a pending cancellation with a recovery token and no request in flight.
     */
    private void cancelDeletion() {
        JSONObject cancellation = this.ui.pendingCancellation;
        if (this.pending || cancellation == null) {
            return;
        }
        if (TextUtils.isEmpty(cancellation.optString("cancel_recovery_token", ""))) {
            return;
        }
        this.completeCancellation();
    }

    /**
     * Undoes a pending cancellation. The method is taken from the cancellation data, then the
     * pending options, then the provider, then "account".
     */
    private void completeCancellation() {
        JSONObject cancellation = this.ui.pendingCancellation == null ? new JSONObject() : this.ui.pendingCancellation;
        String recoveryToken = cancellation.optString("cancel_recovery_token", "");
        if (TextUtils.isEmpty(recoveryToken) || this.pending) {
            return;
        }
        this.setPending(true);
        int flow = this.generation;
        LoginOptions loginOptions = this.pendingLoginOptions != null ? this.pendingLoginOptions.copy() : new LoginOptions(cancellation.optString("login_method", "account"));
        loginOptions.epoch = LoginEpoch.current();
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
            if (response.isNetworkError()) {
                this.networkFailed(response, flow, null);
                return;
            }
            if (!this.session().isCurrentLoginFlow(flow) || LoginEpoch.stale(loginOptions.epoch)) {
                return;
            }
            this.setPending(false);
            // An ok reply with a `yxdtoken` signs in; an ok reply without one returns to the
            // methods list.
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

    /**
     * Due-date message. The name and date are HTML-escaped because the text is rendered as HTML,
     * and the date is wrapped in strong tags.
     */
    private String cancelPendingMessage() {
        JSONObject cancellation = this.ui.pendingCancellation == null ? new JSONObject() : this.ui.pendingCancellation;
        long dueTime = cancellation.optLong("account_cancel_due_time", 0L);
        if (dueTime <= 0L) {
            return this.t("cancelPending");
        }
        long dueTimeMillis = AccountCancellations.dueTimeMillis(dueTime);
        // Fixed `DateUtils` flag value for the due date.
        int dateFlags = 65560;
        String dueDate = DateUtils.formatDateTime(this.getContext(), dueTimeMillis, dateFlags);
        String name = ServerText.decode(cancellation.optString("display_name", ""));
        if (TextUtils.isEmpty(name)) {
            name = ServerText.decode(cancellation.optString("nick_name", ""));
        }
        String[] args = new String[4];
        args[0] = "name";
        args[1] = LoginWidgets.escapeHtml(TextUtils.isEmpty(name) ? this.t("account") : name);
        args[2] = "date";
        args[3] = "<strong>" + LoginWidgets.escapeHtml(dueDate) + "</strong>";
        return this.t("cancelPendingDescription", (Object[]) args);
    }

    /**
     * Third-party login. Unknown names fail at once, two of the known providers are declined with
     * a toast, and the rest check availability after init and authorize. The raw fields become the
     * login payload.
     */
    private void startProvider(String providerName) {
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
                    // Every raw field is copied as a string.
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

    /**
     * Shows `provider_failed` with the given message.
     */
    private void providerUnavailable(String message) {
        this.setScreen("provider_failed");
        this.setError(message);
    }

    /**
     * Keep button: opens the account-centre hub when signed in, otherwise the methods list.
     */
    private void keepAccount() {
        if (this.session().logged()) {
            this.ui.screen = "login_methods";
            LoginMgr.getInstance().openAccountCenter("hub");
            this.dismiss();
            return;
        }
        this.showMethods();
    }

    /**
     * Deletion confirm. On success it applies the deletion, hides the float bar, reports to
     * `YxdSdkImpl` and shows the methods list. On failure it shows and reports the error.
     */
    private void confirmAccountCancel() {
        if (this.cancelConfirmPending) {
            return;
        }
        this.cancelConfirmPending = true;
        this.cancelConfirmError = "";
        if (this.bindPending != null) {
            this.bindPending.run();
        }
        ApiClient.post("/user/delete").param("confirmation", "DELETE").execute(response -> {
            if (!this.isAlive()) {
                return;
            }
            this.cancelConfirmPending = false;
            if (response.ok()) {
                this.session().applyAccountDeletion(response.dataOrEmpty());
                LoginMgr.getInstance().hideFloat();
                YxdSdkImpl.getInstance().onDeleteAccount(100017, "");
                this.showMethods();
                return;
            }
            // A network error, then the server message, then a generic message.
            String message = response.isNetworkError() ? this.t("networkError")
                    : TextUtils.isEmpty(response.message) ? this.t("operationFailed") : response.message;
            this.cancelConfirmError = message;
            YxdSdkImpl.getInstance().onDeleteAccount(100018, message);
            if (this.bindPending != null) {
                this.bindPending.run();
            }
        });
    }

    /**
     * Record of one login request for `retryLogin`.
     */
    private static final class LoginAttempt {
        LoginOptions options;
        String path = "";
        Map<String, String> payload = new HashMap<>();
        String custom = "";
    }
}
