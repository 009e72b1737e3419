/*
 * Shows the step after a new account is created: a hero logo, title and subtitle, a nickname field
 * of at most 20 characters with a reroll link, a start button and, without an email, "later" and
 * "check email" links. Actions go out through Listener; the owner pushes state back with
 * setNickname, setError and setPending. A non-empty email switches to the email-verified variant,
 * changing ring colour, title and label and hiding the hint lines and links.
 */
package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

final class NewAccountWelcomeView extends LinearLayout {
    /**
     * onNickname receives every user edit of the field, but not text written through setNickname.
     */
    interface Listener {
        void onStart();
        void onLater();
        void onCheckEmail();
        void onReroll();
        void onNickname(String value);
    }

    private final EditText input;
    private final TextView error;
    private final TextView start;
    private final TextView later;
    private final TextView checkEmail;
    /**
     * True while setNickname writes the field, so the text watcher does not report that write as
     * if the user typed it.
     */
    private boolean silent;
    /**
     * Animator handed out by heroLogo through a one-slot array, kept so it can be cancelled on
     * detach.
     */
    private ValueAnimator spin;

    NewAccountWelcomeView(Context context, String uid, String nickname, boolean pending, boolean migrationSuccess, String email, String message, Listener listener) {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(LoginWidgets.lpMatchWrap());
        // Any non-empty email counts as verified; null and "" both select the plain new-account
        // layout.
        boolean emailVerified = !TextUtils.isEmpty(email);

        LinearLayout top = Ui.column(context);
        top.setGravity(Gravity.CENTER_HORIZONTAL);
        top.setLayoutParams(LoginWidgets.lpMatchWrap());
        ValueAnimator[] holder = new ValueAnimator[1];
        FrameLayout hero = LoginWidgets.heroLogo(context, 64, 5, 54, 1.5f, emailVerified ? LoginWidgets.RING_SUCCESS_40 : LoginWidgets.RING_BRAND_40, holder);
        spin = holder[0];
        if (emailVerified) {
            hero.addView(LoginWidgets.badge(context, "✓", 22, Tokens.SUCCESS, 12, 2.5f), LoginWidgets.badgeParams(22, -4, -2));
        }
        LayoutParams logoParams = Ui.lp(64, 64);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        logoParams.bottomMargin = Ui.dp(2);
        top.addView(hero, logoParams);
        TextView title = Ui.text(context, I18n.t(emailVerified ? "emailVerifiedTitle" : "newAccountTitle"), 18, Tokens.TEXT_PRIMARY, true);
        title.setGravity(Gravity.CENTER);
        LoginWidgets.add(top, title, 7);
        String subtitleText;
        // migrationSuccess wins over a verified email; the verified subtitle adds a second line,
        // and the plain one only shows the uid.
        if (migrationSuccess) subtitleText = I18n.t("newAccountPendingSubtitle");
        else if (emailVerified) subtitleText = I18n.t("emailVerifiedSubtitle", "email", email, "uid", uid) + "\n" + I18n.t("emailVerifiedSigningIn");
        else subtitleText = I18n.t("newAccountSubtitle", "uid", uid);
        TextView subtitle = Ui.text(context, subtitleText, 12, LoginWidgets.TEXT_45);
        subtitle.setGravity(Gravity.CENTER);
        LoginWidgets.add(top, subtitle, 7);
        LoginWidgets.add(this, top, 0);

        LinearLayout form = Ui.column(context);
        form.setLayoutParams(LoginWidgets.lpMatchWrap());
        LoginWidgets.add(form, LoginWidgets.fieldLabel(context, I18n.t(emailVerified ? "nicknameLaterLabel" : "accountName")), 0);
        FrameLayout field = new FrameLayout(context);
        field.setLayoutParams(LoginWidgets.lpMatchWrap());
        input = LoginWidgets.input(context, "", new boolean[]{!TextUtils.isEmpty(message)});
        LoginWidgets.maxLength(input, 20);
        // The 92dp right padding keeps typed text from running under the reroll link, which sits
        // at the end edge of the same frame.
        Ui.pad(input, 14, 0, 92, 0);
        input.setText(nickname == null ? "" : nickname);
        field.addView(input, new FrameLayout.LayoutParams(-1, Ui.dp(50)));
        TextView reroll = Ui.text(context, I18n.t("newAccountReroll"), 12, Tokens.BRAND_TEXT);
        Ui.pad(reroll, 8, 7, 0, 7);
        reroll.setClickable(true);
        FrameLayout.LayoutParams rerollParams = Ui.flp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
        rerollParams.rightMargin = Ui.dp(14);
        field.addView(reroll, rerollParams);
        // Reroll only notifies the listener; the text changes only if the owner then calls
        // setNickname. The field then slides down 3dp and fades in over 150ms, skipped under
        // reduced motion.
        reroll.setOnClickListener(v -> {
            listener.onReroll();
            if (Anim.reduceMotion()) return;
            input.setTranslationY(-Ui.dp(3));
            input.setAlpha(0.0f);
            input.animate().translationY(0).alpha(1).setDuration(150).setInterpolator(Anim.EASE_OUT).start();
        });
        LoginWidgets.add(form, field, 6);
        if (!emailVerified) {
            TextView rule = Ui.text(context, I18n.t("newAccountRule"), 11.5f, LoginWidgets.TEXT_40);
            LoginWidgets.add(form, rule, 6);
            TextView nickTip = Ui.text(context, I18n.t("nicknameUsageHint"), 11.5f, LoginWidgets.TEXT_40);
            LoginWidgets.add(form, nickTip, 6);
        }
        error = LoginWidgets.formError(context, "", true);
        error.setVisibility(GONE);
        LoginWidgets.add(form, error, 6);
        LoginWidgets.add(this, form, 16);

        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int s, int c, int a) {
            }

            @Override public void onTextChanged(CharSequence text, int s, int b, int c) {
            }

            @Override public void afterTextChanged(Editable editable) {
                // Typing "a" after "Bob" reports "Boba"; a setNickname call reports nothing.
                if (!silent) listener.onNickname(editable.toString());
            }
        });
        start = LoginWidgets.primary(context, I18n.t("newAccountStart"));
        start.setOnClickListener(v -> listener.onStart());
        LoginWidgets.add(this, start, 16);

        LinearLayout actions = Ui.row(context);
        actions.setGravity(Gravity.CENTER);
        actions.setLayoutParams(LoginWidgets.lpMatchWrap());
        later = Ui.text(context, I18n.t("newAccountLater"), 11.5f, LoginWidgets.TEXT_40);
        Ui.pad(later, 0, 2, 0, 2);
        later.setClickable(true);
        later.setOnClickListener(v -> listener.onLater());
        actions.addView(later, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        checkEmail = Ui.text(context, I18n.t("newAccountCheckEmail"), 11.5f, Tokens.BRAND_TEXT);
        Ui.pad(checkEmail, 0, 2, 0, 2);
        checkEmail.setClickable(true);
        checkEmail.setOnClickListener(v -> listener.onCheckEmail());
        LayoutParams emailParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailParams.leftMargin = Ui.dp(14);
        actions.addView(checkEmail, emailParams);
        // Hidden for a verified email, so setPending still disables both links but they are not
        // shown.
        actions.setVisibility(emailVerified ? GONE : VISIBLE);
        LoginWidgets.add(this, actions, 16);
        // Applies the initial message and pending state through the same methods the owner uses
        // later, so first render and updates match.
        setError(message);
        setPending(pending);
    }

    /**
     * Null becomes ""; an equal value returns early, leaving the cursor where it is. Otherwise the
     * cursor moves to the end, e.g. "Nova7" puts it at 5.
     */
    void setNickname(String value) {
        String next = value == null ? "" : value;
        if (next.equals(input.getText().toString())) return;
        silent = true;
        input.setText(next);
        input.setSelection(next.length());
        silent = false;
    }

    /**
     * One emptiness test drives both the error text and the input's error state, so they switch
     * together; focus is read live so the outline still matches it.
     */
    void setError(String message) {
        LoginWidgets.setFormError(error, message, true, !TextUtils.isEmpty(message));
        Ui.setInputState(input, input.hasFocus(), !TextUtils.isEmpty(message));
    }

    /**
     * While pending the start button shows the loading label and all three actions are disabled;
     * false restores the start label.
     */
    void setPending(boolean pending) {
        LoginWidgets.setButtonLabel(start, pending ? I18n.t("loading") : I18n.t("newAccountStart"), false);
        LoginWidgets.setDisabled(start, pending);
        LoginWidgets.setDisabled(later, pending);
        LoginWidgets.setDisabled(checkEmail, pending);
    }

    /**
     * Stops the hero spin animation so it does not keep running after detach.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Anim.cancel(spin);
    }
}
