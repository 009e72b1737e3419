/*
 * Lists the ways a guest can bind an identity as tappable option buttons, between an intro with
 * the guest's name in bold and a fixed note with a check mark. build() only creates an empty
 * column; each update() clears it and rebuilds every child from d.guestBindOptions(), so the
 * options and their enabled look follow d.pending. Each button calls d.startBind() with its row's
 * provider. The static intro() helper is also used by the email bind view.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.List;

/** 访客绑定入口：第三方登录与邮箱选项，底部附说明。 */
final class GuestBindView extends AccountView {
    private LinearLayout column;

    GuestBindView(AccountCenterDialog dialog, Context context) {
        super(dialog, context);
    }

    @Override
    String name() {
        return "guestBind";
    }

    @Override
    View build() {
        root = column = Ui.column(c);
        return column;
    }

    @Override
    void update() {
        // Each update discards all children, so no view from an earlier update is kept or reused.
        column.removeAllViews();
        column.addView(intro(c, HubView.t("guestBindIntro", "name", AccountCenterDialog.MARKER),
                d.guestName(), -4, 13));
        List<AccountCenterDialog.IdentityRow> options = d.guestBindOptions();
        for (int i = 0; i < options.size(); i++) {
            View option = option(options.get(i));
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) option.getLayoutParams();
            // The intro here already has a 13dp bottom margin, so only options after the first add
            // the same 13dp gap.
            if (i > 0) {
                p.topMargin = Ui.dp(13);
            }
            column.addView(option, p);
        }
        LinearLayout note = Ui.row(c);
        note.setBackground(Ui.rounded(AccountWidgets.FILL_04, 12));
        Ui.pad(note, 14, 12, 14, 12);
        LinearLayout.LayoutParams noteParams = Ui.lp(-1, -2);
        noteParams.topMargin = Ui.dp(13);
        TextView check = AccountWidgets.text(c, "✓", 11.5f, Tokens.SUCCESS, 700);
        LinearLayout.LayoutParams cp = Ui.lp(-2, -2);
        cp.rightMargin = Ui.dp(10);
        note.addView(check, cp);
        TextView text = AccountWidgets.text(c, HubView.t("guestBindNote"), 11.5f, Tokens.TEXT_SECONDARY, 400);
        Ui.lineHeight(text, 1.5f);
        note.addView(text, Ui.lp(0, -2, 1));
        column.addView(note, noteParams);
    }

    /** 引导文案：MARKER 处插入的名字以粗体渲染。 */
    static TextView intro(Context context, String i18nJoined, String boldText, int topDp, int bottomDp) {
        // The limit of -1 keeps trailing empty parts, so a MARKER at the very end still gives two
        // parts and the name is inserted. Only the first MARKER becomes the bold name; the loop
        // below puts later ones back literally. Example: with parts "Hi ", ", " and "", the result
        // is "Hi ", the bold name, ", " and MARKER. With no MARKER, only parts[0] is shown and
        // boldText is dropped.
        String[] parts = i18nJoined.split(AccountCenterDialog.MARKER, -1);
        SpannableStringBuilder text = new SpannableStringBuilder(parts[0]);
        if (parts.length > 1) {
            int start = text.length();
            text.append(boldText);
            text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), start, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < parts.length; i++) {
                if (i > 1) {
                    rest.append(AccountCenterDialog.MARKER);
                }
                rest.append(parts[i]);
            }
            text.append(rest);
        }
        TextView view = AccountWidgets.text(context, text, 12.5f, AccountWidgets.TEXT_55, 400);
        Ui.lineHeight(view, 1.6f);
        LinearLayout.LayoutParams p = Ui.lp(-1, -2);
        p.topMargin = Ui.dp(topDp);
        p.bottomMargin = Ui.dp(bottomDp);
        view.setLayoutParams(p);
        return view;
    }

    /** 绑定入口选项：Google 以主文字色填底；邮箱为品牌色淡底；其余为白卡描边。 */
    private View option(final AccountCenterDialog.IdentityRow row) {
        // Three styles: "google" gets a filled dark background with its icon in a white circle,
        // "email" a light brand fill and brand text, and any other provider a white card with a
        // border.
        final boolean google = "google".equals(row.provider);
        final boolean email = "email".equals(row.provider);
        LinearLayout button = new LinearLayout(c);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        button.setFocusable(true);
        Ui.pad(button, 12, 0, 12, 0);
        Ui.pressEffect(button);
        // Email rows are 50dp high and all others 52dp.
        button.setLayoutParams(Ui.lp(-1, email ? 50 : 52));

        if (google) {
            button.setBackground(Ui.rounded(Tokens.TEXT_PRIMARY, 12, Tokens.TEXT_PRIMARY, 1.5f));
            FrameLayout circle = new FrameLayout(c);
            circle.setBackground(Ui.circle(Color.WHITE));
            circle.addView(Ui.image(c, row.icon, 16), Ui.flp(16, 16, Gravity.CENTER));
            LinearLayout.LayoutParams cp = Ui.lp(26, 26);
            cp.rightMargin = Ui.dp(11);
            button.addView(circle, cp);
        } else if (email) {
            button.setBackground(Ui.rounded(AccountWidgets.BRAND_04, 12, AccountWidgets.BRAND_45, 1.5f));
            LinearLayout.LayoutParams ip = Ui.lp(19, 19);
            ip.rightMargin = Ui.dp(10);
            button.addView(Ui.image(c, row.icon, 19), ip);
        } else {
            button.setBackground(Ui.rounded(Color.WHITE, 12, Tokens.BORDER_BUTTON, 1.5f));
            // Facebook icons are drawn at 26dp with an 11dp gap; other non-Google, non-email icons
            // at 20dp with a 10dp gap.
            int size = "facebook".equals(row.provider) ? 26 : 20;
            LinearLayout.LayoutParams ip = Ui.lp(size, size);
            ip.rightMargin = Ui.dp("facebook".equals(row.provider) ? 11 : 10);
            button.addView(Ui.image(c, row.icon, size), ip);
        }
        TextView label = AccountWidgets.text(c, row.label, email ? 14 : 15,
                google ? Color.WHITE : (email ? Tokens.BRAND_TEXT : Tokens.TEXT_PRIMARY),
                google ? 600 : 500);
        Ui.lineHeight(label, 1.2f);
        button.addView(label, Ui.lp(-2, -2));
        // While a request is pending, every option is disabled and faded to 40% opacity.
        button.setEnabled(!d.pending);
        button.setAlpha(d.pending ? 0.4f : 1f);
        button.setOnClickListener(v -> d.startBind(row.provider));
        return button;
    }
}
