/*
 * Shows a guest the form for binding an email address and a new password, with an agreement
 * checkbox and a send-code button, and keeps these widgets in step with fields on d. Edits flow
 * one way: listeners write bindTarget, bindPassword and bindAgreement on d, then call
 * guestBindEmailChanged() or invalidate(). update() copies those fields back into the widgets and
 * recomputes the taken badge, the available mark, the password hint and the button state. The
 * syncing flag is raised while update() writes the widgets, so the listeners ignore those writes
 * instead of sending them back to d. build() must run before update(), which reads the widgets
 * build() creates.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.LegalLinks;
import com.mivivan.sdk.ui.AgreementCheckBox;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

/**
 * 访客绑定邮箱：邮箱 + 设定密码 + 协议。
 */
final class GuestBindEmailView extends AccountView {
    private EditText email;
    private EditText password;
    private CheckBox agreement;
    private TextView hint;
    private TextView error;
    private TextView takenHint;
    private TextView takenBadge;
    private ImageView availableMark;
    private FrameLayout passwordWrap;
    private AccountWidgets.SpinnerButton submit;
    /**
     * True only while update() copies values from d into the widgets; each text and checkbox
     * listener returns early while it is set, so those writes are not echoed into d and do not
     * trigger another invalidate.
     */
    private boolean syncing;

    GuestBindEmailView(AccountCenterDialog dialog, Context context) {
        super(dialog, context);
    }

    @Override
    String name() {
        return "guestBindEmail";
    }

    @Override
    View build() {
        LinearLayout column = Ui.column(c);
        root = column;
        // The intro text is fetched with MARKER in place of the name, so intro() can split on it
        // and insert guestName() in bold.
        column.addView(GuestBindView.intro(c,
                HubView.t("guestBindEmailIntro", "name", AccountCenterDialog.MARKER),
                d.guestName(), -4, 0));

        TextView label = AccountWidgets.fieldLabel(c, HubView.t("emailFieldLabel"));
        ((LinearLayout.LayoutParams) label.getLayoutParams()).topMargin = Ui.dp(10);
        column.addView(label);

        FrameLayout wrap = new FrameLayout(c);
        wrap.setLayoutParams(Ui.lp(-1, -2));
        email = AccountWidgets.input(c, HubView.t("emailPlaceholder"), 254);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The wide end padding keeps typed text clear of the taken badge and the check mark, which
        // sit at the end of the same frame.
        Ui.pad(email, 14, 0, 40, 0);
        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (syncing) {
                    return;
                }
                // Trimmed before storing; update() also compares the trimmed field text, so typing
                // surrounding spaces does not cause the field to be rewritten.
                d.bindTarget = editable.toString().trim();
                d.guestBindEmailChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        email.setOnFocusChangeListener((v, focused) -> {
            // The email field gets the error look only when d.error is non-empty and d.errorField
            // is "email"; errors on other fields leave it normal.
            Ui.setInputState(email, focused, !TextUtils.isEmpty(d.error) && "email".equals(d.errorField));
            if (!focused) {
                // Blur is reported separately from the guestBindEmailChanged() call that runs on
                // every edit.
                d.guestBindEmailBlurred();
            }
        });
        wrap.addView(email, new FrameLayout.LayoutParams(-1, Ui.dp(50)));

        takenBadge = AccountWidgets.text(c,
                HubView.t("emailTakenBadge"), 11, Tokens.BRAND_TEXT, 600);
        // The badge and the check mark share the end position; update() never shows both, because
        // the mark requires bindEmailTaken to be false.
        FrameLayout.LayoutParams taken = Ui.flp(-2, -2, Gravity.CENTER_VERTICAL | Gravity.END);
        taken.rightMargin = Ui.dp(14);
        wrap.addView(takenBadge, taken);

        availableMark = Ui.image(c, R.drawable.yxd_pay_check, 18);
        availableMark.setColorFilter(Tokens.SUCCESS);
        availableMark.setContentDescription(HubView.t("emailAvailable"));
        FrameLayout.LayoutParams mark = Ui.flp(18, 18, Gravity.CENTER_VERTICAL | Gravity.END);
        mark.rightMargin = Ui.dp(14);
        wrap.addView(availableMark, mark);
        column.addView(wrap);

        takenHint = AccountWidgets.errorBlock(c);
        LinearLayout.LayoutParams takenParams = (LinearLayout.LayoutParams) takenHint.getLayoutParams();
        takenParams.topMargin = Ui.dp(6);
        takenParams.bottomMargin = 0;
        takenHint.setText(HubView.t("guestEmailTakenHint"));
        column.addView(takenHint);

        column.addView(AccountWidgets.fieldLabel(c, HubView.t("setPasswordLabel")));
        password = AccountWidgets.input(c, HubView.t("passwordPlaceholder"), 32);
        // The reveal toggle only flips d.bindRevealPassword and invalidates; update() applies the
        // flag through passwordReveal().
        passwordWrap = AccountWidgets.passwordWrap(c, password, () -> {
            d.bindRevealPassword = !d.bindRevealPassword;
            d.invalidate();
        });
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (syncing) {
                    return;
                }
                // Unlike the email, the password is stored untrimmed, so spaces count as part of
                // it and update() compares it without trimming.
                d.bindPassword = editable.toString();
                // Any edit to the password clears the current error message.
                d.error = "";
                d.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        password.setOnFocusChangeListener((v, focused) -> {
            // Element 1 of passwordHintFor's result is a state string; "is-bad" is the only value
            // that gives the field its error look.
            Ui.setInputState(password, focused, "is-bad".equals(
                    d.passwordHintFor(d.bindPassword, d.bindPasswordTouched)[1]));
            if (!focused) {
                // The first blur marks the password as touched; passwordHintFor receives this
                // flag, so the hint can differ before and after the user first leaves the field.
                d.bindPasswordTouched = true;
                d.invalidate();
            }
        });
        column.addView(passwordWrap);

        hint = AccountWidgets.hint(c);
        column.addView(hint);

        LinearLayout agreeRow = new LinearLayout(c);
        agreeRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams agreeParams = Ui.lp(-1, -2);
        agreeParams.topMargin = Ui.dp(14);
        agreement = new CheckBox(c);
        AgreementCheckBox.style(agreement, Tokens.BRAND);
        // This initial tick lasts only until the first update(), which overwrites it from
        // d.bindAgreement.
        agreement.setChecked(true);
        agreement.setOnCheckedChangeListener((button, checked) -> {
            if (syncing) {
                return;
            }
            d.bindAgreement = checked;
            d.invalidate();
        });
        LinearLayout.LayoutParams ap = Ui.lp(-2, -2);
        ap.rightMargin = Ui.dp(8);
        ap.topMargin = Ui.dp(1);
        agreeRow.addView(agreement, ap);

        TextView agreeText = AccountWidgets.text(c, agreementSpan(), 11.5f, AccountWidgets.TEXT_55, 400);
        Ui.lineHeight(agreeText, 1.5f);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        // Tapping the sentence outside a link toggles the checkbox; the links themselves respond
        // through LinkMovementMethod.
        agreeText.setOnClickListener(v -> agreement.toggle());
        agreeRow.addView(agreeText, Ui.lp(0, -2, 1));
        column.addView(agreeRow, agreeParams);

        error = AccountWidgets.errorBlock(c);
        LinearLayout.LayoutParams errorParams = (LinearLayout.LayoutParams) error.getLayoutParams();
        errorParams.topMargin = Ui.dp(10);
        errorParams.bottomMargin = 0;
        column.addView(error);

        submit = new AccountWidgets.SpinnerButton(c, HubView.t("sendCode"), 52, 15, 600);
        ((LinearLayout.LayoutParams) submit.getLayoutParams()).topMargin = Ui.dp(10);
        submit.setOnClickListener(v -> d.beginGuestEmailBind());
        column.addView(submit);
        return column;
    }

    /**
     * Fetches the agreement template with placeholder tokens for terms and privacy, then walks it
     * left to right: each pass finds the nearer token, copies the text before it, appends a link
     * and skips past the token. Text after the last token, or the whole template if it has none,
     * is copied as is. Example: "Agree to __GW_TERMS__ and __GW_PRIVACY__" yields "Agree to ", a
     * terms link, " and ", then a privacy link. Tokens may come in either order or repeat.
     */
    private CharSequence agreementSpan() {
        String template = HubView.t("agreementTemplate",
                "terms", "__GW_TERMS__", "privacy", "__GW_PRIVACY__");
        SpannableStringBuilder out = new SpannableStringBuilder();
        int cursor = 0;
        while (cursor < template.length()) {
            int termsAt = template.indexOf("__GW_TERMS__", cursor);
            int privacyAt = template.indexOf("__GW_PRIVACY__", cursor);
            // next is the smaller of the two non-negative indexes, or -1 when neither token
            // remains after cursor.
            int next = termsAt < 0 ? privacyAt : (privacyAt < 0 ? termsAt : Math.min(termsAt, privacyAt));
            if (next < 0) {
                out.append(template.substring(cursor));
                break;
            }
            out.append(template, cursor, next);
            boolean terms = next == termsAt;
            appendLink(out, HubView.t(terms ? "userAgreement" : "privacyPolicy"),
                    terms ? LegalLinks.terms() : LegalLinks.privacy());
            cursor = next + (terms ? "__GW_TERMS__" : "__GW_PRIVACY__").length();
        }
        return out;
    }

    /**
     * The span covers exactly the appended label; a tap opens url with ACTION_VIEW, and any
     * exception, such as no app able to handle it, is swallowed, so the tap then does nothing.
     */
    private void appendLink(SpannableStringBuilder out, final String text, final String url) {
        int start = out.length();
        out.append(text);
        out.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // Overrides the default link look: primary text colour, fake bold, no underline.
                paint.setColor(Tokens.TEXT_PRIMARY);
                paint.setFakeBoldText(true);
                paint.setUnderlineText(false);
            }
        }, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    void focusEmail() {
        Ui.showKeyboard(email);
    }

    @Override
    void update() {
        syncing = true;
        // A null bindTarget compares as empty; text is replaced only when it differs, and the
        // cursor is then moved to the end.
        if (!email.getText().toString().trim().equals(d.bindTarget == null ? "" : d.bindTarget)) {
            email.setText(d.bindTarget);
            email.setSelection(email.length());
        }
        if (!password.getText().toString().equals(d.bindPassword)) {
            password.setText(d.bindPassword);
        }
        if (agreement.isChecked() != d.bindAgreement) {
            agreement.setChecked(d.bindAgreement);
        }
        syncing = false;

        boolean emailBad = !TextUtils.isEmpty(d.error) && "email".equals(d.errorField);
        Ui.setInputState(email, email.hasFocus(), emailBad);
        takenBadge.setVisibility(d.bindEmailTaken ? View.VISIBLE : View.GONE);
        // Example: bindEmailCheckState "available" with bindEmailTaken false shows the mark; if
        // taken is true, only the badge and takenHint show.
        boolean available = !d.bindEmailTaken && "available".equals(d.bindEmailCheckState);
        availableMark.setVisibility(available ? View.VISIBLE : View.GONE);
        takenHint.setVisibility(d.bindEmailTaken ? View.VISIBLE : View.GONE);

        AccountWidgets.passwordReveal(passwordWrap, password, d.bindRevealPassword);
        String[] hintState = d.passwordHintFor(d.bindPassword, d.bindPasswordTouched);
        hint.setText(hintState[0]);
        AccountWidgets.hintState(hint, hintState[1]);
        Ui.setInputState(password, password.hasFocus(), "is-bad".equals(hintState[1]));

        AccountWidgets.setText(error, d.error);
        // The button needs no pending request, a non-empty email and password, an email not marked
        // taken, and a countdown at or below zero; the agreement state plays no part here.
        boolean enabled = !d.pending && !TextUtils.isEmpty(d.bindTarget)
                && !TextUtils.isEmpty(d.bindPassword) && !d.bindEmailTaken && d.bindCountdown <= 0;
        // Label priority is pending, then countdown, then send; for example, bindCountdown 30 with
        // nothing pending shows resendIn with seconds 30 on a disabled button.
        String label = d.pending ? HubView.t("sendingCode")
                : d.bindCountdown > 0 ? HubView.t("resendIn", "seconds", Integer.valueOf(d.bindCountdown))
                : HubView.t("sendCode");
        submit.set(label, d.pending, enabled, false);
    }

    @Override
    boolean inlineError() {
        return true;
    }
}
