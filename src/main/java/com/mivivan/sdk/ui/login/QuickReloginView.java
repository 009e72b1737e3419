/*
 * Offers one-tap sign-in for the last account used on the device: avatar with provider badge, a
 * greeting, a last-login line with provider and relative time, a continue button, an other-account
 * button and a hint. Taps go to Listener, and setPending disables both buttons. The static helpers
 * turn an account into a display name, a provider label and a relative time.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.AvatarDrawable;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

final class QuickReloginView extends LinearLayout {
    interface Listener { void onContinue(); void onOther(); }

    private final TextView primary;
    private final TextView other;

    /**
     * lastAccount must not be null: its avatarUrl, provider and lastActiveAt fields are read
     * directly, though displayName alone tolerates null.
     */
    QuickReloginView(Context context, DeviceAccount lastAccount, boolean pending, Listener listener) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setLayoutParams(LoginWidgets.lpMatchWrap());

        FrameLayout avatarFrame = new FrameLayout(context);
        avatarFrame.setClipChildren(false);
        avatarFrame.setClipToPadding(false);
        LayoutParams frameParams = Ui.lp(64, 64);
        frameParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarFrame.setLayoutParams(frameParams);
        ImageView avatar = LoginWidgets.avatar(context, AvatarDrawable.forAccount(lastAccount), 64);
        avatar.setElevation(Ui.dpf(2));
        avatarFrame.addView(avatar, Ui.flp(64, 64, Gravity.CENTER));
        ImageLoader.load(avatar, lastAccount.avatarUrl, AvatarDrawable.forAccount(lastAccount));
        FrameLayout providerBadge = new FrameLayout(context);
        providerBadge.setBackground(Ui.circle(Color.WHITE, LoginWidgets.BORDER_08, 1.5f));
        providerBadge.addView(Ui.image(context, Icons.provider(lastAccount.provider), 12), Ui.flp(12, 12, Gravity.CENTER));
        avatarFrame.addView(providerBadge, LoginWidgets.badgeParams(22, -2, -2));
        Anim.badgePop(providerBadge);
        LoginWidgets.add(this, avatarFrame, 0);

        // Computed once and reused by the greeting and the continue button label.
        String name = displayName(lastAccount);
        LinearLayout text = Ui.column(context);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setLayoutParams(LoginWidgets.lpMatchWrap());
        TextView greeting = Ui.text(context, I18n.t("quickWelcome", "name", name), 17, Tokens.TEXT_PRIMARY);
        Ui.weight(greeting, 600);
        greeting.setGravity(Gravity.CENTER);
        text.addView(greeting, LoginWidgets.lpMatchWrap());
        TextView meta = Ui.text(context, quickMeta(lastAccount), 12, Tokens.TEXT_SECONDARY);
        meta.setGravity(Gravity.CENTER);
        LoginWidgets.add(text, meta, 3);
        LoginWidgets.add(this, text, 14);

        primary = LoginWidgets.dark(context, I18n.t("quickContinue", "name", name));
        primary.setOnClickListener(v -> listener.onContinue());
        LoginWidgets.add(this, primary, 14);
        other = LoginWidgets.outline(context, I18n.t("quickOther"));
        LoginWidgets.setTextSize(other, 13.5f);
        LoginWidgets.add(this, other, 14);
        other.setOnClickListener(v -> listener.onOther());

        TextView hint = Ui.text(context, I18n.t("quickHint"), 10.5f, Tokens.TEXT_TERTIARY);
        hint.setGravity(Gravity.CENTER);
        LoginWidgets.add(this, hint, 14);
        setPending(pending);
    }

    /**
     * Prefers the display name, then the account identifier, then the fixed "Player"; null and
     * empty strings count as missing.
     */
    static String displayName(DeviceAccount account) {
        if (account == null) return "Player";
        if (!TextUtils.isEmpty(account.displayName)) return account.displayName;
        if (!TextUtils.isEmpty(account.account)) return account.account;
        return "Player";
    }

    private static String quickMeta(DeviceAccount account) {
        String time = relativeLoginTime(account.lastActiveAt);
        // Only a zero or negative timestamp gives an empty time, which then reads as one minute
        // ago.
        if (TextUtils.isEmpty(time)) time = I18n.t("quickMinuteAgo", "n", 1);
        return I18n.t("quickLastLoginWithTime", "provider", providerLabel(account.provider), "time", time);
    }

    private static String relativeLoginTime(long timestamp) {
        // Values below 100 billion are treated as seconds and multiplied by 1000; larger values
        // are taken as milliseconds.
        if (timestamp > 0 && timestamp < 100_000_000_000L) timestamp *= 1000L;
        if (timestamp <= 0) return "";
        // A future timestamp counts as zero minutes and so reads as one minute ago.
        long minutes = Math.max(0, System.currentTimeMillis() - timestamp) / 60_000L;
        // By example: 1 minute or less gives one minute, 45 gives 45 minutes, 150 gives 2 hours,
        // 1500 gives 25 hours and so 1 day.
        if (minutes <= 1) return I18n.t("quickMinuteAgo", "n", 1);
        if (minutes < 60) return I18n.t("quickMinutesAgo", "n", minutes);
        long hours = minutes / 60L;
        if (hours == 1) return I18n.t("quickHourAgo", "n", 1);
        if (hours < 24) return I18n.t("quickHoursAgo", "n", hours);
        // Days stop at 30, so 1000 hours (41 days) still reads as 30 days.
        long days = Math.min(30L, hours / 24L);
        return days == 1 ? I18n.t("quickDayAgo", "n", 1) : I18n.t("quickDaysAgo", "n", days);
    }

    /**
     * Matching ignores case, so "GOOGLE" gives "Google"; guest and visitor share one label; an
     * unknown provider comes back exactly as passed, null as "".
     */
    static String providerLabel(String provider) {
        String key = provider == null ? "" : provider.toLowerCase();
        switch (key) {
            case "google": return "Google";
            case "facebook": return "Facebook";
            case "apple": return "Apple";
            case "mobile": return I18n.t("mobile");
            case "account": return I18n.t("account");
            case "email": return "Email";
            case "discord": return "Discord";
            case "wechat": return "WeChat";
            case "guest":
            case "visitor": return I18n.t("guest");
            default: return provider == null ? "" : provider;
        }
    }

    /**
     * Only the two buttons are gated; labels and hint stay as built.
     */
    void setPending(boolean pending) {
        LoginWidgets.setDisabled(primary, pending);
        LoginWidgets.setDisabled(other, pending);
    }
}
