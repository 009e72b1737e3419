package com.mivivan.sdk.ui.login;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.PasswordRules;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private View behindChallengeDialog;
    private boolean riskChallengeRevealed;
    private FrameLayout sheet;
    private LinearLayout sheetBody;
    private LoginWidgets.MaxHeightScrollView sheetScroll;
    private boolean showPassword;
    private View stage;
    private String stageKind;
    private String stageScreen;
    private String screen;
    private String account;
    private String password;
    private String mobile;
    private String email;
    private String otpPurpose;
    private String provider;
    private boolean pending;
    private String errorMessage;
    /** Host-driven init state; "ready" reveals the interactive login UI. */
    private String initStatus;
    private List<LoginMethods.Method> loginMethods;
    /** "forward"/"back"/"" — the direction the current sheet screen just moved. */
    private String transitionDirection;
    // Failure details for dialog screens; identity_conflict may carry the provider name.
    private JSONObject failureDetails;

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
        switch (screen) {
            case "identity_conflict": {
                // Prefers the detail's own provider (capitalized), then the attempted
                // provider, then "Email".
                String name = LoginWidgets.capitalize(failureDetails.optString("provider", ""));
                // The empty default from optString falls back to the attempted provider's label.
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
        if ("email_forgot".equals(screen)) return new Object[] {t("forgotStep"), new String[] {"current", "idle", "idle"}};
        // The reset screen is the last of three steps, so the first two show as done and the
        // caption carries the email.
        if ("email_reset".equals(screen)) return new Object[] {t("resetStepContext", "email", email), new String[] {"done", "done", "current"}};
        if ("email_otp".equals(screen)) {
            // OTP steps show the strip with an empty caption. Register OTP is step 2 of 2; reset
            // OTP is step 2 of 3, between forgot and reset.
            if ("register".equals(otpPurpose)) return new Object[] {"", new String[] {"done", "current"}};
            if ("reset".equals(otpPurpose)) return new Object[] {"", new String[] {"done", "current", "idle"}};
        }
        return null;
    }

    /** Password hint text and its state class: ok, the rule error once flagged, else the default hint. */
    private String[] passwordHintFor(String value, boolean showError) {
        // A null value is checked as empty. An empty error key means every rule passes, and the ok
        // state shows even when showError is false.
        String errorKey = PasswordRules.errorTextKey(value == null ? "" : value);
        if (TextUtils.isEmpty(errorKey)) return new String[] {t("passwordOk"), "is-ok"};
        if (showError) return new String[] {t(errorKey), "is-bad"};
        // A failing value that is not yet flagged shows the default hint with an empty state
        // class.
        return new String[] {t("passwordHintDefault"), ""};
    }

    // ── per-screen bindings for incremental updates ───────────────────────
    private Runnable bindPending;
    private Runnable bindError;
    private Runnable bindCountdown;
    private Runnable bindEmailCheck;
    private Runnable bindPasswordHint;
    private Runnable bindOtp;
    private OtpInputView otpView;
    private EditText emailRegisterInput;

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

    private void render() {
        if (root == null || !isAlive()) return;
        // Cleared first so callbacks from the previous screen's views cannot write into views
        // about to be detached. Each builder below sets only the bindings its screen uses and
        // leaves the rest null.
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
        // Every path past the success banner needs the full-size window back, so this runs before
        // the init gate and all other stages.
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
        // Reached only after the welcome and cancel-confirm screens are handled, so those two
        // never fall into the dialog stage.
        if (Screens.isDialog(screen)) {
            mountStage("dialog", buildDialog());
            return;
        }
        renderSheetScreen();
    }

    /** Replaces the current stage with a new view and runs the entry animation for its kind. */
    private void mountStage(String kind, View content) {
        // The old stage is removed and its animators cancelled before the new one is recorded.
        // With null content the stage is left empty, but stageKind and stageScreen still update.
        if (stage != null) root.removeView(stage);
        cancelStageAnimators();
        stage = content;
        stageKind = kind;
        stageScreen = screen;
        if (content == null) return;
        // Index 0 puts the stage beneath any children already in root.
        root.addView(content, 0);
        switch (kind) {
            case "banner": Anim.bannerIn(content); break;
            case "dialog":
            case "init": Anim.dialogIn(content); break;
            default: Anim.sheetIn(content, null); break;
        }
        // Only the "dialog" kind is tracked. "init" shares the dialog entry animation but is never
        // hidden behind a risk challenge.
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
        FrameLayout host = new FrameLayout(context);
        host.setBackground(Ui.roundedTop(-1, 24.0F));
        host.setElevation(Ui.dpf(24.0F));
        host.setClickable(true); // sheet area never passes through to the host page
        // E.g. on a 360dp-wide screen the sheet is 360dp wide; on a 600dp-wide screen it stops at
        // 480dp.
        int width = Math.min(Ui.screenWidth(), Ui.dp(480.0F));
        FrameLayout.LayoutParams hp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        hp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        host.setLayoutParams(hp);

        sheetScroll = new LoginWidgets.MaxHeightScrollView(context);
        // E.g. an 800dp screen with a 24dp status bar caps the scroll area at 800 - 24 - 24 =
        // 752dp.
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
        Context context = getContext();
        // The shell is reused only when the mounted stage is this very sheet. Any other stage
        // (dialog, init, banner) forces a fresh shell, which gets no content slide.
        boolean sameStrip = "sheet".equals(stageKind) && sheet != null && stage == sheet;
        if (!sameStrip) {
            sheet = buildSheetShell(context);
            // A new shell enters with the sheet animation, so no forward/back slide applies to its
            // first content.
            transitionDirection = "";
        }
        // Method and quick-login screens have no topbar.
        boolean methodScreen = "login_methods".equals(screen);
        boolean quickScreen = "quick_login".equals(screen);
        // The methods screen uses 12 spacing and others 14. Top padding is 26 on screens without a
        // topbar and 22 under it.
        int gap = methodScreen ? 12 : 14;
        Ui.pad(sheetBody, 24.0F, methodScreen || quickScreen ? 26.0F : 22.0F, 24.0F, 30.0F);
        // The previous screen's views are removed from the shared body before the new ones are
        // added, whether or not the shell was reused.
        sheetBody.removeAllViews();
        // Drop unfinished content transitions; bindings re-set by the builders below.
        cancelStageAnimators();
        if (!methodScreen && !quickScreen) LoginWidgets.add(sheetBody, buildTopbar(context), 0.0F);

        // Relies on stepIndicator's {caption, segment states} shape for the casts below.
        Object[] step = stepIndicator();
        if (step != null) {
            LinearLayout stepRow = LoginWidgets.stepRow(context, (String) step[0], (String[]) step[1]);
            LoginWidgets.add(sheetBody, stepRow, gap);
            // The step row's top margin is gap minus 6, e.g. 8 for a gap of 14.
            Ui.margin(stepRow, 0.0F, gap - 6, 0.0F, 2.0F);
        }

        View content = buildSheetContent(context);
        LoginWidgets.add(sheetBody, content, gap);

        if (sameStrip) {
            // Slide the new content in the direction of navigation.
            if ("forward".equals(transitionDirection)) Anim.contentForward(content);
            else if ("back".equals(transitionDirection)) Anim.contentBack(content);
            // Updated here because mountStage, which normally records stageScreen, is skipped when
            // the sheet is reused.
            stageScreen = screen;
        } else {
            mountStage("sheet", sheet);
        }
        // Each screen starts scrolled to the top, even when the shell was reused from a longer
        // screen.
        sheetScroll.scrollTo(0, 0);
    }

    // ── chrome: internal topbar (back + title + close) for every form/list screen ──
    private View buildTopbar(Context context) {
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
        TextView btn = Ui.text(context, icon, 18.0F, LoginWidgets.TEXT_45);
        btn.setGravity(Gravity.CENTER);
        btn.setClickable(true);
        Ui.pressEffect(btn);
        return btn;
    }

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
        // Pending is passed at build time and re-applied through bindPending on later changes.
        LoginMethodsView methods = new LoginMethodsView(context, loginMethods, lastMethod(), pending, this::selectMethod);
        bindPending = () -> methods.setPending(pending);
        return methods;
    }

    // ── account switch ───────────────────────────────────────
    private View buildSwitch(Context context) {
        AccountSwitchListView list = new AccountSwitchListView(context);
        list.setListener(this::chooseSwitchAccount);
        list.setAccounts(deviceAccounts());
        list.setPending(pending);
        bindPending = () -> list.setPending(pending);
        return list;
    }

    // ── quick re-login sheet ─────────────────────────
    private View buildQuick(Context context) {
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

    private static void watch(EditText input, Consumer<String> onChange) {
        // Only afterTextChanged is used. It fires on every later edit, including setText calls
        // made after the watcher is attached.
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
        input.setOnEditorActionListener((v, actionId, event) -> {
            // Other actions return false, so the editor keeps its default handling for them.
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
                // The chip shows only item[0], but both the name and item[1] are handed to
                // useSavedAccount.
                chip.setOnClickListener(v -> useSavedAccount(item[0], item[1]));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                // Spacing goes only between chips, never before the first.
                if (row.getChildCount() > 0) lp.leftMargin = Ui.dp(8.0F);
                row.addView(chip, lp);
            }
            scroll.addView(row);
            LoginWidgets.add(form, scroll, 0.0F);
        }
        EditText accountInput = LoginWidgets.input(context, t("accountPlaceholder"), null);
        LoginWidgets.maxLength(accountInput, 50);
        // The saved value is restored before the watchers are attached below, so it does not fire
        // them as an edit.
        accountInput.setText(account);
        LoginWidgets.add(form, LoginWidgets.field(context, t("account"), accountInput), 14.0F);

        LoginWidgets.PasswordField passwordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), null, null);
        LoginWidgets.maxLength(passwordField.input, 30);
        passwordField.input.setText(password);
        // No visibility toggle on this form; equal 14dp padding on both sides stands in for the
        // space it would take.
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

        // Submit stays disabled while pending, or until both fields reach 5 characters. It re-runs
        // on every edit and also serves as the pending binding.
        Runnable refresh = () -> LoginWidgets.setDisabled(submit, pending || !validAccount());
        watch(accountInput, value -> {
            // The account is stored trimmed and the password as typed, so spaces count toward the
            // password's length but not the account's.
            account = value.trim();
            refresh.run();
        });
        watch(passwordField.input, value -> {
            password = value;
            refresh.run();
        });
        onEnter(passwordField.input, this::submitAccount);
        bindPending = refresh;
        bindError = () -> LoginWidgets.setFormError(errorText, errorMessage, false, true);
        bindError.run();
        refresh.run();
        return form;
    }

    private boolean validAccount() {
        // Example: "abcd" fails with any password; "abcde" with "12345" passes.
        return account.length() >= 5 && password.length() >= 5;
    }

    // ── mobile ────────────────────────────────────────────────────────────
    private View buildMobileInput(Context context) {
        LinearLayout form = form(context);
        LoginWidgets.add(form, LoginWidgets.description(context, t("mobileDescription")), 0.0F);
        EditText phoneInput = LoginWidgets.input(context, t("phonePlaceholder"), null);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        LoginWidgets.maxLength(phoneInput, 24);
        // Set before the watcher is attached, so the restored number does not run the pending
        // binding through it.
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
            // Null-checked because the pending binding is assigned only after this watcher is
            // attached, and it is cleared on every render.
            if (bindPending != null) bindPending.run();
        });
        onEnter(phoneInput, this::sendMobileCode);
        bindPending = () -> {
            LoginWidgets.setButtonLabel(codeButton, t(pending ? "sendingCode" : "getCode"), pending);
            // Disabled until the trimmed number has at least 6 characters, e.g. "12345" keeps the
            // button disabled.
            LoginWidgets.setDisabled(codeButton, pending || mobile.length() < 6);
        };
        bindError = () -> LoginWidgets.setFormError(errorText, errorMessage, false, true);
        bindPending.run();
        bindError.run();
        return form;
    }

    // ── email login (email + password) ──────────
    private View buildEmailInput(Context context) {
        LinearLayout form = form(context);
        boolean[] emailInvalid = {false};
        EditText emailInput = LoginWidgets.input(context, t("emailPlaceholder"), emailInvalid);
        LoginWidgets.emailInput(emailInput);
        emailInput.setText(email);
        LoginWidgets.add(form, LoginWidgets.field(context, t("emailFieldLabel"), emailInput), 0.0F);

        boolean[] passwordInvalid = {false};
        LoginWidgets.PasswordField passwordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), passwordInvalid, () -> {
            // The flag lives on the dialog, so the chosen visibility survives re-renders; it is
            // applied through setVisible just below.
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
            // Any edit to the password clears the current form error.
            setError("");
        });
        onEnter(passwordField.input, this::submitEmailPasswordLogin);
        bindPending = () -> {
            LoginWidgets.setButtonLabel(loginButton, t("loginAction"), pending);
            // Login is blocked only while pending; empty fields are not checked here.
            LoginWidgets.setDisabled(loginButton, pending);
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            boolean invalid = !TextUtils.isEmpty(errorMessage);
            // The email field is marked only when an error is shown and the email itself fails
            // validEmail. The password field is marked for any error.
            LoginWidgets.inputError(emailInput, emailInvalid, invalid && !validEmail());
            LoginWidgets.inputError(passwordField.input, passwordInvalid, invalid);
        };
        bindPending.run();
        bindError.run();
        return form;
    }

}
