/*
 * Keeps one floating account ball above the activity's content and lets the user drag it, snap it
 * to the nearest side edge, and tap it to open a small menu of account actions. attach() builds
 * the views into the decor view, and position, docking and menu state then live in fields shared
 * by the touch, layout and timer callbacks. measure() must run after layout and before any
 * positioning, because every coordinate is computed from the inset-bounded box it fills in. Each
 * move ends in applyTransform(), which places the ball by translation and moves the open menu
 * along with it.
 */
package com.mivivan.sdk.ui.floatbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.session.GuestAccount;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.ui.account.AccountCenterDialog;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draggable floating ball that snaps to the left or right edge, docks after a delay
 * and opens a small account menu on tap.
 */
public final class FloatBar {

    /**
     * Single shared instance; Root reaches it through get() to route touches back here.
     */
    private static final FloatBar INSTANCE = new FloatBar();
    private static final String TAG = "FloatBar";

    /**
     * Preference key for the last snapped position, saved as dp offsets from the top-left of the
     * usable box.
     */
    private static final String PREF_POS = "floatBarPos";

    private static final int BALL_DP = 52;
    private static final int ICON_DP = 38;
    private static final int RING_DP = 2;
    private static final int RING_DOCKED_DP = 1;
    private static final int DOT_DP = 14;
    private static final int DOT_BORDER_DP = 2;
    private static final int DOT_OFFSET_DP = 1;
    private static final int EDGE_DP = 16;
    private static final int DOCK_SHIFT_DP = 40;
    private static final int DEFAULT_Y_DP = 300;
    private static final int MENU_GAP_DP = 10;
    private static final int MENU_WIDTH_DP = 240;
    private static final int MOVE_THRESHOLD_DP = 6;
    private static final int DRAG_OVERSHOOT_DP = 20;
    /**
     * Duration in milliseconds of the snap, dock and menu-follow animations.
     */
    private static final int MOTION_MOVE = 220;

    private static final PathInterpolator EASE = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);

    private static final int BALL_DOCKED_FILL = Color.argb(242, 255, 255, 255);
    private static final int RING_BRAND = Ui.alpha(Tokens.BRAND, 0.35f);
    private static final int RING_BRAND_DOCKED = Ui.alpha(Tokens.BRAND, 0.25f);
    private static final int RING_GUEST = Ui.alpha(Tokens.WARNING, 0.5f);
    private static final int RING_GUEST_DOCKED = Ui.alpha(Tokens.WARNING, 0.35f);
    private static final int MENU_FILL = Color.argb(247, 255, 255, 255);

    private Activity activity;
    private Root root;
    private FrameLayout bar;
    private View ring;
    private FrameLayout ball;
    private View dot;
    private LinearLayout menu;
    private ImageView providerIcon;

    /** Area inside the system window insets in which the ball may be placed. */
    private int boxLeft;
    private int boxTop;
    private int boxWidth;
    private int boxHeight;
    private int ballWidth;
    private int ballHeight;

    /**
     * Top-left of the ball itself in root coordinates, not counting the ring padding or the
     * docking shift, which applyTransform() adds.
     */
    private int posX;
    private int posY;
    /**
     * Holds either "left" or "right"; it sets the snap column, the docking direction and which
     * side the menu opens on.
     */
    private String side = "left";
    private boolean visible;
    private boolean docked;
    private boolean menuVisible;
    private boolean guest;
    private boolean dragging;
    private boolean moved;
    /** Whether the menu was open when the current touch started. */
    private boolean menuWasOpen;
    /**
     * Pixel values of EDGE_DP and DOCK_SHIFT_DP, filled in by measure().
     */
    private int edge;
    private int dockShift;

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN, so drag deltas stay correct while the
     * ball itself moves under it.
     */
    private float startX;
    private float startY;
    /**
     * Ball position at touch start; a tap restores it and a drag adds the finger delta to it.
     */
    private int originX;
    private int originY;
    /**
     * Pending dock callback, kept so that clearDockTimer() can remove it from the root's queue.
     */
    private Runnable dockTask;
    private FloatBar() {
    }

    public static FloatBar get() {
        return INSTANCE;
    }

    /** Adds the floating ball (initially hidden) to the activity's decor view. */
    public void attach(Activity target) {
        // A null activity leaves any existing ball untouched.
        if (target == null) {
            return;
        }
        // Re-attaching to the same live window is a no-op, so calling this from each onResume
        // doesn't rebuild the views.
        if (root != null && activity == target && root.isAttachedToWindow()) {
            return;
        }
        if (root != null) {
            // Moving to a different activity first tears down the old views, because views belong
            // to one window's context.
            detach();
        }
        activity = target;
        View decor = target.getWindow().getDecorView();
        if (!(decor instanceof ViewGroup)) {
            return;
        }
        build(target);
        ((ViewGroup) decor).addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Starts hidden; setVisible(true) must be called to show it, and refresh() only updates
        // the colours and icons.
        root.setVisibility(View.GONE);
        refresh();
        // Root has no size until its first layout pass, so measuring and restoring the saved
        // position wait for this posted callback; the null check covers a detach() in between.
        root.post(() -> {
            if (root == null) {
                return;
            }
            measure();
            restorePosition();
            scheduleDock();
        });
    }

    /** Shows or hides the floating ball; hiding also closes the menu without animation. */
    public void setVisible(boolean nextVisible) {
        if (root == null) {
            visible = false;
            return;
        }
        // Returns early only when both the flag and the actual view visibility already match, so a
        // root that was hidden some other way is still shown again.
        if (nextVisible == visible && root.getVisibility() == (nextVisible ? View.VISIBLE : View.GONE)) {
            return;
        }
        visible = nextVisible;
        if (nextVisible) {
            root.setVisibility(View.VISIBLE);
            // Waits a frame so measure() sees the laid-out size, then re-snaps in case the window
            // changed while hidden and restarts the dock countdown.
            root.post(() -> {
                if (root == null || !visible) {
                    return;
                }
                measure();
                snap(false);
                scheduleDock();
            });
            return;
        }
        // Hiding stops any pending dock and drag, and closes the menu instantly rather than with
        // the pop-out animation, since the root disappears at once.
        clearDockTimer();
        dragging = false;
        if (menuVisible) {
            menuVisible = false;
            menu.animate().cancel();
            menu.setVisibility(View.GONE);
        }
        bar.animate().cancel();
        root.setVisibility(View.GONE);
    }

    public boolean isVisible() {
        // True only when the flag, the view's presence and its real visibility agree.
        return visible && root != null && root.getVisibility() == View.VISIBLE;
    }

    /** Removes the floating ball from its window and drops all view references. */
    public void detach() {
        clearDockTimer();
        if (root != null) {
            bar.animate().cancel();
            menu.animate().cancel();
            // Removes the root from whatever parent holds it, so this works even when the
            // activity's window is already gone.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        root = null;
        bar = null;
        ring = null;
        ball = null;
        dot = null;
        menu = null;
        providerIcon = null;
        activity = null;
        visible = false;
        menuVisible = false;
        dragging = false;
    }

    /** Updates ring colour, notice dot and login provider icon from the current session. */
    public void refresh() {
        if (root == null) {
            return;
        }
        User user = SessionManager.get().user();
        // The guest state is stored because applyDockedLook() and switchAccount() also read it.
        guest = GuestAccount.isGuest(user);
        applyDockedLook();
        // Guests always see the notice dot; other users see it only when the app info reports an
        // account notice.
        boolean dotVisible = guest || Sdk.get().appInfo().accountNotice();
        dot.setBackground(Ui.circle(guest ? Tokens.WARNING : Tokens.BRAND, Color.WHITE, 2));
        dot.setVisibility(dotVisible ? View.VISIBLE : View.GONE);
        providerIcon.setImageResource(providerIconRes(user));
    }

    // ---------------------------------------------------------------- 构建

    private static final class Root extends FrameLayout {
        private final FloatBar hostFloatBar;

        Root(Context context) {
            super(context);
            this.hostFloatBar = get();
            // Not clickable, so touches that miss the ball and menu go on to the activity's own
            // views.
            setClickable(false);
            setFocusable(false);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Runs before children get the event, so an outside tap closes the menu and still
            // reaches whatever lies underneath.
            hostFloatBar.closeFromOutside(event);
            return super.dispatchTouchEvent(event);
        }
    }

    private void build(Context context) {
        root = new Root(context);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        bar = new FrameLayout(context);
        bar.setClipChildren(false);
        bar.setClipToPadding(false);
        // The bar is 2 * RING_DP larger than the ball (56dp for a 52dp ball) so the ring view
        // drawn behind the ball shows as a 2dp border around it.
        root.addView(bar, Ui.flp(BALL_DP + RING_DP * 2, BALL_DP + RING_DP * 2, Gravity.START | Gravity.TOP));

        ring = new View(context);
        // The ring fills the bar (-1 is MATCH_PARENT); only its stroke shows around the centred
        // ball.
        bar.addView(ring, Ui.flp(-1, -1, Gravity.CENTER));

        ball = new FrameLayout(context);
        ball.setBackground(Ui.circle(Color.WHITE));
        ball.setElevation(Ui.dpf(6));
        bar.addView(ball, Ui.flp(BALL_DP, BALL_DP, Gravity.CENTER));

        ImageView logo = Ui.image(context, Brand.ball(), ICON_DP);
        ball.addView(logo, Ui.flp(ICON_DP, ICON_DP, Gravity.CENTER));

        dot = new View(context);
        // Notice dot sits at the top-end corner of the ball, inset by 1dp from the top and end.
        FrameLayout.LayoutParams dotLp = Ui.flp(14, 14, Gravity.END | Gravity.TOP);
        Ui.margins(dotLp, 0, 1, 1, 0);
        ball.addView(dot, dotLp);

        // Touches on the bar drive dragging, tapping and menu toggling; see onBallTouch().
        bar.setOnTouchListener(this::onBallTouch);

        menu = buildMenu(context);
        menu.setVisibility(View.GONE);
        // Menu and bar both sit at the top-start corner and are placed only by translation, which
        // hit() relies on.
        root.addView(menu, Ui.flp(240, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP));

        // Reacts only when the root's size changes, such as on rotation or a window resize, and
        // not on every layout pass.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                onResize();
            }
        });
    }

    /**
     * Builds one horizontal pill of four items: account (highlighted, with the login provider
     * avatar), switch account, support and collapse.
     */
    private LinearLayout buildMenu(Context context) {
        LinearLayout menu = Ui.row(context);
        menu.setGravity(Gravity.CENTER_VERTICAL);
        menu.setBackground(Ui.rounded(MENU_FILL, 99));
        menu.setElevation(Ui.dpf(8));
        Ui.pad(menu, 10, 8, 10, 8);
        menu.setClickable(true);  // taps on the menu background must not fall through

        providerIcon = new ImageView(context);
        providerIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout avatar = Ui.frame(context);
        avatar.setBackground(Ui.circle(Color.WHITE, Tokens.BORDER_LIGHT, 1));
        avatar.addView(providerIcon, Ui.flp(14, 14, Gravity.CENTER));

        menu.addView(menuItem(context, avatar, I18n.t("floatAccount"), true, false,
                view -> goAccountCenter()));
        menu.addView(menuItem(context, glyph(context, "⇄"), I18n.t("floatSwitch"), false, true,
                view -> switchAccount()));
        menu.addView(menuItem(context, glyph(context, "🎧"), I18n.t("floatSupport"), false, true,
                view -> goSupport()));
        menu.addView(menuItem(context, glyph(context, "◖"), I18n.t("floatCollapse"), false, true,
                view -> collapseNow()));
        return menu;
    }

    private FrameLayout glyph(Context context, String symbol) {
        TextView text = Ui.text(context, symbol, 13, Tokens.TEXT_MUTED_60);
        text.setGravity(Gravity.CENTER);
        FrameLayout circle = Ui.frame(context);
        circle.setBackground(Ui.circle(Tokens.FILL_LIGHT));
        circle.addView(text, Ui.flp(-2, -2, Gravity.CENTER));
        return circle;
    }

    /**
     * Builds a 48dp-wide column of a 26dp icon over a one-line label; leadingGap adds 8dp before
     * every item but the first.
     */
    private View menuItem(Context context, View icon, String label, boolean primary,
                          boolean leadingGap, View.OnClickListener onClick) {
        LinearLayout item = Ui.column(context);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(item, 0, 6, 0, 6);
        if (primary) {
            item.setBackground(Ui.rounded(Tokens.FILL_BRAND_06, 14));
        }
        item.setClickable(true);
        item.setOnClickListener(onClick);

        LinearLayout.LayoutParams lp = Ui.lp(48, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (leadingGap) {
            lp.setMarginStart(Ui.dp(8));
        }
        item.setLayoutParams(lp);

        item.addView(icon, Ui.lp(26, 26));
        TextView text = Ui.text(context, label, 10, primary ? Tokens.TEXT_PRIMARY : Tokens.TEXT_MUTED_60);
        Ui.singleLineEllipsize(text);
        if (primary) {
            Ui.weight(text, 600);
        }
        LinearLayout.LayoutParams textLp = Ui.lp(-2, -2);
        textLp.topMargin = Ui.dp(4);
        item.addView(text, textLp);
        return item;
    }

    private int providerIconRes(User user) {
        int id = Icons.provider(user == null ? "" : user.loginMethod());
        // When the provider lookup gives back the same resource as the ball logo, a generic
        // account drawable is used so the menu avatar doesn't repeat the ball's logo.
        return id == Brand.ball() ? R.drawable.yxd_login_account : id;
    }

    // ---------------------------------------------------------------- 位置

    private void measure() {
        edge = Ui.dp(EDGE_DP);
        dockShift = Ui.dp(DOCK_SHIFT_DP);
        int width = root.getWidth();
        int height = root.getHeight();
        // Before the first layout the root reports 0, so the screen size stands in until a real
        // measurement exists.
        if (width <= 0) {
            width = Ui.screenWidth();
        }
        if (height <= 0) {
            height = Ui.screenHeight();
        }
        int left = 0, top = 0, right = 0, bottom = 0;
        // Insets are read defensively; if they can't be read the box spans the whole root.
        try {
            WindowInsets insets = root.getRootWindowInsets();
            if (insets != null) {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
        } catch (Exception ignored) {
        }
        boxLeft = left;
        boxTop = top;
        // Usable box is the root minus system bars on each side, floored at 0; e.g. a 1080 x 2400
        // root with 72px top and 126px bottom insets gives a 1080 x 2202 box starting at y 72.
        boxWidth = Math.max(0, width - left - right);
        boxHeight = Math.max(0, height - top - bottom);
        // The last known positive ball size is kept, with the 52dp default used only until the
        // ball has been laid out.
        if (ball.getWidth() > 0) {
            ballWidth = ball.getWidth();
        }
        if (ball.getHeight() > 0) {
            ballHeight = ball.getHeight();
        }
        if (ballWidth <= 0) {
            ballWidth = Ui.dp(BALL_DP);
        }
        if (ballHeight <= 0) {
            ballHeight = Ui.dp(BALL_DP);
        }
    }

    private int minY() {
        return boxTop + edge;
    }

    private int maxY() {
        // Lowest allowed top edge of the ball, kept at or below minY() so clamp() still has a
        // valid range when the box is tiny.
        return Math.max(minY(), boxTop + boxHeight - ballHeight - edge);
    }

    private int snapX(String newSide) {
        // At density 3 (edge 48px, ball 156px) with a 1080px box, left snaps to x 48 and right to
        // 1080 - 156 - 48 = 876.
        return "left".equals(newSide) ? boxLeft + edge : boxLeft + boxWidth - ballWidth - edge;
    }

    private String snapSide(int x) {
        // Compares the ball's centre with the box's centre; e.g. x 500 with a 156px ball gives
        // centre 578, past 540, so the side is "right".
        return x - boxLeft + ballWidth / 2f < boxWidth / 2f ? "left" : "right";
    }

    /**
     * When docked, the ball slides 40dp outward past its snap column, so part of it hangs off the
     * screen edge.
     */
    private int dockShiftFor() {
        if (!docked) {
            return 0;
        }
        return "left".equals(side) ? -dockShift : dockShift;
    }

    private boolean releasedBeyondEdge() {
        // True when the drag left the ball outside either snap column, i.e. within the overshoot
        // zone pointerMove() permits.
        return posX < snapX("left") || (ballWidth > 0 && posX > snapX("right"));
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    /**
     * Default is the left edge 300dp below the top of the box; saved values override it only where
     * present.
     */
    private void restorePosition() {
        posX = snapX("left");
        posY = boxTop + Ui.dp(DEFAULT_Y_DP);
        side = "left";
        JSONObject position = Prefs.getJson(PREF_POS);
        if (position != null) {
            // The saved y is a dp offset from the box top; 0 or missing keeps the default height.
            double saveY = position.optDouble("y", 0);
            if (saveY > 0) {
                posY = boxTop + Ui.dp((float) saveY);
            }
            // The saved x only decides the side: its pixel value is compared with half the box
            // width and the exact x is never restored.
            float xDp = (float) position.optDouble("x", 0);
            float savedX = Ui.dpf(xDp);
            if (savedX > boxWidth / 2f) {
                side = "right";
            }
        }
        // Clamped so a position saved on a taller screen still lands inside the current box.
        posY = clamp(posY, minY(), maxY());
        posX = snapX(side);
        snap(false);
    }

    private void savePosition() {
        JSONObject json = new JSONObject();
        try {
            // Stored as dp relative to the box so it carries across densities; e.g. posY 948 with
            // boxTop 72 at density 3 saves y = 292.
            json.put("x", Math.round((posX - boxLeft) / Ui.density()));
            json.put("y", Math.round((posY - boxTop) / Ui.density()));
        } catch (JSONException ignored) {
        }
        Prefs.putJson(PREF_POS, json);
    }

    private void onResize() {
        // During a drag the finger owns the position, so a resize is left for the release to
        // resolve.
        if (root == null || dragging) {
            return;
        }
        measure();
        snap(false);
    }

    private void snap(boolean save) {
        // Side comes from where the ball is now, so a drag across the middle flips it; x then
        // snaps to that side's column and y is clamped.
        String newSide = snapSide(posX);
        side = newSide;
        posX = snapX(newSide);
        posY = clamp(posY, minY(), maxY());
        applyTransform(true);
        if (save) {
            savePosition();
        }
    }

    private void applyTransform(boolean timed) {
        if (bar == null) {
            return;
        }
        // The bar is offset by the ring padding so the ball inside it, not the bar's corner, lands
        // on posX/posY.
        int pad = Ui.dp(RING_DP);
        float tx = posX - pad + dockShiftFor();
        float ty = posY - pad;
        bar.animate().cancel();
        // Animates only for timed moves outside a drag and when reduce-motion is off; drag moves
        // follow the finger directly.
        boolean animate = timed && !dragging && !Anim.reduceMotion();
        if (animate) {
            // withEndAction(null) stops an end action left by an earlier animation of the bar from
            // running.
            bar.animate().translationX(tx).translationY(ty).setDuration(MOTION_MOVE).setInterpolator(EASE).withEndAction(null).start();
        } else {
            bar.setTranslationX(tx);
            bar.setTranslationY(ty);
        }
        // The open menu follows the ball with the same timing.
        if (menuVisible) {
            placeMenu(animate);
        }
    }

    private void placeMenu(boolean timed) {
        if (menu == null) {
            return;
        }
        int w = menu.getWidth(), h = menu.getHeight();
        // Before its first layout the menu has no size, so it is measured at its fixed 240dp width
        // to get the height needed for centring.
        if (w <= 0 || h <= 0) {
            menu.measure(View.MeasureSpec.makeMeasureSpec(Ui.dp(240), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            w = menu.getMeasuredWidth();
            h = menu.getMeasuredHeight();
        }
        // On the left side the menu starts 10dp right of the ball; on the right it ends 10dp left
        // of it, and either way it is vertically centred on the ball.
        float mx = "left".equals(side) ? posX + ballWidth + Ui.dp(10) : posX - Ui.dp(10) - w;
        float my = posY + ballHeight / 2f - h / 2f;
        // The pivot is on the edge facing the ball, so the pop animation grows out of the ball.
        menu.setPivotX("left".equals(side) ? 0f : w);
        menu.setPivotY(h / 2f);
        if (timed) {
            menu.animate().translationX(mx).translationY(my).setDuration(MOTION_MOVE).setInterpolator(EASE).start();
        } else {
            menu.setTranslationX(mx);
            menu.setTranslationY(my);
        }
    }

    private void setDocked(boolean next) {
        // Repeated calls with the same state do nothing, so the many setDocked(false) calls cost
        // nothing when already undocked.
        if (docked == next) {
            return;
        }
        docked = next;
        applyDockedLook();
        applyTransform(true);
    }

    private void applyDockedLook() {
        if (bar == null) {
            return;
        }
        // Guest sessions use the warning colour for the ring and others the brand colour, each
        // paler when docked.
        int ringColor = guest ? (docked ? RING_GUEST_DOCKED : RING_GUEST)
                : (docked ? RING_BRAND_DOCKED : RING_BRAND);
        // Docked look: 1dp ring, slightly translucent fill and 85% alpha on the whole bar.
        ring.setBackground(Ui.circle(Color.TRANSPARENT, ringColor, docked ? 1 : RING_DP));
        ball.setBackground(Ui.circle(docked ? BALL_DOCKED_FILL : Color.WHITE));
        bar.setAlpha(docked ? 0.85f : 1f);
    }

    private void clearDockTimer() {
        if (dockTask != null && root != null) {
            root.removeCallbacks(dockTask);
        }
        dockTask = null;
    }

    private void scheduleDock() {
        // Each call restarts the 3 second countdown rather than adding a second one.
        clearDockTimer();
        if (root == null) {
            return;
        }
        dockTask = () -> {
            dockTask = null;
            // Conditions are checked again when the timer fires, since the menu may have opened or
            // a drag started after it was posted.
            if (root != null && visible && !menuVisible && !dragging) {
                setDocked(true);
            }
        };
        root.postDelayed(dockTask, 3000);
    }

    private void collapseNow() {
        // The menu closes without rescheduling the dock, because docking happens right away below.
        closeMenu(false);
        snap(true);
        clearDockTimer();
        setDocked(true);
    }

    // ---------------------------------------------------------------- 拖动

    private boolean onBallTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true on ACTION_DOWN is what makes the bar receive the MOVE, UP and CANCEL
            // events that follow.
            case MotionEvent.ACTION_DOWN:
                pointerDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                pointerMove(event);
                return true;
            case MotionEvent.ACTION_UP:
                pointerUp();
                return true;
            case MotionEvent.ACTION_CANCEL:
                pointerCancel();
                return true;
            default:
                return false;
        }
    }

    private void pointerDown(MotionEvent event) {
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            // Stops ancestors, such as scrolling containers, from taking over the gesture once the
            // ball has been touched.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        dragging = true;
        moved = false;
        // Records whether this touch began with the menu open, so a tap on the ball closes the
        // menu instead of reopening it.
        menuWasOpen = menuVisible;
        if (menuWasOpen) {
            closeMenu(false);
        }
        startX = event.getRawX();
        startY = event.getRawY();
        originX = posX;
        originY = posY;
        clearDockTimer();
        bar.animate().cancel();
        // The ball comes out of its docked position as soon as it is touched.
        setDocked(false);
    }

    private void pointerMove(MotionEvent event) {
        if (!dragging) {
            return;
        }
        float dx = event.getRawX() - startX;
        float dy = event.getRawY() - startY;
        // Moving more than 6dp on either axis turns the gesture into a drag; smaller jitter still
        // counts as a tap.
        if (Math.abs(dx) > Ui.dp(MOVE_THRESHOLD_DP) || Math.abs(dy) > Ui.dp(MOVE_THRESHOLD_DP)) {
            moved = true;
        }
        // horizontally the ball may be dragged slightly past the edges
        int maxOvershoot = Ui.dp(DRAG_OVERSHOOT_DP);
        int clampedX = clamp(Math.round(originX + dx), boxLeft - maxOvershoot,
                boxLeft + boxWidth - ballWidth + maxOvershoot);
        posX = clampedX;
        // Vertically the ball stays between the top and bottom margins of the box, with no
        // overshoot.
        posY = clamp(Math.round(originY + dy), minY(), boxTop + boxHeight - ballHeight - edge);
        applyTransform(false);
    }

    private void pointerUp() {
        if (!dragging) {
            return;
        }
        dragging = false;
        // Tap: any sub-threshold jitter is undone, then the menu opens, or, if this tap just
        // closed it, the dock countdown restarts.
        if (!moved) {
            posX = originX;
            posY = originY;
            applyTransform(false);
            if (!menuWasOpen) {
                openMenu();
            } else {
                scheduleDock();
            }
            return;
        }
        // released past an edge: dock immediately instead of waiting for the timer
        boolean beyond = releasedBeyondEdge();
        snap(true);
        if (beyond) {
            clearDockTimer();
            setDocked(true);
        } else {
            scheduleDock();
        }
    }

    private void pointerCancel() {
        if (!dragging) {
            return;
        }
        dragging = false;
        // A cancelled gesture is treated as a finished drag: snap, save and restart the countdown.
        snap(true);
        scheduleDock();
    }

    // ---------------------------------------------------------------- 菜单

    private void openMenu() {
        // The open menu keeps the ball undocked; the timer is stopped and scheduleDock() skips
        // docking while menuVisible is set.
        clearDockTimer();
        setDocked(false);
        menuVisible = true;
        // Refreshes the ring, dot and provider icon so the menu reflects the current session each
        // time it opens.
        refresh();
        menu.animate().cancel();
        // Placed at its final spot without animation before popping in, so it doesn't slide in
        // from an old position.
        placeMenu(false);
        Anim.menuPopIn(menu);
    }

    private void closeMenu(boolean scheduleDock) {
        // A second close, for example from both the outside tap and the ball, does nothing.
        if (!menuVisible) {
            return;
        }
        menuVisible = false;
        Anim.menuPopOut(menu, null);
        if (scheduleDock) {
            scheduleDock();
        }
    }

    /** Closes the open menu when a touch starts outside both the ball and the menu. */
    private void closeFromOutside(MotionEvent event) {
        // Only the start of a gesture counts, so a drag that merely crosses outside doesn't close
        // the menu.
        if (!menuVisible || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return;
        }
        // Touches on the ball are left to pointerDown(), which handles closing itself, and touches
        // on the menu go to its items.
        if (hit(bar, event) || hit(menu, event)) {
            return;
        }
        closeMenu(true);
    }

    private static boolean hit(View v, MotionEvent e) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Event coordinates are in root space, and bar and menu are placed by translation, so both
        // layout position and translation are removed to get view-local coordinates.
        float x = e.getX() - v.getLeft() - v.getTranslationX();
        float y = e.getY() - v.getTop() - v.getTranslationY();
        return x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight();
    }

    private void goAccountCenter() {
        leaveTo("");
    }

    private void goSupport() {
        leaveTo("support");
    }

    private void switchAccount() {
        // Guests are sent to the guest binding page, other users to account switching.
        leaveTo(guest ? "guestBind" : "switch");
    }

    /** Hides the ball and opens the account center on the given page. */
    private void leaveTo(String route) {
        // The activity is captured before the ball is hidden, and the dialog opens only if that
        // activity is still running.
        final Activity current = activity;
        setVisible(false);
        if (current == null || current.isFinishing() || current.isDestroyed()) {
            YxdLog.LogErr(TAG, "menu action skipped: activity gone");
            return;
        }
        AccountCenterDialog.open(current, route);
    }
}
