package com.mivivan.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivan.sdk.core.Sdk;

/**
 * Global blocking spinner: a full-screen scrim with a centred spinner (and an optional message)
 * drawn into the top visible window. It eats every tap until hidden. Safe to call from any
 * thread; hiding when nothing is shown does nothing.
 */
public final class LoadingOverlay {
    private LoadingOverlay() { }

    /** The overlay while shown; only touched on the main thread. */
    private static View current;

    public static void showLoading() { showLoading(null); }

    /** Shows the overlay, replacing one already shown. */
    public static void showLoading(String message) {
        Sdk.get().runOnMain(() -> {
            remove();
            Activity a = Sdk.get().activity();
            if (a == null || a.isFinishing()) return;
            // Drawn into the top window, like SdkToast, so it covers any SDK overlay showing.
            View decor = TopWindow.decorView(a);
            if (!(decor instanceof ViewGroup)) return;
            Context c = decor.getContext();

            FrameLayout scrim = new FrameLayout(c);
            scrim.setBackgroundColor(Tokens.SCRIM_SHEET);
            // Clickable so taps stop here instead of reaching the screen beneath.
            scrim.setClickable(true);
            scrim.setElevation(Ui.dpf(28));

            LinearLayout box = Ui.column(c);
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setBackground(Ui.rounded(Tokens.TOAST_BG, Tokens.RADIUS_CONTROL));
            Ui.pad(box, 20, 18, 20, 18);
            ProgressBar spinner = new ProgressBar(c);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            box.addView(spinner, Ui.lp(36, 36));
            if (!TextUtils.isEmpty(message)) {
                TextView text = Ui.text(c, message, 13f, Color.WHITE);
                text.setGravity(Gravity.CENTER);
                text.setMaxWidth((int) (Ui.screenWidth() * 0.6f));
                LinearLayout.LayoutParams lp = Ui.lp(Ui.WRAP, Ui.WRAP);
                lp.topMargin = Ui.dp(12);
                box.addView(text, lp);
            }
            scrim.addView(box, Ui.flp(Ui.WRAP, Ui.WRAP, Gravity.CENTER));
            ((ViewGroup) decor).addView(scrim, new FrameLayout.LayoutParams(Ui.MATCH, Ui.MATCH));
            current = scrim;
        });
    }

    public static void hideLoading() {
        Sdk.get().runOnMain(LoadingOverlay::remove);
    }

    private static void remove() {
        View v = current;
        current = null;
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }
}
