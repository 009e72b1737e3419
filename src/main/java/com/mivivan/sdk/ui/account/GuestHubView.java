/*
 * Builds the account hub for guest players as one vertical column: a profile card with a
 * warning-coloured guest badge, an unbound-account warning, a bind button, a support row, a
 * tappable data-deletion block and a notice line. build() creates the empty column once, and
 * update() clears and refills it, so update() must run after build() and can be called again
 * without stacking views. Every tap is passed on to an AccountCenterDialog method.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

// Account hub for guest players: bind prompt, support entry and guest data deletion.
final class GuestHubView extends AccountView {
    private LinearLayout column;

    GuestHubView(AccountCenterDialog dialog, Context context) { super(dialog, context); }

    @Override String name() { return "hub"; }

    @Override View build() {
        root = column = Ui.column(c);
        return column;
    }

    /**
     * Rebuilds every child from current state, so changes to pending or notice show only on the
     * next call. guestProfileLines() must return at least two entries: index 0 becomes the card's
     * meta line and index 1 its status line, which is left out when empty.
     */
    @Override void update() {
        column.removeAllViews();
        String[] profile = d.guestProfileLines();
        column.addView(HubView.profileCard(
                d, c, d.guestName(), profile[0], profile[1], HubView.t("guestBadge"), Tokens.WARNING));

        column.addView(warningCard(c, false, HubView.t("guestUnboundTitle"), HubView.t("guestUnboundBody")));
        TextView bind = AccountWidgets.brandButton(c, HubView.t("guestBindCta"), 50, 15, 700);
        bind.setElevation(0);
        // The cast assumes brandButton already attached LinearLayout.LayoutParams; the top margin
        // is added to those same params before the button is added with them.
        LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) bind.getLayoutParams();
        layout.topMargin = Ui.dp(14);
        Ui.setEnabledLook(bind, !d.pending);
        bind.setOnClickListener(v -> d.openGuestBind());
        column.addView(bind, layout);

        LinearLayout support = AccountWidgets.card(c);
        support.addView(AccountWidgets.navRow(c, HubView.t("customerSupport"),
                d.supportEmail(), v -> d.openSupport()));
        column.addView(support);

        // The whole block, the title plus the no-cooling line, is one press target that opens
        // guest deletion; the inner text views have no listeners of their own.
        LinearLayout deletion = Ui.column(c);
        deletion.setGravity(Gravity.CENTER_HORIZONTAL);
        deletion.setClickable(true); Ui.pressEffect(deletion);
        deletion.setOnClickListener(v -> d.openGuestDeletion());
        deletion.addView(AccountWidgets.text(c, HubView.t("guestDeleteData"),
                        11.5f, AccountWidgets.TEXT_34, 400),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView noCool = AccountWidgets.text(c, HubView.t("guestDeleteNoCooling"),
                10, AccountWidgets.TEXT_26, 400);
        // Each child gets a new params object because each needs its own margins and gravity.
        layout = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Ui.dp(2);
        deletion.addView(noCool, layout);
        layout = Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Ui.dp(9); layout.gravity = Gravity.CENTER_HORIZONTAL;
        column.addView(deletion, layout);

        TextView notice = AccountWidgets.notice(c); AccountWidgets.setText(notice, d.notice);
        column.addView(notice);
    }

    /**
     * Builds a full-width rounded card with a circular "!" badge and a title and body column.
     * brand true picks the brand fill, border and badge colour; false, which the guest hub passes,
     * picks the warning palette. The text column has width 0 and weight 1, so it takes whatever
     * width the 20dp badge and its 10dp gap leave.
     */
    static View warningCard(Context c, boolean brand, String title, String body) {
        LinearLayout card = new LinearLayout(c); card.setOrientation(LinearLayout.HORIZONTAL);
        card.setBackground(Ui.rounded(brand ? Tokens.FILL_BRAND_06 : AccountWidgets.WARN_FILL, 14,
                brand ? Tokens.BORDER_BRAND_30 : AccountWidgets.WARN_BORDER, 1));
        Ui.pad(card, 13, 12, 13, 12);
        LinearLayout.LayoutParams layout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = Ui.dp(12); card.setLayoutParams(layout);
        TextView icon = AccountWidgets.text(c, "!", 12, 0xFFFFFFFF, 700); icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.circle(brand ? Tokens.BRAND : Tokens.WARNING));
        layout = Ui.lp(20, 20); layout.topMargin = Ui.dp(1); layout.rightMargin = Ui.dp(10); card.addView(icon, layout);
        LinearLayout copy = Ui.column(c); copy.setLayoutParams(Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(AccountWidgets.text(c, title, 13, Tokens.TEXT_PRIMARY, 700), Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView text = AccountWidgets.text(c, body, 11.5f, AccountWidgets.TEXT_55, 400); Ui.lineHeight(text, 1.6f);
        layout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin = Ui.dp(4);
        copy.addView(text, layout); card.addView(copy);
        return card;
    }
}
