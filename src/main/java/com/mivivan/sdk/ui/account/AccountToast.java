/*
 * Toast bar that shows a message with an optional action link, fades in, and hides itself after a
 * delay. show() replaces the content and restarts the timer, hideTask fades it out, runAction()
 * runs the stored action and hides at once, and cancel() hides without animation. Each path that
 * ends the toast clears pendingAction.
 */
package com.mivivan.sdk.ui.account;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Ui;

/** Toast：消息文本，可带动作按钮。 */
final class AccountToast extends LinearLayout {

    private final TextView message;
    private final TextView action;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the exact callback that show
     * posted.
     */
    private final Runnable hideTask = this::hide;
    private Runnable pendingAction;

    AccountToast(Context c) {
        super(c);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(Ui.rounded(AccountWidgets.TOAST_FILL, 10f));
        setElevation(Ui.dpf(24f));
        Ui.pad(this, 16f, 10f, 16f, 10f);
        setVisibility(View.GONE);
        setAlpha(0f);

        message = AccountWidgets.text(c, "", 12.5f, -1, 400);
        message.setGravity(Gravity.CENTER);
        // Caps the message at 80% of the screen width less 32dp, which matches the 16dp left and
        // right padding.
        message.setMaxWidth((int) (Ui.screenWidth() * 0.8f) - Ui.dp(32f));
        addView(message, Ui.lp(-2, -2));

        action = AccountWidgets.text(c, "", 12.5f, AccountWidgets.TOAST_ACTION, 700);
        LinearLayout.LayoutParams al = Ui.lp(-2, -2);
        al.leftMargin = Ui.dp(12f);
        action.setLayoutParams(al);
        action.setClickable(true);
        action.setVisibility(View.GONE);
        action.setOnClickListener(v -> runAction());
        addView(action);
    }

    void show(String text, long durationMs, String actionLabel, Runnable actionRunnable) {
        removeCallbacks(hideTask);
        message.setText(text == null ? "" : text);
        pendingAction = actionRunnable;
        // The action shows only with both a runnable and a non-empty label; a runnable with an
        // empty label is stored but gets no visible button.
        boolean hasAction = pendingAction != null && !TextUtils.isEmpty(actionLabel);
        action.setText(hasAction ? actionLabel : "");
        action.setVisibility(hasAction ? View.VISIBLE : View.GONE);
        animate().cancel();
        // If already visible, it snaps to full opacity without fading again, which also undoes a
        // fade-out stopped by animate().cancel().
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            setAlpha(0f);
            animate().alpha(1f).setDuration(300).start();
        } else {
            setAlpha(1f);
        }
        // Zero or negative durations fall back to 2000ms.
        long dur = durationMs <= 0 ? 2000 : durationMs;
        postDelayed(hideTask, dur);
    }

    private void runAction() {
        if (pendingAction == null) return;
        removeCallbacks(hideTask);
        Runnable run = pendingAction;
        // Cleared before running so a second tap cannot run it twice; the toast then hides at once
        // without fading.
        pendingAction = null;
        setVisibility(View.GONE);
        setAlpha(0f);
        run.run();
    }

    private void hide() {
        // Cleared as the fade starts, so taps during the 300ms fade-out do nothing.
        pendingAction = null;
        animate().alpha(0f).setDuration(300).withEndAction(() -> {
            setVisibility(View.GONE);
            setAlpha(0f);
        }).start();
    }

    void cancel() {
        removeCallbacks(hideTask);
        pendingAction = null;
        setVisibility(View.GONE);
    }
}
