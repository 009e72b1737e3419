/*
 * Shows one card per device account from the last setAccounts call. The card whose userId equals
 * currentUserId gets an accent border, a check mark and a "current" caption. Other cards show the
 * provider and a relative last-active time, select the account on tap and, when removable is set,
 * offer a remove link. The setters store state without rebuilding, and render applies it.
 * setPending dims the built rows and render reapplies it after each rebuild.
 */
package com.mivivan.sdk.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.ui.AvatarDrawable;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * List of accounts known on this device, with selection and optional removal.
 */
public final class AccountSwitchListView extends LinearLayout {

    /**
     * onRemove has an empty default, so a selection-only listener can omit it; remove links still
     * appear when removable is set, but then do nothing.
     */
    public interface Listener {
        void onSelect(DeviceAccount account);
        default void onRemove(DeviceAccount account) {}
    }

    private static final int ACCENT = Color.parseColor("#EF342C");
    /**
     * ACCENT_FILL uses the same RGB as ACCENT at alpha 6 of 255, a faint tint behind the current
     * account's card.
     */
    private static final int ACCENT_FILL = Color.argb(6, 239, 52, 44);

    /**
     * Holds the row views of the latest render so setPending can update them without rebuilding.
     */
    private final List<View> rows = new ArrayList<>();
    private List<DeviceAccount> accounts = new ArrayList<>();
    private String currentUserId = "";
    private boolean removable;
    private boolean pending;
    private Listener listener;

    public AccountSwitchListView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
    }

    /**
     * This and the next two setters only store values. Rows that are already built keep the old
     * values until render runs again, as it does on setAccounts.
     */
    public AccountSwitchListView setListener(Listener value) {
        listener = value;
        return this;
    }

    public AccountSwitchListView setCurrentUserId(String value) {
        currentUserId = value == null ? "" : value;
        return this;
    }

    public AccountSwitchListView setRemovable(boolean value) {
        removable = value;
        return this;
    }

    public void setAccounts(List<DeviceAccount> value) {
        // Copies the list so later changes to the caller's list do not affect the rows; null
        // leaves the view empty.
        accounts = value == null ? new ArrayList<>() : new ArrayList<>(value);
        render();
    }

    public void setPending(boolean value) {
        pending = value;
        // Only the row containers are disabled and set to 60% opacity. The row click handler also
        // checks pending itself.
        for (View row : rows) {
            row.setEnabled(!pending);
            row.setAlpha(pending ? 0.6f : 1f);
        }
    }

    private boolean isCurrent(DeviceAccount account) {
        // An empty current id matches no account, so an account with an empty userId is never
        // marked current.
        return !TextUtils.isEmpty(currentUserId)
                && currentUserId.equals(account.userId);
    }

    public void render() {
        // Clears every child and the tracked rows before rebuilding, so repeated calls never
        // duplicate cards.
        removeAllViews();
        rows.clear();
        Context ctx = getContext();
        for (DeviceAccount account : accounts) {
            // The current flag is captured per row for the click lambda, which ignores taps on the
            // current account; that row also gets no press effect.
            final boolean current = isCurrent(account);
            LinearLayout row = Ui.row(ctx);
            row.setMinimumHeight(Ui.dp(80));
            Ui.pad(row, 14, 12, 14, 12);
            row.setBackground(current
                    ? Ui.rounded(ACCENT_FILL, 14, ACCENT, 1)
                    : Ui.rounded(-1, 14, Tokens.BORDER_CARD, 1));
            row.setClickable(true);
            if (!current) Ui.pressEffect(row);
            row.setOnClickListener(v -> {
                if (!pending && !current && listener != null) {
                    listener.onSelect(account);
                }
            });

            ImageView avatar = LoginWidgets.avatar(ctx,
                    AvatarDrawable.forAccount(account), 48);
            row.addView(avatar, Ui.lp(48, 48));
            ImageLoader.load(avatar, account.avatarUrl,
                    AvatarDrawable.forAccount(account));

            LinearLayout body = Ui.column(ctx);
            LayoutParams bp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            bp.leftMargin = Ui.dp(12);
            TextView name = Ui.text(ctx, account.label(), 15,
                    Tokens.TEXT_PRIMARY, true);
            Ui.singleLineEllipsize(name);
            body.addView(name, LoginWidgets.lpMatchWrap());

            LinearLayout details = Ui.row(ctx);
            ImageView badge = Ui.image(ctx, Icons.provider(account.provider), 13);
            LayoutParams badgep = Ui.lp(13, 13);
            badgep.rightMargin = Ui.dp(5);
            details.addView(badge, badgep);
            // The current row shows the localized current-account label in place of the
            // last-active time.
            TextView sub = Ui.text(ctx, Icons.providerLabel(account.provider)
                            + " · " + (current
                            ? I18n.t("currentAccount")
                            : relativeTime(account.lastActiveAt)),
                    12, Tokens.TEXT_MUTED_42);
            Ui.singleLineEllipsize(sub);
            details.addView(sub, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            LoginWidgets.add(body, details, 3);
            row.addView(body, bp);

            if (current) {
                TextView check = Ui.text(ctx, "✓", 12, -1);
                check.setGravity(Gravity.CENTER);
                check.setBackground(Ui.circle(ACCENT));
                LayoutParams cp = Ui.lp(22, 22);
                cp.leftMargin = Ui.dp(12);
                row.addView(check, cp);
            } else if (removable) {
                TextView remove = Ui.text(ctx, I18n.t("removeFromDevice"),
                        12, LoginWidgets.TEXT_34);
                Ui.pad(remove, 8, 8, 0, 8);
                remove.setClickable(true);
                remove.setOnClickListener(v -> {
                    if (listener != null) listener.onRemove(account);
                });
                LayoutParams rp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                rp.leftMargin = Ui.dp(12);
                row.addView(remove, rp);
            }

            rows.add(row);
            LoginWidgets.add(this, row, 12);
        }
        // Applies the stored pending flag to the freshly built rows.
        setPending(pending);
    }

    /** Short relative label for a last-active timestamp. */
    static String relativeTime(long timestamp) {
        long now = System.currentTimeMillis();
        long elapsed = now - timestamp;
        // A zero or negative timestamp, and anything under one minute, reads as "just now". A
        // future timestamp gives a negative elapsed value and so lands here too.
        if (timestamp <= 0 || elapsed < 60_000) return I18n.t("justNow");
        // Each step uses floor division: 5,400,000 ms elapsed is 90 minutes, then 1 hour, giving
        // hoursAgo with count 1. 72 hours becomes daysAgo with count 3, and days is the largest
        // unit.
        long minutes = elapsed / 60_000;
        if (minutes < 60) {
            return I18n.t("minutesAgo", "count", minutes);
        }
        long hours = minutes / 60;
        if (hours < 24) return I18n.t("hoursAgo", "count", hours);
        long days = hours / 24;
        return I18n.t("daysAgo", "count", days);
    }
}
