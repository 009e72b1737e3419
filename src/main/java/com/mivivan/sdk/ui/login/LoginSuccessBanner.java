/*
 * Builds a floating, tappable card that announces a new account: a provider icon with a green
 * check badge, a one-line title over a localized subtitle, and the user's avatar. The constructor
 * sets its own FrameLayout parameters, so it is meant for a FrameLayout parent, where it sits at
 * the top centre below the status bar.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

final class LoginSuccessBanner extends LinearLayout {
    private static final int CHECK_GREEN = Color.parseColor("#36A852");

    LoginSuccessBanner(Context context, int icon, Drawable avatar, String avatarUrl, CharSequence title, Runnable listener) {
        super(context);
        // 0 is HORIZONTAL and 16 is CENTER_VERTICAL, so icon, text and avatar line up in one row.
        setOrientation(0);
        setGravity(16);
        setMinimumHeight(Ui.dp(68));
        Ui.pad(this, 16, 13, 16, 13);
        setBackground(Ui.rounded(Color.argb(247, 255, 255, 255), 16));
        setElevation(Ui.dpf(16));
        setClickable(true);
        Ui.pressEffect(this);
        // A tap anywhere on the card runs the given listener.
        setOnClickListener(view -> listener.run());
        FrameLayout iconFrame = new FrameLayout(context);
        iconFrame.setBackground(Ui.circle(Color.WHITE, LoginWidgets.BORDER_08, 1));
        iconFrame.setClipChildren(false);
        iconFrame.setClipToPadding(false);
        iconFrame.addView(Ui.image(context, icon, 22), Ui.flp(22, 22, 17));
        iconFrame.addView(LoginWidgets.badge(context, "✓", 18, CHECK_GREEN, 9, 2), LoginWidgets.badgeParams(18, -2, -1));
        addView(iconFrame, Ui.lp(42, 42));
        LinearLayout text = Ui.column(context);
        // Zero width with weight 1 lets the text column take whatever space the 42dp icon and 32dp
        // avatar leave, so a long title ellipsizes instead of pushing the avatar out.
        LayoutParams textParams = new LayoutParams(0, -2, 1);
        textParams.leftMargin = Ui.dp(12);
        textParams.rightMargin = Ui.dp(12);
        TextView titleView = Ui.text(context, title, 13.5f, Tokens.TEXT_PRIMARY, true);
        Ui.singleLineEllipsize(titleView);
        text.addView(titleView, LoginWidgets.lpMatchWrap());
        LoginWidgets.add(text, Ui.text(context, I18n.t("newAccountSuccessSubtitle"), 11, LoginWidgets.TEXT_45), 2);
        addView(text, textParams);
        ImageView avatarView = LoginWidgets.avatar(context, avatar, 32);
        addView(avatarView, Ui.lp(32, 32));
        ImageLoader.load(avatarView, avatarUrl, avatar);
        // Screen width less 32dp of side margin, capped at 480dp: a 360dp-wide screen gives 328dp,
        // a 600dp one gives 480dp.
        int width = Math.min(Ui.screenWidth() - Ui.dp(32), Ui.dp(480));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2);
        // 49 is TOP | CENTER_HORIZONTAL (48 | 1).
        params.gravity = 49;
        params.topMargin = Ui.dp(18) + Ui.statusBarHeight(context);
        setLayoutParams(params);
    }
}
