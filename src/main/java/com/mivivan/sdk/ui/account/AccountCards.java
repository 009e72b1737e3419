/*
 * Builds the centered confirmation cards and overlays of the account center: the guest prompt,
 * provider binding progress, action confirmation, a generic alert and a manual email helper. Each
 * factory creates its views once, wires clicks to methods on the AccountCenterDialog, and returns
 * a Card whose update() copies dialog state (texts, error, pending flag) into those views. Every
 * factory calls update() once before returning, so the card is filled when first shown; it must be
 * called again after the state changes. The alert and mail helper wrap their panel in a
 * full-screen root with a scrim, while the other three return the card as its own root.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

/** 居中确认卡片。 */
final class AccountCards {

    private AccountCards() {}

    /**
     * Resolves a localized string through the dialog; labels set with it at build time are not
     * refreshed by update().
     */
    private static String translate(String key, Object... args) {
        return AccountCenterDialog.t(key, args);
    }

    /**
     * Shared shell for the centered cards: rounded background, 20dp elevation, the given padding,
     * centered in a FrameLayout parent. Width is the screen width less marginDp, capped at
     * maxWidthDp; e.g. if Ui.screenWidth() is 1080 and Ui.dp(48) and Ui.dp(342) give 144 and 1026,
     * the card is min(936, 1026) = 936 wide.
     */
    private static LinearLayout confirmCard(Context c, int marginDp, int maxWidthDp, int padL,
                                            int padT, int padR, int padB) {
        LinearLayout card = Ui.column(c);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.rounded(-1, 20f));
        card.setElevation(Ui.dpf(20f));
        Ui.pad(card, padL, padT, padR, padB);
        int w = Math.min(Ui.screenWidth() - Ui.dp(marginDp), Ui.dp(maxWidthDp));
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.CENTER;
        card.setLayoutParams(cl);
        // Clickable so that touches on the card are consumed and do not reach the scrim or views
        // behind it.
        card.setClickable(true);
        return card;
    }

    /**
     * Params for a stacked child with a top margin of topDp; a new object comes back on each call,
     * so callers can add a bottom margin or height without affecting other views.
     */
    private static LinearLayout.LayoutParams gap(int topDp) {
        LinearLayout.LayoutParams l = Ui.lp(-1, -2);
        l.topMargin = Ui.dp(topDp);
        return l;
    }

    /**
     * Error line for cards that show d.error; it starts GONE so it takes no space in the initial
     * layout.
     */
    private static TextView confirmError(Context c) {
        TextView t = AccountWidgets.text(c, "", 13f, AccountWidgets.ERROR_CONFIRM, 600);
        t.setGravity(Gravity.CENTER);
        Ui.lineHeight(t, 1.65f);
        t.setVisibility(View.GONE);
        return t;
    }

    /** 游客提示卡（灰色球 + 警告感叹号徽标）。 */
    static Card guestPrompt(AccountCenterDialog d, Context c) {
        // A smaller outer margin (48) than actionConfirm and alert (68) lets this card grow wider,
        // up to 342dp.
        LinearLayout card = confirmCard(c, 48, 342, 22, 26, 22, 26);

        // 灰色球 + 警告感叹号徽标
        FrameLayout ball = new FrameLayout(c);
        ball.setLayoutParams(Ui.lp(56, 56));
        ball.setBackground(Ui.circle(AccountWidgets.FILL_05));
        // Clipping is turned off so the badge, pulled 4dp outside the top-right corner by the
        // negative margins below, is still drawn.
        ball.setClipChildren(false);
        ball.setClipToPadding(false);
        ImageView g = Ui.image(c, Brand.ball(), 38);
        // Zero saturation draws the brand ball in grayscale, and the 0.55 alpha fades it further.
        ColorMatrix bw = new ColorMatrix();
        bw.setSaturation(0f);
        g.setColorFilter(new ColorMatrixColorFilter(bw));
        g.setAlpha(0.55f);
        ball.addView(g, Ui.flp(38, 38, Gravity.CENTER));
        TextView badge = AccountWidgets.text(c, "!", 12f, -1, 700);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.circle(Tokens.WARNING, -1, 2.5f));
        FrameLayout.LayoutParams bl = Ui.flp(22, 22, Gravity.END | Gravity.TOP);
        bl.topMargin = -Ui.dp(4f);
        bl.rightMargin = -Ui.dp(4f);
        ball.addView(badge, bl);
        card.addView(ball);

        TextView title = AccountWidgets.text(c, "", 16f, Tokens.TEXT_PRIMARY, 600);
        title.setGravity(Gravity.CENTER);
        card.addView(title, gap(14));
        TextView body = AccountWidgets.text(c, "", 12.5f, Tokens.TEXT_SECONDARY, 400);
        body.setGravity(Gravity.CENTER);
        Ui.lineHeight(body, 1.6f);
        card.addView(body, gap(6));

        TextView err = confirmError(c);
        card.addView(err, gap(14));

        TextView primary = AccountWidgets.brandButton(c, "", 52, 15f, 600);
        // gapMatch reuses the params the button factory already attached, so everything it set is
        // kept apart from the width and top margin.
        card.addView(primary, gapMatch(primary, 14));
        primary.setOnClickListener(v -> d.acceptGuestPrompt());

        TextView decline = AccountWidgets.outlineButton(c, "", 48, 13.5f, 500, AccountWidgets.TEXT_45);
        card.addView(decline, gapMatch(decline, 14));
        decline.setOnClickListener(v -> d.declineGuestPrompt());

        Card r = new Card() {
            @Override void update() {
                title.setText(d.guestPromptTitle());
                // With two or more parts, the guest name goes between parts[0] and parts[1] in
                // bold primary color and any further parts are not shown; with one part it is
                // shown as is, and an empty array would throw on parts[0]. E.g. parts {"Continue
                // as ", "?"} and name "Guest1" put the spans over indices 12 to 18.
                String[] parts = d.guestPromptDescriptionParts();
                if (parts.length > 1) {
                    SpannableStringBuilder sb = new SpannableStringBuilder(parts[0]);
                    int s = sb.length();
                    sb.append(d.guestName());
                    // EXCLUSIVE_EXCLUSIVE keeps the styling from spreading onto parts[1], which is
                    // appended right at the span's end.
                    sb.setSpan(new StyleSpan(Typeface.BOLD), s, sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), s, sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append(parts[1]);
                    body.setText(sb);
                } else {
                    body.setText(parts[0]);
                }
                AccountWidgets.setText(err, d.error);
                primary.setText(d.guestPromptPrimaryLabel());
                decline.setText(d.guestPromptDeclineLabel());
                // Both buttons take a disabled look while a request is pending; update must run
                // again when d.pending changes for the look to follow.
                Ui.setEnabledLook(primary, !d.pending);
                Ui.setEnabledLook(decline, !d.pending);
            }
        };
        r.root = card;
        r.card = card;
        r.update();
        return r;
    }

    /**
     * Turns a button's existing LinearLayout.LayoutParams into full-width params with a top
     * margin. The view must already carry LinearLayout.LayoutParams or the cast fails, and the
     * same object is changed and returned, not copied.
     */
    private static LinearLayout.LayoutParams gapMatch(View v, int topDp) {
        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) v.getLayoutParams();
        l.width = -1;
        l.topMargin = Ui.dp(topDp);
        return l;
    }

    /** 正在绑定登录卡片。 */
    static Card binding(AccountCenterDialog d, Context c) {
        LinearLayout card = confirmCard(c, 48, 264, 24, 30, 24, 24);
        // Gives the card at least 220dp of height whatever the length of its text.
        card.setMinimumHeight(Ui.dp(220f));
        FrameLayout iconBox = AccountWidgets.iconCircle(c, 58, -1, Tokens.BORDER_LIGHT, 1f, 0, 30);
        // Resource 0 leaves the icon empty until update sets the icon of d.bindProvider.
        ImageView icon = Ui.image(c, 0, 30);
        iconBox.addView(icon, Ui.flp(30, 30, Gravity.CENTER));
        card.addView(iconBox);

        TextView title = AccountWidgets.text(c, "", 16f, Tokens.TEXT_PRIMARY, 700);
        title.setGravity(Gravity.CENTER);
        card.addView(title, gap(15));

        // The hint and cancel label are translated once here; update only refreshes the icon and
        // title.
        TextView hint = AccountWidgets.text(c, translate("bindingProviderHint"), 13f, AccountWidgets.TEXT_48, 400);
        hint.setGravity(Gravity.CENTER);
        Ui.lineHeight(hint, 1.65f);
        LinearLayout.LayoutParams hl = gap(8);
        hl.bottomMargin = Ui.dp(18f);
        card.addView(hint, hl);

        TextView cancel = AccountWidgets.text(c, translate("cancel"), 12f, AccountWidgets.TEXT_38, 400);
        cancel.setGravity(Gravity.CENTER);
        Ui.pad(cancel, 16f, 6f, 16f, 6f);
        cancel.setClickable(true);
        Ui.pressEffect(cancel);
        // Cancel stays active in every state, because this card never reads d.pending or d.error.
        cancel.setOnClickListener(v -> d.cancelBinding());
        card.addView(cancel, Ui.lp(-2, -2));

        Card r = new Card() {
            @Override void update() {
                icon.setImageResource(d.providerIcon(d.bindProvider));
                title.setText(translate("bindingProvider", "provider", d.providerName(d.bindProvider)));
            }
        };
        r.root = card;
        r.card = card;
        r.update();
        return r;
    }

    /** 动作确认卡片。 */
    static Card actionConfirm(AccountCenterDialog d, Context c) {
        LinearLayout card = confirmCard(c, 68, 310, 22, 26, 22, 26);
        FrameLayout iconBox = AccountWidgets.iconCircle(c, 56, -1, Tokens.BORDER_LIGHT, 1.5f, 0, 28);
        ImageView icon = Ui.image(c, 0, 28);
        iconBox.addView(icon, Ui.flp(28, 28, Gravity.CENTER));
        card.addView(iconBox);

        TextView title = AccountWidgets.text(c, "", 16f, Tokens.TEXT_PRIMARY, 600);
        title.setGravity(Gravity.CENTER);
        card.addView(title, gap(14));
        TextView desc = AccountWidgets.text(c, "", 12.5f, Tokens.TEXT_SECONDARY, 400);
        desc.setGravity(Gravity.CENTER);
        Ui.lineHeight(desc, 1.6f);
        card.addView(desc, gap(6));

        TextView err = confirmError(c);
        card.addView(err, gap(14));

        TextView primary = AccountWidgets.dangerButton(c, "", 50, 14.5f, 600);
        card.addView(primary, gapMatch(primary, 14));
        primary.setOnClickListener(v -> d.confirmAccountAction());

        TextView cancel = AccountWidgets.blackButton(c, "", 46, 13.5f, 500, Tokens.TEXT_PRIMARY);
        card.addView(cancel, gapMatch(cancel, 14));
        cancel.setOnClickListener(v -> d.closeActionConfirm());

        Card r = new Card() {
            @Override void update() {
                // With no action set, update returns without touching the views, so they keep what
                // was last shown, or stay empty on the first build.
                if (d.actionConfirm == null) return;
                icon.setImageResource(d.actionConfirm.icon);
                title.setText(d.actionConfirmTitle());
                desc.setText(d.actionConfirmDescriptionText());
                AccountWidgets.setText(err, d.error);
                primary.setText(d.actionConfirmButton());
                cancel.setText(d.actionConfirmCancelButton());
                Ui.setEnabledLook(primary, !d.pending);
                Ui.setEnabledLook(cancel, !d.pending);
            }
        };
        r.root = card;
        r.card = card;
        r.update();
        return r;
    }

    /** 通用 alert。 */
    static Card alert(AccountCenterDialog d, Context c) {
        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        root.addView(Ui.scrim(c, Tokens.SCRIM_SHEET));
        // The full-screen clickable root with its scrim consumes every tap outside the card, so
        // only the confirm button dismisses the alert.
        root.setClickable(true);

        LinearLayout card = confirmCard(c, 68, 310, 22, 26, 22, 26);

        // ! 徽标
        TextView bang = AccountWidgets.text(c, "!", 30f, Tokens.BRAND, 700);
        bang.setGravity(Gravity.CENTER);
        bang.setBackground(Ui.circle(-1, Tokens.BORDER_LIGHT, 1.5f));
        card.addView(bang, Ui.lp(56, 56));

        TextView msg = AccountWidgets.text(c, "", 14f, Tokens.TEXT_PRIMARY, 500);
        msg.setGravity(Gravity.CENTER);
        Ui.lineHeight(msg, 1.6f);
        card.addView(msg, gap(14));

        // The button label is fixed at build time; update only replaces the message from
        // d.alertMessage.
        TextView ok = AccountWidgets.brandButton(c, translate("dialogConfirm"), 48, 15f, 600);
        card.addView(ok, gapMatch(ok, 14));
        ok.setOnClickListener(v -> d.dismissAlert());

        root.addView(card);

        Card r = new Card() {
            @Override void update() { msg.setText(d.alertMessage); }
        };
        r.root = root;
        r.card = card;
        r.update();
        return r;
    }

    /** 手动发邮件助手：复制收件地址与正文。 */
    static Card manualMail(AccountCenterDialog d, Context c) {
        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        View scrim = Ui.scrim(c, Tokens.SCRIM_SHEET);
        // Unlike the alert, tapping the scrim closes this helper.
        scrim.setClickable(true);
        scrim.setOnClickListener(v -> d.closeManualMail());
        root.addView(scrim);

        FrameLayout sheet = new FrameLayout(c);
        sheet.setBackground(Ui.rounded(-1, 20f));
        sheet.setElevation(Ui.dpf(20f));
        // Clickable so taps inside the sheet never reach the closing scrim, and clipped to its
        // rounded outline so scrolled content stays within the corners.
        sheet.setClickable(true);
        sheet.setClipToOutline(true);
        // Full screen width capped at 480dp, with no side margin subtracted, unlike confirmCard.
        int w = Math.min(Ui.screenWidth(), Ui.dp(480f));
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(w, -2);
        sl.gravity = Gravity.CENTER;
        sl.topMargin = Ui.dp(16f);
        sl.bottomMargin = Ui.dp(16f);
        sheet.setLayoutParams(sl);

        // The outer ScrollView lets the whole column scroll when it is taller than the space
        // available.
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout col = Ui.column(c);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(col, 20f, 26f, 20f, 24f);
        scroll.addView(col, new FrameLayout.LayoutParams(-1, -2));
        sheet.addView(scroll, new FrameLayout.LayoutParams(-1, -2));

        FrameLayout iconBox = AccountWidgets.iconCircle(c, 64, Tokens.FILL_BRAND_06, 0, 0f,
                R.drawable.yxd_login_email, 31);
        LinearLayout.LayoutParams ibl = Ui.lp(64, 64);
        ibl.bottomMargin = Ui.dp(12f);
        col.addView(iconBox, ibl);

        TextView title = AccountWidgets.text(c, "", 16f, Tokens.TEXT_PRIMARY, 600);
        title.setGravity(Gravity.CENTER);
        col.addView(title, Ui.lp(-1, -2));

        TextView hint = AccountWidgets.text(c, "", 12.5f, Tokens.TEXT_SECONDARY, 400);
        hint.setGravity(Gravity.CENTER);
        Ui.lineHeight(hint, 1.7f);
        LinearLayout.LayoutParams hl = gap(6);
        hl.bottomMargin = Ui.dp(16f);
        col.addView(hint, hl);

        col.addView(stepTitle(c, "1", translate("supportManualStepTo")), Ui.lp(-1, -2));
        TextView addr = AccountWidgets.text(c, "", 12.5f, Tokens.TEXT_PRIMARY, 400);
        addr.setGravity(Gravity.CENTER);
        Ui.lineHeight(addr, 1.5f);
        GradientDrawable addrBg = new GradientDrawable();
        addrBg.setColor(Color.TRANSPARENT);
        addrBg.setCornerRadius(Ui.dpf(10f));
        // Dashed border with 4dp dashes and 3dp gaps; Math.max keeps the stroke at least one pixel
        // wide.
        addrBg.setStroke(Math.max(1, Ui.dp(1f)), AccountWidgets.BORDER_18,
                Ui.dpf(4f), Ui.dpf(3f));
        addr.setBackground(addrBg);
        Ui.pad(addr, 12f, 10f, 12f, 10f);
        // Selectable text lets the address be copied by hand as well as with the copy button.
        addr.setTextIsSelectable(true);
        LinearLayout.LayoutParams al = gap(10);
        al.bottomMargin = Ui.dp(4f);
        col.addView(addr, al);
        TextView copyEmail = AccountWidgets.brandButton(c, translate("copyEmailAddress"), 52, 15f, 700);
        col.addView(copyEmail, gapMatch(copyEmail, 10));
        copyEmail.setOnClickListener(v -> d.copySupportEmail());

        col.addView(stepTitle(c, "2", translate("supportManualStepBody")), gap(22));
        // The mail body gets its own ScrollView, 160dp high, so a long preview scrolls inside this
        // box instead of stretching the sheet.
        ScrollView bsv = new ScrollView(c);
        bsv.setVerticalScrollBarEnabled(false);
        bsv.setBackground(Ui.rounded(AccountWidgets.FILL_03, 10f, Tokens.BORDER_LIGHT, 1f));
        TextView body = AccountWidgets.text(c, "", 11.5f, AccountWidgets.TEXT_66, 400);
        Ui.lineHeight(body, 1.7f);
        Ui.pad(body, 12f, 10f, 12f, 10f);
        body.setTextIsSelectable(true);
        bsv.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams bsl = gap(10);
        bsl.bottomMargin = Ui.dp(12f);
        bsl.height = Ui.dp(160f);
        col.addView(bsv, bsl);
        TextView copyBody = AccountWidgets.brandButton(c, translate("copyEmailBody"), 52, 15f, 700);
        // No top margin, since the box above already leaves a 12dp bottom margin.
        col.addView(copyBody, gapMatch(copyBody, 0));
        copyBody.setOnClickListener(v -> d.copySupportBody());

        // The close glyph sits on the sheet, not in the scrolling column, so it stays in the
        // top-right corner while the content scrolls; its 44dp box gives a larger touch area than
        // the glyph.
        TextView close = AccountWidgets.text(c, "✕", 18f, Tokens.TEXT_TERTIARY, 400);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(translate("close"));
        close.setClickable(true);
        close.setOnClickListener(v -> d.closeManualMail());
        FrameLayout.LayoutParams cbl = Ui.flp(44, 44, Gravity.END | Gravity.TOP);
        cbl.topMargin = Ui.dp(8f);
        cbl.rightMargin = Ui.dp(8f);
        sheet.addView(close, cbl);

        root.addView(sheet);

        Card r = new Card() {
            @Override void update() {
                title.setText(d.manualMailTitle());
                hint.setText(d.manualMailHint());
                addr.setText(d.supportEmail());
                body.setText(d.manualMailPreview());
            }
        };
        r.root = root;
        // root holds the scrim and the sheet, while card points at the sheet itself.
        r.card = sheet;
        r.update();
        return r;
    }

    /**
     * Step header: a round brand-colored badge with the number, then the label, which takes the
     * remaining width through weight 1.
     */
    private static View stepTitle(Context c, String num, String s) {
        LinearLayout row = Ui.row(c);
        TextView badge = AccountWidgets.text(c, num, 13f, -1, 700);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(Ui.circle(Tokens.BRAND));
        LinearLayout.LayoutParams bl = Ui.lp(24, 24);
        bl.rightMargin = Ui.dp(8f);
        row.addView(badge, bl);
        TextView t = AccountWidgets.text(c, s, 13f, Tokens.TEXT_PRIMARY, 600);
        Ui.lineHeight(t, 1.35f);
        row.addView(t, Ui.lp(0, -2, 1f));
        return row;
    }

    /** 卡片：根视图 + 卡片本体，update 按当前状态刷新。 */
    abstract static class Card {
        View root;   // 根视图
        View card;   // 实际卡片
        /**
         * Implementations read dialog state on each call and must cope with being called again and
         * again.
         */
        abstract void update();
    }
}
