/*
 * Shows a fixed contact-support card: an icon, a description that embeds the dialog's support
 * address, a send-email button and a copy-info button. Both buttons only forward to the dialog.
 * Nothing here depends on changing state, so update() has no work.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

/** Contact-us card: mail icon, description naming the support address,
 * copy mail info (manual path), send-email button. */
final class SupportView extends AccountView {
    SupportView(AccountCenterDialog d, Context c) {
        super(d, c);
    }

    @Override String name() {
        return "support";
    }

    @Override int[] padding() {
        return new int[]{24, 26, 24, 30};
    }

    @Override View build() {
        LinearLayout root = Ui.column(c);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        this.root = root;
        root.addView(AccountWidgets.iconCircle(c, 64, Tokens.FILL_BRAND_06, 0, 0, R.drawable.yxd_login_email, 31),
                Ui.lp(64, 64));

        // The translated description gets the support address in its "email" slot and is rendered
        // as HTML, so the string's markup shows as styled text.
        TextView description = AccountWidgets.text(c,
                AccountWidgets.html(HubView.t("supportDescription", "email", d.supportEmail())),
                12.5f, Tokens.TEXT_SECONDARY, 400);
        description.setGravity(Gravity.CENTER);
        Ui.lineHeight(description, 1.7f);
        LinearLayout.LayoutParams dlp = Ui.lp(-1, -2);
        dlp.topMargin = Ui.dp(14);
        root.addView(description, dlp);

        TextView send = AccountWidgets.brandButton(c, HubView.t("sendEmail"), 52, 15, 700);
        ((LinearLayout.LayoutParams) send.getLayoutParams()).topMargin = Ui.dp(14);
        send.setOnClickListener(v -> d.sendSupportEmail());
        root.addView(send);

        TextView copy = AccountWidgets.outlineButton(c, HubView.t("copyMailInfo"), 46, 13.5f, 500, Tokens.TEXT_PRIMARY);
        ((LinearLayout.LayoutParams) copy.getLayoutParams()).topMargin = Ui.dp(14);
        // The "manual" argument tells the dialog which path was chosen, as opposed to the direct
        // send button.
        copy.setOnClickListener(v -> d.openManualMail("manual"));
        root.addView(copy);

        TextView hint = AccountWidgets.text(c, HubView.t("supportEmailHint"), 10.5f, AccountWidgets.TEXT_34, 400);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hlp = Ui.lp(-1, -2);
        hlp.topMargin = Ui.dp(14);
        root.addView(hint, hlp);
        return root;
    }

    /**
     * Every view is filled once in build() from values read at that time, so nothing needs
     * refreshing.
     */
    @Override void update() {
    }
}
