/*
 * Edits the account nickname in one card. Typed text goes into the dialog's nickname field and
 * triggers its invalidate(). update() pushes the dialog value back into the input and redraws the
 * counter, the rule line, the error state and the save button. The syncing flag keeps those
 * programmatic writes from being treated as user edits.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

/** Single nickname card with live counter and inline validation. */
final class ProfileView extends AccountView {
    private EditText input;
    private TextView counter;
    private TextView rule;
    private TextView save;
    /**
     * Set only around update()'s setText, so the watcher ignores that change.
     */
    private boolean syncing;

    ProfileView(AccountCenterDialog d, Context c) {
        super(d, c);
    }

    @Override String name() {
        return "profile";
    }

    @Override int[] padding() {
        return new int[]{24, 20, 24, 30};
    }

    @Override View build() {
        LinearLayout root = Ui.column(c);
        this.root = root;
        root.addView(AccountWidgets.fieldLabel(c, HubView.t("accountName")));

        FrameLayout inputWrap = new FrameLayout(c);
        inputWrap.setLayoutParams(Ui.lp(-1, -2));
        input = AccountWidgets.input(c, HubView.t("accountName"), 20);
        // The 54 right padding keeps typed text clear of the counter, which sits over the input's
        // end with a 14dp margin.
        Ui.pad(input, 14, 0, 54, 0);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                if (syncing) {
                    return;
                }
                d.nickname = s.toString();
                d.invalidate();
            }
        });
        inputWrap.addView(input, new FrameLayout.LayoutParams(-1, Ui.dp(50)));
        counter = AccountWidgets.text(c, "0/20", 11, Tokens.TEXT_TERTIARY, 400);
        FrameLayout.LayoutParams clp = Ui.flp(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL);
        clp.rightMargin = Ui.dp(14);
        inputWrap.addView(counter, clp);
        root.addView(inputWrap);

        rule = AccountWidgets.text(c, "", 11, AccountWidgets.TEXT_40, 400);
        LinearLayout.LayoutParams rlp = Ui.lp(-1, -2);
        rlp.topMargin = Ui.dp(5);
        root.addView(rule, rlp);

        TextView usageHint = AccountWidgets.text(c, HubView.t("nicknameUsageHint"), 11, AccountWidgets.TEXT_40, 400);
        usageHint.setAlpha(0.85f);
        LinearLayout.LayoutParams uhlp = Ui.lp(-1, -2);
        uhlp.topMargin = Ui.dp(4);
        root.addView(usageHint, uhlp);

        save = AccountWidgets.brandButton(c, HubView.t("save"), 48, 15, 700);
        save.setElevation(Ui.dpf(8));
        ((LinearLayout.LayoutParams) save.getLayoutParams()).topMargin = Ui.dp(14);
        save.setOnClickListener(v -> d.saveNickname());
        root.addView(save);
        return root;
    }

    @Override void update() {
        // A null nickname shows as an empty field.
        String text = d.nickname == null ? "" : d.nickname;
        if (!input.getText().toString().equals(text)) {
            syncing = true;
            input.setText(text);
            // Replacing the text in code moves the cursor to the start, so it is put back at the
            // end.
            input.setSelection(input.length());
            syncing = false;
        }
        int length = d.nickname == null ? 0 : d.nickname.length();
        // An empty nickname is never shown as invalid. With 0 characters the rule line stays
        // neutral; with 5 characters that fail nicknameValid, the line switches to the invalid
        // message in brand colour.
        boolean invalid = length > 0 && !d.nicknameValid();
        // String.length counts UTF-16 units, so a character outside the BMP, such as an emoji,
        // adds 2 to the counter.
        counter.setText(length + "/20");
        AccountWidgets.inputError(input, invalid);
        rule.setText(HubView.t(invalid ? "nicknameInvalid" : "nicknameRule"));
        rule.setTextColor(invalid ? Tokens.BRAND_TEXT : AccountWidgets.TEXT_40);
        // A pending request or a nickname that can't be saved disables the button, switches to the
        // disabled background and drops the shadow.
        boolean enabled = !d.pending && d.nicknameCanSave();
        save.setEnabled(enabled);
        save.setBackground(Ui.rounded(enabled ? Tokens.BRAND : AccountWidgets.SAVE_DISABLED, 12));
        save.setElevation(enabled ? Ui.dpf(8) : 0);
    }
}
