/*
 * Builds a bottom sheet that asks the user to confirm account deletion by typing DELETE, and keeps
 * its controls in step with the owning dialog. The constructor stacks a header, a warning box,
 * four consequence rows, a typed gate, an error line and two buttons in a scrollable column, then
 * calls update once so the first frame is consistent. Each edit to the gate stores the trimmed
 * text in confirmation and calls update. update reads dialog.error and dialog.pending on every
 * call, so changes to those appear only when update runs again.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

/**
 * Card whose inherited root and card both end up pointing at the scroll view built in the
 * constructor.
 */
final class AccountCancelConfirmCard extends AccountCards.Card {
    private final AccountCenterDialog dialog;
    private final EditText gate;
    private final TextView keep;
    private final TextView confirm;
    private final TextView error;
    /**
     * Starts empty, so the constructor's update leaves confirm disabled until the gate holds
     * exactly DELETE.
     */
    private String confirmation = "";

    AccountCancelConfirmCard(AccountCenterDialog dialog, Context context) {
        this.dialog = dialog;
        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setBackground(Ui.roundedTop(-1, 24));
        scroll.setElevation(Ui.dpf(16));
        scroll.setClipToOutline(true);
        // A clickable view consumes touches, so taps on empty parts of the sheet are not passed to
        // the views beneath it.
        scroll.setClickable(true);
        // Bottom-aligned sheet that wraps its content.
        FrameLayout.LayoutParams scrollParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        scrollParams.gravity = Gravity.BOTTOM;
        scroll.setLayoutParams(scrollParams);
        LinearLayout column = Ui.column(context);
        Ui.pad(column, 24, 22, 24, 30);
        scroll.addView(
                column,
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout header = Ui.row(context);
        TextView back = AccountWidgets.text(context, "‹", 18, Tokens.TEXT_SECONDARY, 400);
        back.setGravity(Gravity.CENTER);
        back.setContentDescription(AccountCenterDialog.t("back"));
        LinearLayout.LayoutParams backParams = Ui.lp(44, 44);
        // Negative margins let the 44dp touch target reach into the column's 24dp padding. The
        // glyph stays near the edge while the tap area stays large.
        backParams.setMargins(-Ui.dp(13), -Ui.dp(13), -Ui.dp(3), -Ui.dp(13));
        back.setLayoutParams(backParams);
        back.setClickable(true);
        // Back, close and keep all route to closeDeletionConfirm; only the confirm button calls
        // requestDeletion.
        back.setOnClickListener(view -> dialog.closeDeletionConfirm());
        header.addView(back);
        header.addView(
                AccountWidgets.text(
                        context,
                        AccountCenterDialog.t("cancelConfirmTitle"),
                        16,
                        Tokens.TEXT_PRIMARY,
                        600),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        /* close × */
        TextView close = AccountWidgets.text(context, "✕", 18, Tokens.TEXT_TERTIARY, 400);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(AccountCenterDialog.t("close"));
        LinearLayout.LayoutParams closeParams = Ui.lp(44, 44);
        // The right margin of -13dp also pushes into the 24dp right padding, mirroring the back
        // button on the left.
        closeParams.setMargins(-Ui.dp(13), -Ui.dp(13), -Ui.dp(13), -Ui.dp(13));
        close.setLayoutParams(closeParams);
        close.setClickable(true);
        close.setOnClickListener(view -> dialog.closeDeletionConfirm());
        header.addView(close);
        column.addView(header, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout warning = Ui.row(context);
        warning.setBackground(
                Ui.rounded(Tokens.FILL_BRAND_05, 14, Tokens.BORDER_BRAND_30, 1));
        Ui.pad(warning, 14, 14, 14, 14);
        TextView alert = AccountWidgets.text(context, "!", 20, Tokens.BRAND_TEXT, 700);
        alert.setGravity(Gravity.CENTER);
        alert.setBackground(Ui.circle(Tokens.FILL_BRAND_12));
        LinearLayout.LayoutParams alertParams = Ui.lp(38, 38);
        alertParams.rightMargin = Ui.dp(12);
        warning.addView(alert, alertParams);
        TextView message =
                AccountWidgets.text(
                        context,
                        AccountWidgets.html(
                                AccountCenterDialog.t("cancelConfirmWarning")),
                        12.5f,
                        Tokens.TEXT_PRIMARY,
                        400);
        Ui.cssLineHeight(message, 1.55f);
        warning.addView(message, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        column.addView(warning, gap(14));

        LinearLayout consequences = Ui.column(context);
        // Builds four rows, using the loop index to pick each row's string key from the array.
        for (int index = 0; index < 4; index++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView marker = AccountWidgets.text(context, "✕", 12.5f, Tokens.BRAND_TEXT, 400);
            Ui.cssLineHeight(marker, 1.5f);
            LinearLayout.LayoutParams markerParams =
                    Ui.lp(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            markerParams.rightMargin = Ui.dp(9);
            row.addView(marker, markerParams);
            TextView line =
                    AccountWidgets.text(
                            context,
                            AccountCenterDialog.t(
                                    new String[] {
                                        "cancelConsequenceGame",
                                        "cancelConsequenceIdentity",
                                        "cancelConsequenceSession",
                                        "cancelConsequenceRetention"
                                    }[index]),
                            12.5f,
                            Tokens.TEXT_MUTED_60,
                            400);
            Ui.cssLineHeight(line, 1.5f);
            row.addView(line, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The first row gets no top margin because the whole group already gets 14dp from gap.
            // Later rows are spaced 9dp apart.
            consequences.addView(row, index == 0 ? Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT) : gap(9));
        }
        column.addView(consequences, gap(14));

        // The "word" placeholder in the translated text is filled with bold DELETE markup, which
        // AccountWidgets.html renders.
        column.addView(
                AccountWidgets.text(
                        context,
                        AccountWidgets.html(
                                AccountCenterDialog.t(
                                        "cancelConfirmGate",
                                        "word",
                                        "<b style=\"color:#1a1a1a\">DELETE</b>")),
                        11.5f,
                        Tokens.TEXT_SECONDARY,
                        400),
                gap(14));
        gate = AccountWidgets.input(context, "DELETE", 6);
        gate.setTypeface(Ui.monospace(500));
        // The caps flag only asks the keyboard for capitals and does not convert text. A typed
        // "delete" stays lowercase and fails the case-sensitive check in update.
        gate.setInputType(
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Six characters is exactly the length of DELETE, so spaces use up room. For example, "
        // DELET" is the longest text that can start with a space, and it trims to "DELET".
        gate.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        gate.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Trimming before the comparison lets "DELETE " count as ready. Storing
                        // the text and calling update on every edit keeps confirm in step with
                        // each keystroke.
                        confirmation = s.toString().trim();
                        update();
                    }
                });
        LinearLayout.LayoutParams gateParams =
                Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 50);
        gateParams.topMargin = Ui.dp(6);
        column.addView(gate, gateParams);
        // Starts hidden. Each update passes dialog.error to AccountWidgets.setText.
        error = AccountWidgets.text(context, "", 12, Tokens.BRAND_TEXT, 400);
        error.setVisibility(View.GONE);
        column.addView(error, gap(14));
        LinearLayout actions = Ui.row(context);
        keep =
                AccountWidgets.blackButton(
                        context,
                        AccountCenterDialog.t("keepAccount"),
                        50,
                        14,
                        600,
                        Tokens.TEXT_PRIMARY);
        LinearLayout.LayoutParams keepParams = Ui.lp(0, 50, 1);
        keepParams.rightMargin = Ui.dp(6);
        actions.addView(keep, keepParams);
        keep.setOnClickListener(view -> dialog.closeDeletionConfirm());
        // The label is left empty here because update sets it from dialog.pending.
        confirm = AccountWidgets.dangerButton(context, "", 50, 14, 600);
        LinearLayout.LayoutParams confirmParams = Ui.lp(0, 50, 1);
        confirmParams.leftMargin = Ui.dp(6);
        actions.addView(confirm, confirmParams);
        // Clicks reach this listener only while the button is enabled, that is when the gate reads
        // DELETE and nothing is pending.
        confirm.setOnClickListener(view -> dialog.requestDeletion());
        column.addView(actions, gap(14));
        // These fields are set before the final update call, so the card is complete when its
        // state is first applied.
        root = scroll;
        this.card = scroll;
        update();
    }

    /**
     * Returns full-width, wrap-content params whose top margin is the given number of dp, used to
     * space the column's sections.
     */
    private static LinearLayout.LayoutParams gap(int top) {
        LinearLayout.LayoutParams params = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(top);
        return params;
    }

    @Override
    void update() {
        // Refreshes the error line from the dialog on every call, so a cleared dialog.error is
        // reflected here too.
        AccountWidgets.setText(error, dialog.error);
        // Case-sensitive exact match against the trimmed gate text.
        boolean ready = "DELETE".equals(confirmation);
        // While a request is pending, keep is disabled and dimmed to 0.4. The back and close
        // listeners are not changed here.
        keep.setEnabled(!dialog.pending);
        keep.setAlpha(dialog.pending ? 0.4f : 1f);
        // The danger button's label shows the processing text for as long as dialog.pending is
        // true.
        confirm.setText(
                AccountCenterDialog.t(
                        dialog.pending ? "processingDelete" : "confirmAccountCancel"));
        // Enabled only when both conditions hold. For example, ready true and pending false gives
        // enabled at alpha 1. Ready true and pending true gives disabled at alpha 0.4, and so does
        // ready false.
        confirm.setEnabled(ready && !dialog.pending);
        confirm.setAlpha(ready && !dialog.pending ? 1f : 0.4f);
        // Locking the gate while pending stops confirmation from changing during an in-flight
        // deletion request.
        gate.setEnabled(!dialog.pending);
    }
}
