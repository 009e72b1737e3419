/*
 * Builds a six-box screen for entering a one-time code and keeps it in step with the state held in
 * d. build() creates the views once and wires each box's edits, its delete key, the submit button
 * and the resend button to methods on d. update() pushes d's digits, error, countdown and pending
 * flag back into those views. The syncing flag stops the boxes' text watchers from feeding
 * update()'s own writes back into d. The shaken flag makes one shake play each time d.bindShake
 * turns on.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

final class BindOtpView extends AccountView {
    /**
     * One box per digit; a box's index (0 to 5) is what gets passed to d.inputBindOtp and
     * d.backspaceBindOtp.
     */
    private final EditText[] boxes = new EditText[6];
    private LinearLayout codeRow;
    private LinearLayout clockRow;
    private TextView desc;
    private TextView error;
    private TextView valid;
    private TextView resend;
    private TextView resendWait;
    private AccountWidgets.SpinnerButton submit;
    /**
     * Set once the shake for the current d.bindShake has played, and cleared only after update()
     * sees bindShake go false.
     */
    private boolean shaken;
    /**
     * True only while update() writes d.bindDigits into the boxes, so those setText calls are not
     * reported back to d as user input.
     */
    private boolean syncing;

    BindOtpView(AccountCenterDialog dialog, Context context) {
        super(dialog, context);
    }

    @Override String name() {
        return "bindOtp";
    }

    @Override View build() {
        LinearLayout content = Ui.column(c);
        root = content;

        LinearLayout hero = Ui.column(c);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(hero, 0, 4, 0, 4);
        LinearLayout.LayoutParams ll = Ui.lp(-1, -2);
        ll.bottomMargin = Ui.dp(14);
        hero.addView(AccountWidgets.iconCircle(c, 56, Tokens.FILL_BRAND_06, 0, 0,
                R.drawable.yxd_login_email, 26), Ui.lp(56, 56));
        desc = AccountWidgets.text(c, "", 12.5f, AccountWidgets.TEXT_55, 400);
        desc.setGravity(Gravity.CENTER);
        Ui.lineHeight(desc, 1.6f);
        LinearLayout.LayoutParams dl = Ui.lp(-1, -2);
        dl.topMargin = Ui.dp(8);
        hero.addView(desc, dl);
        content.addView(hero, ll);

        codeRow = new LinearLayout(c);
        codeRow.setOrientation(LinearLayout.HORIZONTAL);
        codeRow.setGravity(Gravity.CENTER);
        for (int i = 0; i < boxes.length; i++) {
            final int index = i;
            EditText edit = new EditText(c);
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Each box accepts up to six characters, not one, so a multi-digit string typed or
            // pasted into a single box reaches d.inputBindOtp whole instead of being cut down to
            // one digit.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            edit.setGravity(Gravity.CENTER);
            edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            edit.setTypeface(AccountWidgets.mono(), android.graphics.Typeface.BOLD);
            edit.setTextColor(Tokens.TEXT_PRIMARY);
            edit.setBackground(Ui.rounded(Color.WHITE, 12, Tokens.BORDER_INPUT, 1.5f));
            edit.setPadding(0, 0, 0, 0);
            edit.setIncludeFontPadding(false);
            edit.setContentDescription(HubView.t("otpDigitAria", "i", index + 1));
            edit.setOnFocusChangeListener((view, focused) ->
                    Ui.setInputState(edit, focused, false));
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable text) {
                    // Ignore edits made while update() pushes the dialog state into the boxes.
                    if (syncing) return;
                    String value = text.toString();
                    // Text that already matches d's digit for this box is not sent again, so a
                    // repeat event with the same text makes no extra call.
                    if (value.equals(d.bindDigits[index])) return;
                    d.inputBindOtp(index, value);
                }
            });
            // Only a delete pressed on an already empty box goes to d.backspaceBindOtp; deleting
            // in a box that has text is handled by the field and then by afterTextChanged. The
            // event is consumed for boxes 1 to 5, while box 0 returns false so the default
            // handling still runs.
            edit.setOnKeyListener((view, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && edit.length() == 0) {
                    d.backspaceBindOtp(index);
                    return index != 0;
                }
                return false;
            });
            // Width 0 with weight 1 splits the row evenly among the six boxes, and the five 8dp
            // gaps take 40dp in total.
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(
                    0, Ui.dp(56), 1);
            if (index > 0) cl.leftMargin = Ui.dp(8);
            codeRow.addView(edit, cl);
            boxes[index] = edit;
        }
        FrameLayout codeWrap = new FrameLayout(c);
        codeWrap.setLayoutParams(Ui.lp(-1, -2));
        final FrameLayout.LayoutParams codeLp = new FrameLayout.LayoutParams(-1, -2);
        codeLp.gravity = Gravity.CENTER_HORIZONTAL;
        codeWrap.addView(codeRow, codeLp);
        // Cap the code row at 352dp when the container is wider.
        codeWrap.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int maxWidth = Ui.dp(352);
            int width = codeWrap.getWidth() > maxWidth ? maxWidth : -1;
            if (codeLp.width == width) return;
            codeLp.width = width;
            codeRow.post(() -> codeRow.setLayoutParams(codeLp));
        });
        content.addView(codeWrap);

        error = AccountWidgets.text(c, "", 12, Tokens.BRAND_TEXT, 400);
        error.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rl = Ui.lp(-1, -2);
        rl.topMargin = Ui.dp(10);
        error.setLayoutParams(rl);
        error.setVisibility(View.GONE);
        content.addView(error);

        clockRow = Ui.row(c);
        LinearLayout.LayoutParams cr = Ui.lp(-1, -2);
        cr.topMargin = Ui.dp(14);
        cr.bottomMargin = Ui.dp(14);
        valid = AccountWidgets.text(c, "", 12, AccountWidgets.TEXT_40, 400);
        clockRow.addView(valid, Ui.lp(0, -2, 1));
        resendWait = AccountWidgets.text(c, "", 12, Tokens.TEXT_TERTIARY, 400);
        clockRow.addView(resendWait, Ui.lp(-2, -2));
        content.addView(clockRow, cr);

        submit = new AccountWidgets.SpinnerButton(c, HubView.t("verifyAndBind"), 52, 15, 600);
        ((LinearLayout.LayoutParams) submit.getLayoutParams()).topMargin = Ui.dp(14);
        submit.setOnClickListener(view -> d.maybeSubmitBindOtp());
        content.addView(submit);

        resend = AccountWidgets.outlineButton(c, HubView.t("resend"), 52, 14, 500, Tokens.TEXT_PRIMARY);
        ((LinearLayout.LayoutParams) resend.getLayoutParams()).topMargin = Ui.dp(12);
        resend.setOnClickListener(view -> d.sendBindCode());
        content.addView(resend);
        return content;
    }

    /**
     * Out-of-range indexes such as -1 or 6 are ignored, so a caller can ask for the next box past
     * the last one.
     */
    void focusBox(int index) {
        if (index >= 0 && index < boxes.length) Ui.showKeyboard(boxes[index]);
    }

    @Override void update() {
        SpannableStringBuilder message = new SpannableStringBuilder(HubView.t("otpSentPrefix"));
        message.append(" ");
        // start marks where the target text begins, so the bold and colour spans cover only the
        // target; a null bindTarget leaves an empty span range.
        int start = message.length();
        message.append(d.bindTarget == null ? "" : d.bindTarget);
        message.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), start, message.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.append("\n").append(HubView.t("bindOtpHint"));
        desc.setText(message);

        syncing = true;
        // Only boxes whose text differs from d.bindDigits are rewritten, with the cursor moved to
        // the end; every box is disabled while d.pending is set.
        for (int i = 0; i < boxes.length; i++) {
            if (!boxes[i].getText().toString().equals(d.bindDigits[i])) {
                boxes[i].setText(d.bindDigits[i]);
                boxes[i].setSelection(boxes[i].length());
            }
            boxes[i].setEnabled(!d.pending);
        }
        syncing = false;
        // Updates that arrive while bindShake stays true do not shake the row again; a new shake
        // needs bindShake to go false and then true.
        if (d.bindShake && !shaken) {
            shaken = true;
            Anim.shake(codeRow);
        } else if (!d.bindShake) {
            shaken = false;
        }
        AccountWidgets.setText(error, d.error);

        String validText = d.bindValidText();
        // The row is hidden only when the validity text is empty and the countdown is 0 or less.
        boolean showClock = !TextUtils.isEmpty(validText) || d.bindCountdown > 0;
        clockRow.setVisibility(showClock ? View.VISIBLE : View.GONE);
        valid.setText(validText);
        resendWait.setText(d.bindCountdown > 0
                ? HubView.t("otpResendIn", "seconds", d.bindCountdown) : "");
        resendWait.setVisibility(d.bindCountdown > 0 ? View.VISIBLE : View.GONE);

        // The submit button shows its spinner only while pending with all digits filled, and it is
        // enabled only when not pending and all digits are filled.
        boolean complete = d.bindOtpFilled();
        submit.set(HubView.t("verifyAndBind"),
                d.pending && complete, !d.pending && complete, !complete);
        // Resend appears only when the countdown is exactly 0. Its label reads sendingCode only
        // while pending with the code still incomplete, because with a complete code the pending
        // state is shown by the submit spinner instead.
        resend.setVisibility(d.bindCountdown == 0 ? View.VISIBLE : View.GONE);
        resend.setText(HubView.t(d.pending && !complete ? "sendingCode" : "resend"));
        Ui.setEnabledLook(resend, !d.pending);
    }

    /**
     * Returns true; d.error is shown by update() in the error line under the code boxes.
     */
    @Override boolean inlineError() {
        return true;
    }
}
