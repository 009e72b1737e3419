package com.mivivan.sdk.ui.login;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.LegalLinks;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.ui.AgreementCheckBox;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;
import java.util.List;

/**
 * Dialog that builds the email register, forgot, reset and pending forms. Each builder reassigns
 * the shared bind* hooks to lambdas that close over its own views, so the hooks always refresh the
 * form built most recently.
 */
public final class LoginShellDialog extends OverlayDialog implements RiskHost {
    private Runnable bindCountdown;
    private Runnable bindEmailCheck;
    private Runnable bindError;
    private Runnable bindPasswordHint;
    private Runnable bindPending;
    private int countdown;
    private EditText emailRegisterInput;
    private boolean emailTaken;
    private boolean newPasswordTouched;
    private boolean passwordTouched;
    private boolean pending;
    private boolean showNewPassword;
    private boolean showPassword;
    private String password;
    private String email;
    private String emailCheckState;
    private String confirmPassword;
    private boolean agreementAccepted;
    private String newPassword;
    private String errorMessage;

    private View buildEmailRegister(android.content.Context context) {
        LinearLayout col = form(context);

        LinearLayout emailField = Ui.column(context);
        emailField.setLayoutParams(LoginWidgets.lpMatchWrap());
        LoginWidgets.add(emailField, LoginWidgets.fieldLabel(context, t("emailFieldLabel")), 0);
        FrameLayout emailGroup = new FrameLayout(context);
        emailGroup.setLayoutParams(LoginWidgets.lpMatchWrap());
        // A one-element array lets LoginWidgets.input and the lambdas below share a mutable focus
        // flag, which a captured local boolean could not be.
        boolean[] emailFocused = {false};
        EditText emailInput = LoginWidgets.input(context, t("emailPlaceholder"), emailFocused);
        LoginWidgets.emailInput(emailInput);
        // The wide end padding keeps typed text clear of the taken badge and the check mark, which
        // sit over the input's right edge.
        Ui.pad(emailInput, 14, 0, 62, 0);
        emailInput.setText(email);
        // Unlike the other forms' inputs, the register email input is also kept in a field on the
        // dialog.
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
        // The text from inlineLink is replaced on the next line, so the link is shown in the
        // secondary text colour.
        TextView forgotLink = LoginWidgets.inlineLink(context, "", forgotPlain, this::goEmailForgot, Gravity.START);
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
        Runnable bindTaken = () -> {
            boolean taken = emailTaken;
            emailTakenBadge.setVisibility(taken ? View.VISIBLE : View.GONE);
            // The check mark shows only when the email is not taken and emailCheckState is exactly
            // "available"; any other state hides it.
            emailAvailableIcon.setVisibility(taken || !"available".equals(emailCheckState) ? View.GONE : View.VISIBLE);
            emailTakenError.setVisibility(taken ? View.VISIBLE : View.GONE);
            // While taken, the password field stays visible but dimmed, and the register actions
            // swap for the taken-email actions.
            passwordField.setAlpha(taken ? 0.45f : 1f);
            agreementRow.setVisibility(taken ? View.GONE : View.VISIBLE);
            submit.setVisibility(taken ? View.GONE : View.VISIBLE);
            takenLogin.setVisibility(taken ? View.VISIBLE : View.GONE);
            backRow.setVisibility(taken ? View.VISIBLE : View.GONE);
            login.setVisibility(taken ? View.GONE : View.VISIBLE);
            List<LoginMethods.Method> providers = emailTakenProviders();
            // The note is emptied first because this hook runs many times; without this, provider
            // buttons would pile up on each run.
            switchNote.removeAllViews();
            if (taken && !providers.isEmpty()) {
                switchNote.setVisibility(View.VISIBLE);
                LoginWidgets.add(switchNote, LoginWidgets.noteText(context,
                        t("emailTakenBoundHint", "provider", LoginMethodsView.methodLabel(providers.get(0).name))), 0);
                for (LoginMethods.Method provider : providers) {
                    LoginWidgets.MethodButton switchButton = LoginWidgets.methodButton(context,
                            LoginMethodsView.buttonStyle(provider.name), Icons.provider(provider.name), LoginMethodsView.methodLabel(provider.name), null, null);
                    switchButton.root.setOnClickListener(v -> selectMethod(provider.name));
                    // Switch buttons follow pending, so they are disabled while a request is in
                    // flight.
                    LoginWidgets.setDisabled(switchButton.root, pending);
                    LoginWidgets.add(switchNote, switchButton.root, 10);
                }
            } else {
                switchNote.setVisibility(View.GONE);
            }
            // A form error marks the email field only when the email itself fails validEmail(), so
            // errors about other fields leave it unmarked.
            boolean emailErrorActive = !TextUtils.isEmpty(errorMessage) && !validEmail();
            LoginWidgets.inputError(emailInput, emailFocused, taken || emailErrorActive);
        };

        // The email is stored trimmed, and the taken state is refreshed after emailInputChanged()
        // has run.
        watch(emailInput, value -> {
            email = value.trim();
            emailInputChanged();
            bindTaken.run();
        });
        emailInput.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.setInputState(emailInput, hasFocus, emailFocused[0]);
            if (!hasFocus) emailBlurred();
        });
        watch(registerPassword.input, value -> {
            password = value;
            setError("");
            // The null check covers the watcher firing before bindPasswordHint is assigned below.
            if (bindPasswordHint != null) bindPasswordHint.run();
        });
        registerPassword.input.setOnFocusChangeListener((v, hasFocus) -> {
            Ui.setInputState(registerPassword.input, hasFocus, passwordFocused[0]);
            // Gaining focus here also counts as leaving the email field. A move from email to
            // password therefore calls emailBlurred() twice: once on the email blur and once here.
            if (hasFocus) emailBlurred();
            else {
                // The touched flag is set on the first blur and passed to passwordHintFor, so the
                // hint can tell an untouched field from a field the user has left.
                passwordTouched = true;
                if (bindPasswordHint != null) bindPasswordHint.run();
            }
        });
        onEnter(registerPassword.input, this::submitEmailRegister);

        // Hooks are assigned after the listeners are attached and then each run once, so the
        // initial view matches the saved email, password, pending and error state.
        bindPasswordHint = () -> {
            String[] state = passwordHintFor(password, passwordTouched);
            LoginWidgets.setPasswordHint(passwordHint, state[0], state[1]);
            // state[0] is the hint text and state[1] its state; the input is marked as an error
            // only for "is-bad".
            LoginWidgets.inputError(registerPassword.input, passwordFocused, "is-bad".equals(state[1]));
        };
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t(pending ? "sendingCode" : "sendCode"), pending);
            LoginWidgets.setDisabled(submit, pending);
            bindTaken.run();
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            bindTaken.run();
        };
        // The email-check hook reuses bindTaken, because a check result changes the same badge,
        // check mark and actions.
        bindEmailCheck = bindTaken;
        bindPasswordHint.run();
        bindPending.run();
        bindError.run();
        return col;
    }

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
        // Label priority is pending, then countdown, then the default. For example, countdown = 30
        // with no request pending shows "resendIn" with seconds = 30 and keeps the button disabled
        // until countdown reaches 0.
        Runnable bindSubmitState = () -> {
            String label;
            if (pending) label = t("sendingCode");
            else if (countdown > 0) label = t("resendIn", "seconds", countdown);
            else label = t("sendCode");
            LoginWidgets.setButtonLabel(submit, label, pending);
            LoginWidgets.setDisabled(submit, pending || countdown > 0);
        };
        // One runnable serves both hooks, so a pending change and a countdown tick both
        // re-evaluate the label and the disabled state together.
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
        // The confirm field has no toggle of its own; its visibility follows showNewPassword via
        // bindNewPasswordToggle.
        LoginWidgets.PasswordField confirmPasswordField = LoginWidgets.passwordField(context, t("passwordPlaceholder"), confirmFocused, null);
        confirmPasswordField.toggle.setVisibility(View.GONE);
        // With the toggle hidden, the end padding matches the start padding.
        Ui.pad(confirmPasswordField.input, 14, 0, 14, 0);
        confirmPasswordField.input.setText(confirmPassword);
        LoginWidgets.add(col, LoginWidgets.field(context, t("confirmNewPasswordLabel"), confirmPasswordField.wrap), 14);
        Runnable bindNewPasswordToggle = () -> {
            newPasswordField.setVisible(showNewPassword);
            Ui.password(confirmPasswordField.input, showNewPassword);
        };
        // Replacing the toggle's click listener makes one tap flip showNewPassword once and update
        // both fields together.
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
                // As in the register form, the touched flag passed to passwordHintFor is set on
                // blur.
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
            // Any form error also marks the new-password field, together with an "is-bad" hint
            // state.
            LoginWidgets.inputError(newPasswordField.input, newFocused, !TextUtils.isEmpty(errorMessage) || "is-bad".equals(state[1]));
        };
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t("resetConfirm"), pending);
            LoginWidgets.setDisabled(submit, pending);
        };
        bindError = () -> {
            LoginWidgets.setFormError(errorText, errorMessage, true, true);
            LoginWidgets.inputError(confirmPasswordField.input, confirmFocused, !TextUtils.isEmpty(errorMessage));
            // The hint hook runs after an error change because the new-password error state
            // depends on errorMessage too.
            bindPasswordHint.run();
        };
        bindPending.run();
        bindError.run();
        return col;
    }

    private View buildEmailPending(android.content.Context context) {
        LinearLayout col = form(context);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout mark = new FrameLayout(context);
        mark.setBackground(Ui.circle(Tokens.FILL_BRAND_06));
        // Clipping is turned off so the badge, pushed outside the circle by negative margins, is
        // drawn over the corner instead of being cut off.
        mark.setClipChildren(false);
        mark.setClipToPadding(false);
        mark.addView(Ui.image(context, R.drawable.yxd_login_email, 30), Ui.flp(30, 30, Gravity.CENTER));
        TextView markDot = LoginWidgets.badge(context, "!", 20, Tokens.BRAND, 11, 2.5f);
        FrameLayout.LayoutParams markDotP = Ui.flp(20, 20, Gravity.TOP | Gravity.END);
        // The negative margins make the badge overhang the circle's top-end edge by 2dp.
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
        // The email is inserted when the view is built; later changes to email do not update this
        // text.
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
        // Both buttons are disabled while pending so a resend and a switch to another email cannot
        // overlap.
        bindPending = () -> {
            LoginWidgets.setButtonLabel(submit, t("sendCodeAndContinue"), pending);
            LoginWidgets.setDisabled(submit, pending);
            LoginWidgets.setDisabled(another, pending);
        };
        bindPending.run();
        return col;
    }

}
