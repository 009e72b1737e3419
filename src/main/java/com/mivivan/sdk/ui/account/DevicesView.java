/*
 * Lists the account's sessions from d.orderedSessions() as cards and rebuilds the whole list on
 * each update(). The current session gets a green outline and a badge, and every other session
 * gets a revoke action that calls d.revokeSession. A loading or empty line is added below the list
 * when it applies, and the revoke-others button looks disabled while d.revokingOthers is set.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.List;

import org.json.JSONObject;

final class DevicesView extends AccountView {
    private LinearLayout list;
    private TextView revokeOthers;

    DevicesView(AccountCenterDialog dialog, Context context) {
        super(dialog, context);
    }

    @Override String name() {
        return "devices";
    }

    @Override View build() {
        LinearLayout content = Ui.column(c);
        root = content;
        list = Ui.column(c);
        content.addView(list, Ui.lp(-1, -2));

        revokeOthers = AccountWidgets.dangerButton(c, HubView.t("revokeOthers"), 48, 13.5f, 700);
        ((LinearLayout.LayoutParams) revokeOthers.getLayoutParams()).topMargin = Ui.dp(12);
        revokeOthers.setOnClickListener(view -> d.revokeOthers());
        content.addView(revokeOthers);
        return content;
    }

    @Override void update() {
        // Rebuilding from scratch means a revoked session's row disappears without any per-row
        // bookkeeping.
        list.removeAllViews();
        List<JSONObject> sessions = d.orderedSessions();
        for (int i = 0; i < sessions.size(); i++) {
            View row = row(sessions.get(i));
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2);
            if (i > 0) lp.topMargin = Ui.dp(12);
            list.addView(row, lp);
        }
        // Before sessions load this shows "loading", even below rows that are already present.
        // After loading it shows "empty" only when there are no sessions.
        if (!d.sessionsLoaded || sessions.isEmpty()) {
            TextView state = AccountWidgets.text(c, HubView.t(d.sessionsLoaded
                    ? "empty" : "loading"), 12, Tokens.TEXT_MUTED_42, 400);
            state.setGravity(Gravity.CENTER);
            Ui.pad(state, 12, 30, 12, 30);
            LinearLayout.LayoutParams slp = Ui.lp(-1, -2);
            // The top margin is added only when rows sit above the placeholder, matching the 12dp
            // gap between rows.
            if (!sessions.isEmpty()) slp.topMargin = Ui.dp(12);
            list.addView(state, slp);
        }
        Ui.setEnabledLook(revokeOthers, !d.revokingOthers);
    }

    private View row(JSONObject session) {
        boolean current = AccountCenterDialog.sessionCurrent(session);
        String id = session.optString("session_id", "");
        // A row counts as pending only when it has a non-empty session_id equal to
        // d.revokingSessionId, so sessions without an id are never dimmed.
        boolean pending = !TextUtils.isEmpty(id) && id.equals(d.revokingSessionId);
        LinearLayout row = Ui.row(c);
        row.setMinimumHeight(Ui.dp(66));
        Ui.pad(row, 14, 13, 14, 13);
        row.setBackground(current
                ? Ui.rounded(AccountWidgets.SUCCESS_03, 14, Tokens.SUCCESS, 1.5f)
                : Ui.rounded(Color.WHITE, 14, Tokens.BORDER_CARD, 1));
        // A pending row is drawn at half opacity until d clears revokingSessionId and update()
        // rebuilds the list.
        row.setAlpha(pending ? 0.5f : 1f);

        FrameLayout icon = AccountWidgets.iconCircle(c, 40, AccountWidgets.FILL_05, 0, 0,
                d.deviceIcon(session), 22);
        icon.setBackground(Ui.rounded(AccountWidgets.FILL_05, 12));
        row.addView(icon, Ui.lp(40, 40));

        LinearLayout copy = Ui.column(c);
        LinearLayout.LayoutParams cl = Ui.lp(0, -2, 1);
        cl.leftMargin = Ui.dp(12);
        TextView name = AccountWidgets.text(c, d.deviceName(session), 13.5f, Tokens.TEXT_PRIMARY, 700);
        Ui.singleLineEllipsize(name);
        copy.addView(name, Ui.lp(-1, -2));
        TextView meta = AccountWidgets.text(c, d.deviceMeta(session), 11, AccountWidgets.TEXT_45, 400);
        Ui.singleLineEllipsize(meta);
        LinearLayout.LayoutParams ml = Ui.lp(-1, -2);
        ml.topMargin = Ui.dp(2);
        copy.addView(meta, ml);
        row.addView(copy, cl);

        // The current session gets a badge and no action, so it cannot be revoked from its own
        // row.
        if (current) {
            TextView badge = AccountWidgets.text(c, HubView.t("currentDevice"), 11, Tokens.SUCCESS, 700);
            LinearLayout.LayoutParams bl = Ui.lp(-2, -2);
            bl.leftMargin = Ui.dp(12);
            row.addView(badge, bl);
        } else {
            TextView action = AccountWidgets.text(c, HubView.t("revokeDevice"), 12, Tokens.BRAND_TEXT, 700);
            action.setGravity(Gravity.CENTER);
            // The 44dp minimums give a small text label a touch target large enough to press.
            action.setMinWidth(Ui.dp(44));
            action.setMinHeight(Ui.dp(44));
            action.setClickable(true);
            // The action is disabled while its session is being revoked, so pressing it again does
            // not send a second revoke.
            action.setEnabled(!pending);
            Ui.pressEffect(action);
            action.setOnClickListener(view -> d.revokeSession(session));
            LinearLayout.LayoutParams al = Ui.lp(-2, -2);
            al.leftMargin = Ui.dp(12);
            row.addView(action, al);
        }
        return row;
    }
}
