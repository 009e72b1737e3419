/*
 * Shows a modal alert with a "!" icon, a message, one action button and a close button. show() is
 * the only way to create it, since the constructor is private. It posts creation and display to
 * the UI thread, and createContent builds a centred white panel inside a full-screen frame. The
 * action button, the close button and a scrim tap each dismiss the alert, and only the action
 * button also runs the supplied Runnable.
 */
package com.mivivan.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

public final class NftAlertDialog extends OverlayDialog {
    private final String message;
    private final String actionLabel;
    private final Runnable action;

    private NftAlertDialog(Activity activity, String message, String actionLabel, Runnable action) {
        super(activity);
        this.message = message;
        this.actionLabel = actionLabel;
        this.action = action;
    }

    /**
     * Returns without showing anything when the activity is null or already finishing; otherwise
     * the dialog is built on the UI thread, so callers may call this from any thread.
     */
    public static void show(Activity activity, String message, String actionLabel, Runnable action) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> new NftAlertDialog(activity, message, actionLabel, action).show());
    }

    @Override protected View createContent(Context c) {
        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout panel = new FrameLayout(c);
        panel.setBackground(Ui.rounded(0xFFFFFFFF, 20));
        panel.setElevation(Ui.dpf(20));
        panel.setClickable(true); // Consume taps inside the alert.

        // The width is the screen width minus 68dp, capped at 310dp. On a 360dp-wide screen that
        // gives 292dp, and on any screen 378dp or wider the cap applies.
        FrameLayout.LayoutParams panelLayout = new FrameLayout.LayoutParams(
                Math.min(Ui.screenWidth() - Ui.dp(68), Ui.dp(310)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        panelLayout.gravity = Gravity.CENTER;
        root.addView(panel, panelLayout);

        LinearLayout body = Ui.column(c); body.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(body, 22, 30, 22, 26);
        panel.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView icon = AccountWidgets.text(c, "!", 30, Tokens.BRAND, 700);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.circle(0xFFFFFFFF, Tokens.BORDER_LIGHT, 1.5f));
        body.addView(icon, Ui.lp(56, 56));

        TextView text = AccountWidgets.text(c, message, 14, Tokens.TEXT_PRIMARY, 500);
        text.setGravity(Gravity.CENTER); Ui.lineHeight(text, 1.6f);
        LinearLayout.LayoutParams textLayout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.topMargin = Ui.dp(14); body.addView(text, textLayout);

        // A null actionLabel falls back to the localized nftOk text.
        TextView ok = AccountWidgets.brandButton(c, actionLabel != null ? actionLabel : I18n.t("nftOk"), 48, 15, 600);
        LinearLayout.LayoutParams okLayout = Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, 48);
        okLayout.topMargin = Ui.dp(14);
        body.addView(ok, okLayout);
        // Dismisses first and then runs the action if one was given, so the action runs after the
        // alert has closed.
        ok.setOnClickListener(v -> {
            dismiss();
            if (action != null) action.run();
        });

        TextView close = Ui.text(c, "×", 22, Tokens.TEXT_PRIMARY);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription(I18n.t("common.close"));
        close.setOnClickListener(v -> dismiss());
        // A 44dp square touch target pinned to the panel's top end corner; it has a content
        // description because its only text is a symbol.
        FrameLayout.LayoutParams closeLayout = new FrameLayout.LayoutParams(Ui.dp(44), Ui.dp(44));
        closeLayout.gravity = Gravity.END | Gravity.TOP;
        panel.addView(close, closeLayout);

        return root;
    }

    /**
     * Tapping outside the panel closes the alert without running the action.
     */
    @Override protected void onScrimTap() { dismiss(); }
}
