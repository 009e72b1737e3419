/*
 * Builds the account hub for a signed-in player as one vertical column: a profile card with a PASS
 * badge, a card of linked identities, a card of navigation rows, an auto-login row, switch-account
 * and logout buttons, a delete-account link and a notice line. build() creates the column once,
 * and update() clears and refills it from dialog state, passing each tap to an AccountCenterDialog
 * method. The only state kept between updates is the last auto-login value and whether a toggle
 * has been placed yet. The static helpers str, t and profileCard are also used by GuestHubView.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.List;

import org.json.JSONObject;

// pass profile card, rounded identity list, action buttons, destructive link.
final class HubView extends AccountView {
    private LinearLayout column;
    private AccountWidgets.ToggleView autoLoginToggle;
    /**
     * Value the toggle showed after the previous update(); it is compared with the current value
     * to decide whether the new toggle is set directly or stepped from the old state.
     */
    private boolean lastAutoLogin;
    /**
     * Stays false until the first update() has placed a toggle, so the first toggle is always set
     * directly.
     */
    private boolean toggleBound;

    HubView(AccountCenterDialog d, Context c) { super(d, c); }

    @Override String name() { return "hub"; }

    @Override View build() { root = column = Ui.column(c); return column; }

    @Override void update() {
        column.removeAllViews();
        // The display name is nick_name unless that is missing, JSON null or empty, and then
        // account is used; str turns every miss into "", so a profile with neither shows an empty
        // name.
        column.addView(profileCard(d, c,
                str(d.info, "nick_name").isEmpty() ? str(d.info, "account") : str(d.info, "nick_name"),
                d.profilePassId(), "PASS", Tokens.BRAND));

        LinearLayout identities = AccountWidgets.card(c);
        List<AccountCenterDialog.IdentityRow> rows = d.identityRows();
        // Dividers go only between rows (i > 0), so n rows get n - 1 dividers, and an empty list
        // leaves an empty card.
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) identities.addView(AccountWidgets.rowDivider(c));
            identities.addView(identityRow(rows.get(i)));
        }
        column.addView(identities);

        LinearLayout operations = AccountWidgets.card(c);
        operations.addView(AccountWidgets.navRow(c, t("editProfile"),
                t("editProfileHint"), v -> d.openProfile()));
        // The password row and the divider above it are added together, so the card never shows
        // two dividers in a row, whether or not passwordEntryVisible() holds.
        if (d.passwordEntryVisible()) {
            operations.addView(AccountWidgets.rowDivider(c));
            operations.addView(AccountWidgets.navRow(c, t("changePassword"),
                    t("changePasswordHint"), v -> d.openPasswordChange()));
        }
        operations.addView(AccountWidgets.rowDivider(c));
        operations.addView(AccountWidgets.navRow(c, t("deviceManagement"),
                t("deviceManagementHint"), v -> d.openDevices()));
        operations.addView(AccountWidgets.rowDivider(c));
        operations.addView(AccountWidgets.navRow(c, t("customerSupport"),
                d.supportEmail(), v -> d.openSupport()));
        column.addView(operations);

        LinearLayout autoLogin = Ui.row(c);
        autoLogin.setMinimumHeight(Ui.dp(56));
        autoLogin.setBackground(Ui.rounded(AccountWidgets.CARD_FILL, 14, Tokens.BORDER_LIGHT, 1));
        Ui.pad(autoLogin, 13, 9, 13, 9);
        LinearLayout.LayoutParams autoLayout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        autoLayout.topMargin = Ui.dp(12);
        autoLogin.setLayoutParams(autoLayout); autoLogin.setClickable(true);
        // The whole row handles the tap; the toggle has no listener and only reflects the value,
        // which is applied on the next update().
        autoLogin.setOnClickListener(v -> d.toggleAutoLogin());
        LinearLayout autoText = Ui.column(c);
        autoText.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        autoText.addView(AccountWidgets.text(c, t("autoLogin"), 13, Tokens.TEXT_PRIMARY, 500), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView autoHint = AccountWidgets.text(c, t("autoLoginHint"), 10.5f, AccountWidgets.TEXT_44, 400);
        autoLayout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); autoLayout.topMargin = Ui.dp(2);
        autoText.addView(autoHint, autoLayout); autoLogin.addView(autoText);
        autoLoginToggle = new AccountWidgets.ToggleView(c);
        autoLayout = Ui.lp(38, 22); autoLayout.leftMargin = Ui.dp(10);
        autoLogin.addView(autoLoginToggle, autoLayout);
        // A new toggle is created on each update. It is set with a false second argument on the
        // first pass or when the value is unchanged. Otherwise it is first set to the previous
        // value and then to the current one with true. Example: last false, now true gives
        // set(false, false) then set(true, true), and lastAutoLogin becomes true.
        if (!toggleBound || lastAutoLogin == d.autoLogin) autoLoginToggle.set(d.autoLogin, false);
        else {
            autoLoginToggle.set(lastAutoLogin, false);
            autoLoginToggle.set(d.autoLogin, true);
        }
        lastAutoLogin = d.autoLogin;
        toggleBound = true;
        column.addView(autoLogin);

        LinearLayout actions = Ui.row(c);
        // actionLayout is typed as ViewGroup.LayoutParams, so each margin needs a cast; Ui.lp
        // returns LinearLayout.LayoutParams, as its other uses in this file show.
        ViewGroup.LayoutParams actionLayout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)actionLayout).topMargin = Ui.dp(12);
        actions.setLayoutParams(actionLayout);
        TextView switchAccount = actionButton(t("switchAccount"));
        // Both buttons are 0 wide with weight 1 and 46dp high; the 5dp right and left margins make
        // a 10dp gap while the two stay the same width.
        actionLayout = Ui.lp(0, 46, 1);
        ((LinearLayout.LayoutParams)actionLayout).rightMargin = Ui.dp(5);
        actions.addView(switchAccount, actionLayout);
        switchAccount.setOnClickListener(v -> d.switchAccount());
        TextView logout = actionButton(t("logout"));
        actionLayout = Ui.lp(0, 46, 1);
        ((LinearLayout.LayoutParams)actionLayout).leftMargin = Ui.dp(5);
        actions.addView(logout, actionLayout); logout.setOnClickListener(v -> d.logoutAccount());
        column.addView(actions);

        TextView deletion = AccountWidgets.linkButton(c, t("deleteAccount"), 11.5f, AccountWidgets.TEXT_34, 400);
        actionLayout = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)actionLayout).topMargin = Ui.dp(9);
        ((LinearLayout.LayoutParams)actionLayout).gravity = Gravity.CENTER_HORIZONTAL;
        deletion.setLayoutParams(actionLayout); deletion.setOnClickListener(v -> d.openDeletionConfirm());
        column.addView(deletion);
        TextView notice = AccountWidgets.notice(c);
        AccountWidgets.setText(notice, d.notice); column.addView(notice);
    }

    /**
     * Starts from Ui.button with a white fill and ACTION_INK text. It then replaces the background
     * with a bordered rounded shape and sets the text size to 13dp at weight 400.
     */
    private TextView actionButton(String label) {
        TextView b = Ui.button(c, label, 0xFFFFFFFF, AccountWidgets.ACTION_INK, 12, 46);
        b.setBackground(Ui.rounded(0xFFFFFFFF, 12, AccountWidgets.BORDER_15, 1));
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); Ui.weight(b, 400); return b;
    }

    /**
     * Builds one identity row: an icon, a label, an optional detail line, and on the right either
     * a bound marker with an unlink link or a bind link. A non-null identity.identity marks the
     * provider as linked; canUnlink decides whether unlinking is enabled, and a disabled unlink is
     * drawn at 38% opacity. The bind link gets the disabled look while pending and starts binding
     * for identity.provider.
     */
    private View identityRow(final AccountCenterDialog.IdentityRow identity) {
        LinearLayout row = Ui.row(c); row.setMinimumHeight(Ui.dp(42));
        Ui.pad(row, 13, 6, 13, 6);
        row.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout left = Ui.row(c); left.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView icon = Ui.image(c, identity.icon, 17);
        LinearLayout.LayoutParams layout = Ui.lp(17, 17); layout.rightMargin = Ui.dp(9);
        left.addView(icon, layout);
        LinearLayout text = Ui.column(c); text.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text.addView(AccountWidgets.text(c, identity.label, 13, Tokens.TEXT_PRIMARY, 400), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The detail line is left out when it is null or empty, so such rows show only the label.
        if (!TextUtils.isEmpty(identity.detail)) {
            TextView detail = AccountWidgets.text(c, identity.detail, 11, AccountWidgets.TEXT_40, 400);
            Ui.singleLineEllipsize(detail); Ui.lineHeight(detail, 1.4f);
            layout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin = Ui.dp(1);
            text.addView(detail, layout);
        }
        left.addView(text); row.addView(left);

        if (identity.identity != null) {
            LinearLayout bound = Ui.row(c);
            bound.addView(AccountWidgets.text(c, t("bound") + " · ", 11.5f, AccountWidgets.TEXT_44, 400), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView unlink = AccountWidgets.text(c, t("unlink"), 11.5f, Tokens.BRAND_TEXT, 600);
            unlink.setClickable(true); Ui.pad(unlink, 4, 8, 0, 8);
            boolean enabled = d.canUnlink(identity.identity);
            unlink.setEnabled(enabled); unlink.setAlpha(enabled ? 1f : .38f);
            unlink.setOnClickListener(v -> d.unlink(identity.identity));
            bound.addView(unlink, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.leftMargin = Ui.dp(10);
            row.addView(bound, layout);
        } else {
            TextView bind = AccountWidgets.text(c, t("goBind"), 11.5f, Tokens.BRAND_TEXT, 600);
            bind.setClickable(true); Ui.pad(bind, 8, 8, 0, 8);
            Ui.setEnabledLook(bind, !d.pending);
            bind.setOnClickListener(v -> d.startBind(identity.provider));
            layout = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.leftMargin = Ui.dp(10);
            row.addView(bind, layout);
        }
        return row;
    }

    // ---- static helpers shared with GuestHubView ----
    static String str(JSONObject o, String k) { return o != null && o.has(k) && !o.isNull(k) ? o.optString(k, "") : ""; }

    /**
     * Passes the key and any format arguments to AccountCenterDialog.t.
     */
    static String t(String key, Object... args) { return AccountCenterDialog.t(key, args); }

    /**
     * Overload with no status line; the null status fails the isEmpty check below, so only the
     * name and meta lines are shown.
     */
    static View profileCard(AccountCenterDialog d, Context c, String name, String meta, String badge, int color) {
        return profileCard(d, c, name, meta, null, badge, color);
    }

    /**
     * Lays out a 44dp avatar, a weighted text column and a coloured badge pill in one row over a
     * diagonal brand gradient. The name, meta and status lines each stay on one line with an
     * ellipsis, and the status line is added only when non-empty.
     */
    static View profileCard(AccountCenterDialog d, Context c, String name, String meta,
            String status, String badge, int color) {
        LinearLayout card = Ui.row(c);
        card.setMinimumHeight(Ui.dp(68));
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {AccountWidgets.BRAND_07, AccountWidgets.BRAND_02});
        bg.setCornerRadius(Ui.dpf(14));
        // Math.max keeps the border at least one pixel wide even if dp(1) comes out as 0.
        bg.setStroke(Math.max(1, Ui.dp(1)), AccountWidgets.BRAND_26); card.setBackground(bg); Ui.pad(card, 13, 12, 13, 12);
        card.setLayoutParams(Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView avatar = AccountWidgets.circleImage(c, 44);
        // The avatar is filled from avatarUrl() with avatarDrawable() passed alongside, both read
        // when the card is built.
        AccountWidgets.avatar(avatar, d.avatarUrl(), d.avatarDrawable());
        card.addView(avatar, Ui.lp(44, 44));
        LinearLayout text = Ui.column(c); LinearLayout.LayoutParams layout = Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); layout.leftMargin = Ui.dp(12); layout.rightMargin = Ui.dp(12); text.setLayoutParams(layout);
        TextView nameView = AccountWidgets.text(c, name, 15, Tokens.TEXT_PRIMARY, 700); Ui.singleLineEllipsize(nameView); text.addView(nameView, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView metaView = AccountWidgets.text(c, meta, 10.5f, AccountWidgets.TEXT_48, 400); Ui.singleLineEllipsize(metaView); layout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin = Ui.dp(2); text.addView(metaView, layout);
        if (!TextUtils.isEmpty(status)) {
            TextView statusView = AccountWidgets.text(c, status, 10.5f, AccountWidgets.TEXT_48, 400);
            Ui.singleLineEllipsize(statusView);
            layout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.topMargin = Ui.dp(2); text.addView(statusView, layout);
        }
        card.addView(text);
        // The pill takes its fill from color, so the same card shows a brand PASS badge on this
        // hub and a warning badge for guests.
        TextView tag = AccountWidgets.text(c, badge, 9, 0xFFFFFFFF, 700); tag.setBackground(Ui.rounded(color, 10)); Ui.pad(tag, 8, 2, 8, 2); tag.setLetterSpacing(.03f);
        card.addView(tag, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }
}
