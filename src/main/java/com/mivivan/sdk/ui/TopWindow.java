package com.mivivan.sdk.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-window registry. Every overlay is its own full-screen Dialog window; this tracks their decor
 * views in show order so callers can find the topmost one to draw into, falling back to the host
 * activity's window when none is showing.
 */
public final class TopWindow {
    private TopWindow() { }

    /** Decor Views of the showing overlays, bottom → top. Re-push on show = raise to front. */
    private static final List<View> STACK = new ArrayList<>();

    /** Call on overlay show: removes it then appends, so it becomes the topmost registered. */
    public static void push(View decorView) {
        if (decorView == null) return;
        // Removing first means a repeated push moves the view to the top instead of adding a
        // duplicate.
        synchronized (STACK) { STACK.remove(decorView); STACK.add(decorView); }
    }

    /** Call on overlay dismiss: drops it from the stack, promoting whatever was below. */
    public static void pop(View decorView) {
        if (decorView == null) return;
        synchronized (STACK) { STACK.remove(decorView); }
    }

    /** Whether {@code decorView} is the current topmost overlay window. */
    public static boolean isTop(View decorView) {
        // Passing null removes the activity fallback, so only a registered overlay can count as
        // top.
        return decorView != null && decorView == decorView(null);
    }

    /**
     * Returns the topmost still-attached overlay decor that is NOT flagged pass-through. Falls back
     * to {@code activity}'s window decor when nothing qualifies. Returns null only if there's no
     * activity window either.
     */
    public static View decorView(Activity activity) {
        synchronized (STACK) {
            for (int i = STACK.size() - 1; i >= 0; i--) {
                View v = STACK.get(i);
                // Detached decors, such as those whose window is gone without a pop, are skipped,
                // as are pass-through windows.
                if (v == null || !v.isAttachedToWindow() || isPassThrough(v)) continue;
                return v;
            }
        }
        return (activity != null && activity.getWindow() != null) ? activity.getWindow().getDecorView() : null;
    }

    /** True when {@code v}'s host window is flagged FLAG_NOT_TOUCH_MODAL. */
    private static boolean isPassThrough(View v) {
        // Once attached, a decor view's layout params are its window's WindowManager.LayoutParams.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        return lp instanceof WindowManager.LayoutParams
                && (((WindowManager.LayoutParams) lp).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
    }
}
