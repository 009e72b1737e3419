/*
 * Confirmation screen for deleting a guest account: a warning card, a card with the guest's
 * avatar, name and profile lines, and a field where the word DELETE must be typed before the
 * confirm button works. Typed text is trimmed into d.guestDeleteInput, clears d.error and
 * invalidates; update() copies the value back when it differs and sets the button's label and
 * enabled state from d.pending and d.guestDeleteReady(). The account card is filled once in
 * build(), so later updates do not refresh it. The keep button returns through d.showHub().
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

/** 访客删除确认：警示卡 + 账号信息卡 + 输入 DELETE 后点「确认删除」。 */
final class GuestDeleteView extends AccountView {
    private EditText gate;
    private TextView submit;
    private TextView keep;
    /**
     * Set only around update()'s setText call, so the watcher ignores that write.
     */
    private boolean syncing;

    GuestDeleteView(AccountCenterDialog dialog, Context context) {
        super(dialog, context);
    }

    @Override
    String name() {
        return "guestDelete";
    }

    @Override
    View build() {
        LinearLayout column = Ui.column(c);
        root = column;
        View warn = GuestHubView.warningCard(c, true,
                HubView.t("guestDeleteWarnTitle"), HubView.t("guestDeleteWarnBody"));
        ((LinearLayout.LayoutParams) warn.getLayoutParams()).topMargin = 0;
        column.addView(warn);

        LinearLayout card = Ui.row(c);
        card.setBackground(Ui.rounded(AccountWidgets.CARD_FILL, 14, Tokens.BORDER_LIGHT, 1));
        Ui.pad(card, 13, 12, 13, 12);
        LinearLayout.LayoutParams cp = Ui.lp(-1, -2);
        cp.topMargin = Ui.dp(12);
        cp.bottomMargin = Ui.dp(12);
        ImageView avatar = AccountWidgets.circleImage(c, 44);
        AccountWidgets.avatar(avatar, d.avatarUrl(), d.avatarDrawable());
        card.addView(avatar, Ui.lp(44, 44));
        LinearLayout meta = Ui.column(c);
        LinearLayout.LayoutParams mp = Ui.lp(0, -2, 1);
        mp.leftMargin = Ui.dp(11);
        TextView name = AccountWidgets.text(c, d.guestName(), 14, Tokens.TEXT_PRIMARY, 700);
        Ui.singleLineEllipsize(name);
        meta.addView(name, Ui.lp(-1, -2));
        // One small line is added per entry of guestProfileLines(), each 2dp below the previous
        // one.
        for (String line : d.guestProfileLines()) {
            TextView row = AccountWidgets.text(c, line, 10.5f, AccountWidgets.TEXT_45, 400);
            LinearLayout.LayoutParams rp = Ui.lp(-1, -2);
            rp.topMargin = Ui.dp(2);
            meta.addView(row, rp);
        }
        card.addView(meta, mp);
        column.addView(card, cp);

        // The required word is inserted as HTML in bold with a fixed colour and rendered through
        // AccountWidgets.html().
        TextView gateLabel = AccountWidgets.fieldLabel(c, AccountWidgets.html(
                HubView.t("cancelConfirmGate", "word",
                        "<b style=\"color:#1a1a1a\">DELETE</b>")));
        ((LinearLayout.LayoutParams) gateLabel.getLayoutParams()).topMargin = 0;
        column.addView(gateLabel);

        gate = AccountWidgets.input(c, "DELETE", 6);
        gate.setBackground(Ui.rounded(Color.WHITE, 12, AccountWidgets.BRAND_55, 1.5f));
        gate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        Ui.weight(gate, 600);
        gate.setLetterSpacing(0.06f);
        // Clears any focus listener set on the field before this point.
        gate.setOnFocusChangeListener(null);
        gate.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (syncing) {
                    return;
                }
                // Stored trimmed; whether the input is enough to proceed is decided by
                // d.guestDeleteReady(), not here.
                d.guestDeleteInput = editable.toString().trim();
                d.error = "";
                d.invalidate();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        });
        column.addView(gate);

        // Starts with an empty label; update() sets the text.
        submit = AccountWidgets.brandButton(c, "", 50, 15, 700);
        submit.setElevation(0f);
        ((LinearLayout.LayoutParams) submit.getLayoutParams()).topMargin = Ui.dp(14);
        submit.setOnClickListener(v -> d.requestGuestDeletion());
        column.addView(submit);

        keep = AccountWidgets.linkButton(c, HubView.t("keepAccount"), 13.5f, Tokens.TEXT_SECONDARY, 400);
        keep.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams kp = Ui.lp(-1, 46);
        kp.topMargin = Ui.dp(10);
        keep.setLayoutParams(kp);
        keep.setOnClickListener(v -> d.showHub());
        column.addView(keep);
        return column;
    }

    @Override
    void update() {
        // Compares the trimmed field text, so spaces typed around the word do not cause a rewrite,
        // while a change made to d.guestDeleteInput elsewhere replaces the field text and puts the
        // cursor at the end.
        if (!gate.getText().toString().trim().equals(d.guestDeleteInput)) {
            syncing = true;
            gate.setText(d.guestDeleteInput);
            gate.setSelection(gate.length());
            syncing = false;
        }
        submit.setText(HubView.t(d.pending ? "processingDelete" : "guestDeleteConfirm"));
        // Disabled and faded to 40% opacity while a request is pending or until guestDeleteReady()
        // reports true.
        boolean enabled = !d.pending && d.guestDeleteReady();
        submit.setEnabled(enabled);
        submit.setAlpha(enabled ? 1f : 0.4f);
        // The keep button is disabled as well while a deletion request is pending.
        Ui.setEnabledLook(keep, !d.pending);
    }
}
