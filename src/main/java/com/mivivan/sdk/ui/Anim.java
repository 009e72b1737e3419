package com.mivivan.sdk.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.mivivan.sdk.core.Sdk;

/**
 * The SDK's motions. Durations come from {@link Tokens}; with reduced motion every helper lands on
 * its end state at once (duration 0) and endless spins are not started.
 */
public final class Anim {

    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator EASE_OUT = new DecelerateInterpolator();
    private static final TimeInterpolator EASE_IN = new AccelerateInterpolator();
    private static final TimeInterpolator OVERSHOOT = new OvershootInterpolator();

    private Anim() { }

    /** True when the system animator duration scale is 0 (animations turned off). */
    public static boolean reduceMotion() {
        Context c = Sdk.get().context();
        // Without an SDK context the system setting can't be read, so motion stays on.
        return c != null && Settings.Global.getFloat(c.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
    }

    private static long duration(int ms) {
        return reduceMotion() ? 0 : ms;
    }

    /** Null-safe cancel, for animator fields that spin() may have left null. */
    public static void cancel(Animator a) {
        if (a != null) a.cancel();
    }

    /** Endless linear rotation of v, one turn per periodMs; null under reduced motion. */
    public static ValueAnimator spin(View v, int periodMs) {
        if (reduceMotion()) return null;
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.ROTATION, 0f, 360f);
        a.setDuration(periodMs);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setInterpolator(LINEAR);
        a.start();
        return a;
    }

    public static void fadeIn(View v, int durationMs) {
        v.setAlpha(0f);
        v.animate().alpha(1f).setStartDelay(0).setDuration(duration(durationMs))
                .setInterpolator(EASE_OUT).start();
    }

    public static void fadeOut(View v, int durationMs, Runnable end) {
        v.animate().alpha(0f).setStartDelay(0).setDuration(duration(durationMs))
                .setInterpolator(EASE_IN).withEndAction(end).start();
    }

    /**
     * Starts v from the given offset (px), scale and alpha 0 and eases it to its resting state.
     * The start delay and interpolator are set every time because a view's property animator
     * keeps them between animations.
     */
    private static ViewPropertyAnimator enter(View v, float dx, float dy, float scale, int ms) {
        v.setAlpha(0f);
        v.setTranslationX(dx);
        v.setTranslationY(dy);
        v.setScaleX(scale);
        v.setScaleY(scale);
        return v.animate().alpha(1f).translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                .setStartDelay(0).setDuration(duration(ms)).setInterpolator(EASE_OUT);
    }

    public static void dialogIn(View v) {
        enter(v, 0f, 0f, 0.96f, Tokens.MOTION_DIALOG_IN).start();
    }

    /** Bottom sheet: rises 48dp while fading in. end may be null. */
    public static void sheetIn(View v, Runnable end) {
        enter(v, 0f, Ui.dpf(48), 1f, Tokens.MOTION_SHEET_IN).withEndAction(end).start();
    }

    /** Top banner: drops in from 24dp above. */
    public static void bannerIn(View v) {
        enter(v, 0f, -Ui.dpf(24), 1f, Tokens.MOTION_BANNER_IN).start();
    }

    public static void bannerOut(View v, Runnable end) {
        v.animate().alpha(0f).translationY(-Ui.dpf(24)).setStartDelay(0)
                .setDuration(duration(Tokens.MOTION_BANNER_OUT)).setInterpolator(EASE_IN)
                .withEndAction(end).start();
    }

    /** Forward navigation: the new content comes in from the right. */
    public static void contentForward(View v) {
        enter(v, Ui.dpf(24), 0f, 1f, Tokens.MOTION_CONTENT).start();
    }

    public static void contentBack(View v) {
        enter(v, -Ui.dpf(24), 0f, 1f, Tokens.MOTION_CONTENT).start();
    }

    /**
     * Float-bar menu. Only alpha and scale move: the menu's translation is its position, and its
     * pivot is set by the caller.
     */
    public static void menuPopIn(View v) {
        v.setVisibility(View.VISIBLE);
        v.setAlpha(0f);
        v.setScaleX(0.9f);
        v.setScaleY(0.9f);
        v.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(0)
                .setDuration(duration(Tokens.MOTION_CONTENT)).setInterpolator(EASE_OUT).start();
    }

    /** Reverse of menuPopIn; the menu is GONE before end runs. end may be null. */
    public static void menuPopOut(View v, Runnable end) {
        v.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setStartDelay(0)
                .setDuration(duration(Tokens.MOTION_CONTENT)).setInterpolator(EASE_IN)
                .withEndAction(() -> {
                    v.setVisibility(View.GONE);
                    if (end != null) end.run();
                }).start();
    }

    /** Horizontal error shake (skipped under reduced motion). */
    public static void shake(View v) {
        if (reduceMotion()) return;
        float d = Ui.dpf(6);
        ObjectAnimator a = ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0f, -d, d, -d, d, 0f);
        a.setDuration(Tokens.MOTION_SHAKE);
        a.setInterpolator(LINEAR);
        a.start();
    }

    /** Provider badge: pops from nothing after MOTION_BADGE_DELAY with a slight overshoot. */
    public static void badgePop(View v) {
        v.setScaleX(0f);
        v.setScaleY(0f);
        v.animate().scaleX(1f).scaleY(1f)
                .setStartDelay(reduceMotion() ? 0 : Tokens.MOTION_BADGE_DELAY)
                .setDuration(duration(Tokens.MOTION_BADGE_POP)).setInterpolator(OVERSHOOT).start();
    }

    /** A typed code digit swells slightly and settles. */
    public static void codePop(View v) {
        v.setScaleX(1.12f);
        v.setScaleY(1.12f);
        v.animate().scaleX(1f).scaleY(1f).setStartDelay(0)
                .setDuration(duration(Tokens.MOTION_CODE_POP)).setInterpolator(EASE_OUT).start();
    }
}
