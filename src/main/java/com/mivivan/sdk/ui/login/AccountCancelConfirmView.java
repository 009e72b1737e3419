/*
 * Builds the account-cancellation confirmation screen as one vertical column: a header with back
 * and close glyphs, a warning card, four consequence lines, a text gate that must read DELETE, a
 * hidden error line and the keep and confirm buttons. Back, close and keep all report onKeep.
 * Confirm reports onConfirm only when the gate matches and nothing is pending. Each edit to the
 * gate and each setPending call re-runs refresh, which recomputes both buttons' disabled state and
 * the confirm label. The host drives the request state through setPending and shows failures
 * through setError.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

/**
 * Destructive warning, consequences, and a DELETE gate before the
 * account cancellation is confirmed.
 */
public final class AccountCancelConfirmView extends LinearLayout {

    /**
     * onKeep is raised identically by the back arrow, the close cross and the keep button.
     * onConfirm is raised only by a confirm tap that passes the gate check.
     */
    public interface Listener {
        void onKeep();
        void onConfirm();
    }

    private final EditText gate;
    private final TextView error;
    private final TextView keep;
    private final TextView confirm;
    /**
     * This is set only through setPending. While it is true, confirm taps are ignored, refresh
     * disables both buttons and the confirm label switches to the processing text.
     */
    private boolean pending;

    public AccountCancelConfirmView(Context ctx, Listener listener) {
        super(ctx);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        Ui.pad(this, 24, 22, 24, 30);

        // Header
        LinearLayout head = Ui.row(ctx);
        head.setLayoutParams(LoginWidgets.lpMatchWrap());
        LinearLayout left = Ui.row(ctx);
        TextView back = iconButton(ctx, "‹", Tokens.TEXT_SECONDARY);
        back.setContentDescription(I18n.t("back"));
        back.setOnClickListener(v -> listener.onKeep());
        LayoutParams bp = Ui.lp(44, 44);
        // Negative 13dp margins on every side shrink the 44dp button's layout footprint to 44 −
        // 2×13 = 18dp. The view itself stays 44dp square.
        bp.setMargins(-Ui.dp(13), -Ui.dp(13), -Ui.dp(13), -Ui.dp(13));
        left.addView(back, bp);
        TextView title = Ui.text(ctx, I18n.t("cancelConfirmTitle"), 16,
                Tokens.TEXT_PRIMARY);
        Ui.weight(title, 600);
        LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tp.leftMargin = Ui.dp(10);
        left.addView(title, tp);
        head.addView(left, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        TextView close = iconButton(ctx, "✕", Tokens.TEXT_TERTIARY);
        close.setContentDescription(I18n.t("close"));
        close.setOnClickListener(v -> listener.onKeep());
        LayoutParams cp = Ui.lp(44, 44);
        // This gives the cross the same 18dp layout footprint as the back arrow.
        cp.setMargins(-Ui.dp(13), -Ui.dp(13), -Ui.dp(13), -Ui.dp(13));
        head.addView(close, cp);
        LoginWidgets.add(this, head, 0);

        // Warning
        LinearLayout warn = Ui.row(ctx);
        warn.setLayoutParams(LoginWidgets.lpMatchWrap());
        Ui.pad(warn, 14, 14, 14, 14);
        warn.setBackground(Ui.rounded(Tokens.FILL_BRAND_05, 14,
                Tokens.BORDER_BRAND_30, 1));
        TextView icon = Ui.text(ctx, "!", 20, Tokens.BRAND_TEXT, true);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.circle(Tokens.FILL_BRAND_12));
        warn.addView(icon, Ui.lp(38, 38));
        TextView wt = Ui.text(ctx, LoginWidgets.html(I18n.t("cancelConfirmWarning")), 12.5f,
                Tokens.TEXT_PRIMARY);
        Ui.cssLineHeight(wt, 1.55f);
        LayoutParams wp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        wp.leftMargin = Ui.dp(12);
        warn.addView(wt, wp);
        LoginWidgets.add(this, warn, 14);

        // Consequences
        LinearLayout list = Ui.column(ctx);
        list.setLayoutParams(LoginWidgets.lpMatchWrap());
        // Each key is resolved through I18n into one line marked with a cross, and array order is
        // display order.
        String[] keys = {"cancelConsequenceGame", "cancelConsequenceIdentity",
                "cancelConsequenceSession", "cancelConsequenceRetention"};
        for (String k : keys) {
            LinearLayout li = Ui.row(ctx);
            li.setGravity(Gravity.TOP);
            TextView x = Ui.text(ctx, "✕", 12.5f, Tokens.BRAND_TEXT);
            Ui.cssLineHeight(x, 1.5f);
            li.addView(x, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            TextView lt = Ui.text(ctx, I18n.t(k), 12.5f, Tokens.TEXT_MUTED_60);
            Ui.cssLineHeight(lt, 1.5f);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            lp.leftMargin = Ui.dp(9);
            li.addView(lt, lp);
            LoginWidgets.add(list, li, 9);
        }
        LoginWidgets.add(this, list, 14);

        // Gate
        LinearLayout gateBox = Ui.column(ctx);
        gateBox.setLayoutParams(LoginWidgets.lpMatchWrap());
        // The prompt's word placeholder is filled with a bold HTML DELETE and rendered through
        // LoginWidgets.html.
        LoginWidgets.add(gateBox, Ui.text(ctx, LoginWidgets.html(
                I18n.t("cancelConfirmGate", "word",
                        "<b style=\"color:#1a1a1a\">DELETE</b>")), 11.5f,
                Tokens.TEXT_SECONDARY), 0);
        gate = Ui.input(ctx, "DELETE");
        // Caps-characters asks the keyboard for upper case because the match is case-sensitive: a
        // lower-case "delete" never enables confirm. No-suggestions keeps keyboard suggestions
        // from changing the word.
        gate.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        gate.setTypeface(Ui.monospace(500));
        // The limit of 6 equals the length of "DELETE".
        LoginWidgets.maxLength(gate, 6);
        LoginWidgets.add(gateBox, gate, 6);
        LoginWidgets.add(this, gateBox, 14);

        // Error
        error = Ui.text(ctx, "", 12, Tokens.BRAND_TEXT);
        error.setVisibility(GONE);
        LoginWidgets.add(this, error, 14);

        // Actions
        LinearLayout actions = Ui.row(ctx);
        actions.setLayoutParams(LoginWidgets.lpMatchWrap());
        keep = Ui.button(ctx, I18n.t("keepAccount"), Tokens.TEXT_PRIMARY, -1,
                12, 50);
        keep.setOnClickListener(v -> listener.onKeep());
        actions.addView(keep, new LayoutParams(0, Ui.dp(50), 1));
        confirm = Ui.button(ctx, I18n.t("confirmAccountCancel"),
                Tokens.FILL_BRAND_05, Tokens.BRAND_TEXT, 12, 50);
        confirm.setBackground(Ui.rounded(Tokens.FILL_BRAND_05, 12,
                Tokens.BORDER_BRAND_50, 1.5f));
        confirm.setOnClickListener(v -> {
            // The gate is checked again here instead of relying on the disabled state alone. Only
            // an exact DELETE after trimming spaces, with no request pending, reaches onConfirm.
            if (!pending && "DELETE".equals(gate.getText().toString().trim())) {
                listener.onConfirm();
            }
        });
        LayoutParams clp = new LayoutParams(0, Ui.dp(50), 1);
        clp.leftMargin = Ui.dp(12);
        actions.addView(confirm, clp);
        LoginWidgets.add(this, actions, 14);

        // The watcher is registered after keep and confirm are assigned because refresh
        // dereferences both. Every edit re-runs refresh, so the button follows the text as it is
        // typed.
        gate.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a,
                                                    int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a,
                                                int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        // This first pass runs with an empty gate, so confirm starts disabled.
        refresh();
    }

    /**
     * Makes the glyph-only header buttons: 18sp text, centred, clickable, with the shared press
     * effect.
     */
    private static TextView iconButton(Context ctx, String glyph, int color) {
        TextView t = Ui.text(ctx, glyph, 18, color);
        t.setGravity(Gravity.CENTER);
        t.setClickable(true);
        Ui.pressEffect(t);
        return t;
    }

    /**
     * Confirm is enabled only when not pending and the trimmed text equals DELETE; for example,
     * "DELETE " passes and "DELET" does not. Keep is disabled only while pending.
     */
    private void refresh() {
        boolean ok = "DELETE".equals(gate.getText().toString().trim());
        LoginWidgets.setDisabled(confirm, pending || !ok);
        LoginWidgets.setDisabled(keep, pending);
        confirm.setText(I18n.t(pending ? "processingDelete" : "confirmAccountCancel"));
    }

    /**
     * Re-runs refresh so button states and the confirm label follow the new value immediately.
     */
    public void setPending(boolean value) {
        pending = value;
        refresh();
    }

    /**
     * A null or empty message clears the text and sets the line to GONE so it takes no space. Any
     * other message is shown.
     */
    public void setError(String message) {
        error.setText(message == null ? "" : message);
        error.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
    }
}
