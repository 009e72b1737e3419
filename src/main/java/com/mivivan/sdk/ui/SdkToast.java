package com.mivivan.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.Sdk;

/**
 * Small transient centered message. Centered pill, fades in ~500ms, holds, then fades out.
 * A single shared view: showing a new message dismisses the prior one.
 */
public final class SdkToast {
    private SdkToast() { }

    /**
     * At most one toast is tracked. A replaced toast keeps fading out on its own after current
     * moves on.
     */
    private static TextView current;     // the message view while shown
    private static Runnable hideTask;    // pending auto-hide

    /** Show a toast for 1s. */
    public static void show(String message) { show(message, 1000); }

    /**
     * Show {@code message} centered over the game for {@code durationMs}, then fade out. No-op for a
     * blank message. Re-showing replaces any prior toast.
     */
    public static void show(String message, long durationMs) {
        // A blank or null message returns before anything is posted to the main thread.
        if (message == null || message.trim().isEmpty()) return;
        Sdk.get().runOnMain(() -> {
            Activity a = Sdk.get().activity();
            // The activity is checked when the task runs on main, not when show() is called.
            if (a == null || a.isFinishing()) return;
            // Draw into the top visible window so the toast shows above any showing overlay.
            ViewGroup contentRoot = topWindowContent(a);
            if (contentRoot == null) return; // host window gone — drop the toast
            // Runs before the new view is added, so hide() fades the old toast and not this one.
            hide(); // drop the prior toast first

            TextView v = Ui.text(a, message, 13.3f, Color.WHITE);
            v.setGravity(Gravity.CENTER);
            v.setBackground(Ui.rounded(Tokens.TOAST_BG, 3.3f));
            Ui.pad(v, 13, 7, 13, 7);
            // For example, a 1080 px wide screen gives a maximum width of 864 px.
            v.setMaxWidth((int) (Ui.screenWidth() * 0.8f));   // 80% of screen width
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
            v.setLayoutParams(lp);
            // Raised so it draws over sibling content in the target window.
            v.setElevation(Ui.dpf(30));
            contentRoot.addView(v);
            current = v;

            Anim.fadeIn(v, Tokens.MOTION_TOAST_FADE);                      // 0 → 1, ~500ms
            // The runnable is kept in hideTask so a replacing show() can cancel it on this view.
            v.postDelayed(hideTask = SdkToast::hide, durationMs);
        });
    }

    /**
     * The view group to draw a toast into: the top visible window's decor, falling back to the host
     * activity's decor when no overlay is showing.
     */
    private static ViewGroup topWindowContent(android.app.Activity a) {
        View decor = TopWindow.decorView(a);
        if (decor instanceof ViewGroup) return (ViewGroup) decor;
        return null;
    }

    /** Fade out then remove (also used to drop a superseded toast). */
    public static void hide() {
        TextView v = current;
        // current is cleared before the fade, so a second hide() during the fade does nothing.
        current = null;
        if (v == null) return;                       // nothing shown
        if (hideTask != null) v.removeCallbacks(hideTask); // cancel pending auto-hide (replace path)
        Anim.fadeOut(v, Tokens.MOTION_TOAST_FADE, () -> {
            // The parent is read when the fade ends and may already be null.
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) parent.removeView(v);       // remove from the tree
        });
    }
}
