package com.mivivan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivivan.sdk.utils.YxdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the SDK's full-screen overlays. A transparent full-screen {@link Dialog} whose content
 * is a {@link FrameLayout} filled with a scrim color; content gravity/size is decided by the subclass.
 *
 * <p>Showing overlays are tracked so {@link #anyShowing()} / {@link #showingCount()} can report
 * presence, and each overlay's decor view is registered with {@link TopWindow} for stack order.
 */
public abstract class OverlayDialog extends Dialog {

    /** Called whenever the showing set changes (shown / dismissed). */
    public interface OverlayListener { void onOverlayChanged(boolean anyShowing); }

    /**
     * Guarded by synchronizing on the list itself. It holds strong references until dismiss()
     * removes an entry or pruneStale() drops it.
     */
    private static final List<OverlayDialog> SHOWING = new ArrayList<>();
    private static OverlayListener overlayListener;

    public static void setOverlayListener(OverlayListener listener) { overlayListener = listener; }

    /** Whether the SDK presently shows any overlay (stale entries are pruned first). */
    public static boolean anyShowing() {
        synchronized (SHOWING) { pruneStale(); return !SHOWING.isEmpty(); }
    }

    public static int showingCount() {
        synchronized (SHOWING) { pruneStale(); return SHOWING.size(); }
    }

    /**
     * Drops any tracked overlay that is no longer showing or whose host activity is finishing or
     * destroyed, so a leaked dialog can't keep {@link #anyShowing()} true.
     */
    private static void pruneStale() {
        // Walks backwards so that removing index i does not skip the entry that would shift into
        // it.
        for (int i = SHOWING.size() - 1; i >= 0; i--) {
            OverlayDialog d = SHOWING.get(i);
            if (d == null || d.isStale()) {
                SHOWING.remove(i);
                if (d != null) YxdLog.LogErr("OverlayDialog", "pruned stale overlay: " + d.getClass().getSimpleName());
            }
        }
    }

    private boolean isStale() {
        // An overlay is stale when it is not showing, has no activity, or its activity is
        // finishing or destroyed.
        return !(isShowing() && activity != null && !activity.isFinishing() && !activity.isDestroyed());
    }

    protected final Activity activity;
    protected FrameLayout root;
    private boolean dismissing;

    protected OverlayDialog(Activity activity) {
        // A translucent, titleless theme, so the scrim drawn by root is the only backdrop.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        // Not cancelable. The back key reaches onBackPressed(), which defers to onBackRequested().
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /** Scrim color for the whole backdrop; subclasses override to match their surface. */
    protected int scrimColor() { return Tokens.SCRIM_SHEET; }

    /** Content view built by the subclass; sized/gravity set via its own layout params. */
    protected abstract View createContent(Context context);

    /** Called when the backdrop outside the content area is tapped. Default no-op. */
    protected void onScrimTap() { }

    /** Called on back. Default dismisses; subclasses can gate. */
    protected void onBackRequested() { dismiss(); }

    /**
     * Whether the window is laid out in screen with transparent system bars and inherits the host's
     * system UI visibility plus the layout-stable/fullscreen flags. Default true.
     */
    protected boolean fullScreenFlags() { return true; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // The window stays transparent with no system dim. All dimming comes from root's
            // scrimColor().
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ADJUST_RESIZE shrinks the window for the keyboard, which keeps bottom-gravity
            // content above it. STATE_HIDDEN keeps the keyboard closed on show.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            window.setDimAmount(0f);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            if (fullScreenFlags()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
                // The display-cutout mode exists only from API 28.
                if (Build.VERSION.SDK_INT >= 28) {
                    window.getAttributes().layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                // Inherit the host's system-bar visibility and add the stable fullscreen layout flags.
                @SuppressWarnings("deprecation")
                int hostSbVis = activity.getWindow().getDecorView().getSystemUiVisibility();
                int layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // ORing with the host's flags keeps any bars the game has hidden still hidden
                // while the overlay shows.
                window.getDecorView().setSystemUiVisibility(hostSbVis | layoutFlags);
            }
        }

        root = new FrameLayout(getContext());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(scrimColor());
        // The clickable root consumes taps on the backdrop and routes them to onScrimTap().
        root.setClickable(true);
        root.setOnClickListener(v -> onScrimTap());

        View content = createContent(getContext());
        if (content != null) {
            // With no params of its own, content becomes a full-width, wrap-height sheet pinned to
            // the bottom.
            if (content.getLayoutParams() == null) {
                content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            // Clickable content consumes its own taps, so they never reach the scrim's click
            // listener.
            content.setClickable(true);
            root.addView(content);
        }

        setContentView(root);
    }

    @Override public void onBackPressed() {
        onBackRequested();
    }

    @Override public void show() {
        // Showing over a finishing or destroyed activity would fail, so this returns without
        // tracking.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            YxdLog.LogErr("OverlayDialog", "show skipped: activity gone");
            return;
        }
        // If show throws, nothing is tracked or pushed.
        try { super.show(); } catch (Exception e) { YxdLog.LogErr("OverlayDialog", "show failed: " + e); return; }
        // The contains check keeps a repeated show() from adding a duplicate entry.
        synchronized (SHOWING) { if (!SHOWING.contains(this)) SHOWING.add(this); }
        // Pushed after show, so the decor view is attached when TopWindow checks it.
        if (getWindow() != null) TopWindow.push(getWindow().getDecorView()); // foreground: registered last
        notifyOverlay();
    }

    @Override public void dismiss() {
        // dismissing is never reset, so the body of dismiss runs at most once per instance.
        if (dismissing) return; // re-entrancy guard
        dismissing = true;
        // A failed super.dismiss() is only logged. Untracking and notification still happen.
        try { if (isShowing()) { super.dismiss(); } } catch (Exception e) { YxdLog.LogErr("OverlayDialog", "dismiss failed: " + e); }
        synchronized (SHOWING) { SHOWING.remove(this); }
        if (getWindow() != null) TopWindow.pop(getWindow().getDecorView()); // last overlay gone → falls back to activity window
        notifyOverlay();
        onDismissed(); // runs last, after the overlay has been removed
    }

    /** True once {@link #dismiss()} has begun. Lets late callbacks skip touching a torn-down overlay. */
    public boolean isDismissing() { return dismissing; }

    /** Called once per dismiss (guarded). Subclasses release owned resources. */
    protected void onDismissed() { }

    private static void notifyOverlay() {
        // Read once into a local so a concurrent setOverlayListener(null) cannot cause a null
        // dereference. Listener exceptions are swallowed.
        OverlayListener l = overlayListener;
        if (l != null) try { l.onOverlayChanged(anyShowing()); } catch (Exception ignored) { }
    }

    /** Post onto the content root; no-op if it was never created. */
    protected void post(Runnable r, long delayMs) {
        if (root != null) root.postDelayed(r, delayMs);
    }

    /** True while this overlay is shown, not being dismissed, and its activity is not finishing. */
    public boolean isAlive() {
        // Unlike isStale(), this also treats a dismissing overlay as not alive. It does not check
        // isDestroyed().
        return !dismissing && isShowing() && activity != null && !activity.isFinishing();
    }
}
