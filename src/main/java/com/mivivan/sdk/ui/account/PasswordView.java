/*
 * Builds the change-password form and keeps it in step with the AccountCenterDialog, which holds
 * the typed passwords, the reveal toggles, the touched flag, the error text and the pending state.
 * build() creates the views once. The text watchers copy each edit into the dialog, clear its
 * password error and call its invalidate(). update() writes the dialog's state back into the
 * fields, hint, error block and submit button. build() must run before update(), because update()
 * uses the fields without a null check; focus() checks for null.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

/** Change-password form: owner line, current/new password fields, rule hint beneath the new field, forgot-password link. */
final class PasswordView extends AccountView {
    private EditText current;
    private EditText fresh;
    private FrameLayout currentWrap;
    private FrameLayout freshWrap;
    private TextView hint;
    private TextView error;
    private TextView submit;
    /**
     * True only while update() writes dialog values into the fields, so the watchers skip those
     * edits instead of writing them back and clearing the error.
     */
    private boolean flushing;

    PasswordView(AccountCenterDialog d, Context c) {
        super(d, c);
    }

    @Override String name() {
        return "password";
    }

    @Override View build() {
        LinearLayout root = Ui.column(c);
        this.root = root;

        // owner mini-card.
        LinearLayout owner = Ui.row(c);
        LinearLayout.LayoutParams olp = Ui.lp(-1, -2);
        olp.topMargin = Ui.dp(4);
        FrameLayout ownerAvatar = new FrameLayout(c);
        ownerAvatar.setBackground(Ui.circle(Color.WHITE, Tokens.BORDER_LIGHT, 1));
        ImageView avatarIcon = AccountWidgets.circleImage(c, 22);
        AccountWidgets.avatar(avatarIcon, d.avatarUrl(), d.avatarDrawable());
        ownerAvatar.addView(avatarIcon, Ui.flp(22, 22, Gravity.CENTER));
        LinearLayout.LayoutParams avp = Ui.lp(22, 22);
        avp.rightMargin = Ui.dp(8);
        owner.addView(ownerAvatar, avp);
        TextView ownerName = AccountWidgets.text(c, d.passwordOwnerLine(), 12, Tokens.TEXT_SECONDARY, 400);
        Ui.singleLineEllipsize(ownerName);
        owner.addView(ownerName, Ui.lp(0, -2, 1));
        root.addView(owner, olp);

        // current password.
        root.addView(AccountWidgets.fieldLabel(c, HubView.t("currentPasswordLabel")));
        current = AccountWidgets.input(c, "", 32);
        // The eye toggle only flips the dialog flag; update() applies the visible state through
        // passwordReveal.
        currentWrap = AccountWidgets.passwordWrap(c, current, () -> {
            d.revealCurrent = !d.revealCurrent;
            d.invalidate();
        });
        current.addTextChangedListener(watcher(true));
        root.addView(currentWrap);

        // new password + strength rule hint.
        root.addView(AccountWidgets.fieldLabel(c, HubView.t("newPasswordLabel")));
        fresh = AccountWidgets.input(c, "", 32);
        freshWrap = AccountWidgets.passwordWrap(c, fresh, () -> {
            d.revealNew = !d.revealNew;
            d.invalidate();
        });
        fresh.addTextChangedListener(watcher(false));
        // Uses the same "bad" rule as update(). Leaving the field marks the new password as
        // touched, so passwordHintFor can move from a neutral hint to a judged one.
        fresh.setOnFocusChangeListener((v, f) -> {
            boolean bad = "new".equals(d.errorField)
                    || "is-bad".equals(d.passwordHintFor(d.newPassword, d.newPasswordTouched)[1]);
            Ui.setInputState(this.fresh, f, bad);
            if (!f) {
                d.newPasswordTouched = true;
                d.invalidate();
            }
        });
        root.addView(freshWrap);
        hint = AccountWidgets.hint(c);
        root.addView(hint);

        error = AccountWidgets.errorBlock(c);
        ((LinearLayout.LayoutParams) error.getLayoutParams()).topMargin = Ui.dp(14);
        root.addView(error);

        submit = AccountWidgets.brandButton(c, HubView.t("confirmChange"), 48, 15, 700);
        submit.setElevation(Ui.dpf(8));
        ((LinearLayout.LayoutParams) submit.getLayoutParams()).topMargin = Ui.dp(14);
        submit.setOnClickListener(v -> d.submitPasswordChange());
        root.addView(submit);

        TextView note = AccountWidgets.text(c, HubView.t("passwordChangeNote"), 10.5f, Tokens.TEXT_TERTIARY, 400);
        note.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = Ui.lp(-1, -2);
        nlp.topMargin = Ui.dp(10);
        root.addView(note, nlp);

        TextView forgot = AccountWidgets.linkButton(c, HubView.t("forgotCurrentPassword"), 12.5f, Tokens.BRAND_TEXT, 600);
        Ui.pad(forgot, 0, 2, 0, 2);
        LinearLayout.LayoutParams flp = Ui.lp(-1, -2);
        flp.topMargin = Ui.dp(10);
        forgot.setLayoutParams(flp);
        forgot.setOnClickListener(v -> d.resetPasswordByEmail());
        root.addView(forgot);
        return root;
    }

    /**
     * Both fields share this one watcher shape; isCurrent picks which dialog field receives the
     * text.
     */
    private TextWatcher watcher(boolean isCurrent) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                // Setting text in code fires afterTextChanged right away, so this guard is what
                // stops update() from feeding back into the dialog.
                if (flushing) {
                    return;
                }
                if (isCurrent) {
                    d.currentPassword = s.toString();
                } else {
                    d.newPassword = s.toString();
                }
                // Any keystroke in either field clears the pending password error before the
                // redraw.
                d.clearPasswordError();
                d.invalidate();
            }
        };
    }

    /**
     * "current" targets the current-password field; any other value, null included, targets the
     * new-password field. The null check covers a call made before build().
     */
    void focus(String tab) {
        EditText target = "current".equals(tab) ? current : fresh;
        if (target != null) {
            Ui.showKeyboard(target);
        }
    }

    @Override boolean inlineError() {
        return true;
    }

    @Override void update() {
        flushing = true;
        // The text is replaced only when it differs, so a field the user is typing in keeps its
        // text and cursor.
        if (!current.getText().toString().equals(d.currentPassword)) {
            current.setText(d.currentPassword);
        }
        if (!fresh.getText().toString().equals(d.newPassword)) {
            fresh.setText(d.newPassword);
        }
        // The flag is cleared straight after both writes, so later user edits reach the dialog
        // again.
        flushing = false;
        AccountWidgets.passwordReveal(currentWrap, current, d.revealCurrent);
        AccountWidgets.passwordReveal(freshWrap, fresh, d.revealNew);

        String[] hv = d.passwordHintFor(d.newPassword, d.newPasswordTouched);
        hint.setText(hv[0]);
        AccountWidgets.hintState(hint, hv[1]);
        Ui.setInputState(current, current.hasFocus(), "current".equals(d.errorField));
        // The new-password field shows an error state either when the dialog flags the "new" field
        // or when the hint reports "is-bad".
        Ui.setInputState(fresh, fresh.hasFocus(), "new".equals(d.errorField) || "is-bad".equals(hv[1]));
        AccountWidgets.setText(error, d.error);

        // There are three looks: disabled gets the disabled background, alpha 1 and no shadow;
        // enabled with unmet rules gets the brand background, alpha 0.4 and no shadow; enabled
        // with met rules gets alpha 1 and an 8dp shadow.
        boolean enabled = !d.pending && d.passwordCanSave();
        boolean rulesBad = !d.newPasswordRulesMet();
        submit.setEnabled(enabled);
        submit.setBackground(Ui.rounded(enabled ? Tokens.BRAND : AccountWidgets.SAVE_DISABLED, 12));
        submit.setAlpha(enabled && rulesBad ? 0.4f : 1);
        submit.setElevation(enabled && !rulesBad ? Ui.dpf(8) : 0);
    }
}
