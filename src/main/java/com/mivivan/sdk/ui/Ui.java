/*
 * Builds the SDK's Android views, shape drawables and layout params, with every size given in dp
 * and converted through the density of the context that Sdk currently holds. The unit helpers (dp,
 * dpf, screen size) feed every other group: shapes use them for corner radii and strokes, and
 * lp/flp/size use them for widths and heights. The widget builders compose one another; button is
 * built from text, weight, rounded, lp, pad and pressEffect, and the named button styles restyle
 * its result. The class keeps no state, so every call reads the metrics again, and fixed fallback
 * values are used whenever the context is null.
 */
package com.mivivan.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivan.sdk.core.Sdk;

/**
 * Pure view-composition helpers for the SDK runtime, all in density-independent
 * (dp) units. Using dp anchors the layout to the physical size: the same panel
 * occupies the same real-world size on every device instead of growing with the
 * host's density.
 *
 * <p>{@link #dp}/{@link #screenWidth} read the metrics of the context provided by
 * {@link Sdk}, so dp is computed from the host's density.</p>
 */
public final class Ui {

    /**
     * MATCH and WRAP are the framework's negative sentinels (-1 and -2). lp, flp and size pass
     * them through unscaled, so callers can mix them with plain dp numbers.
     */
    public static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    public static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    private Ui() { }

    /** The SDK's current context, used as the source for layout metrics. */
    public static android.content.Context ctx() {
        return Sdk.get().context();
    }

    // ---------- density / units ----------

    public static float density() {
        android.content.Context c = ctx();
        // With no context, density is taken as 3, so dp(10) then returns 30 px.
        return c == null ? 3f : c.getResources().getDisplayMetrics().density;
    }

    public static int dp(float v) {
        // Rounds to the nearest pixel. For example, at density 2.625, dp(10) is 26.25, which
        // becomes 26.
        return Math.round(v * density());
    }

    public static float dpf(float v) {
        return v * density();
    }

    public static int screenWidth() {
        android.content.Context c = ctx();
        // Falls back to 1080 px when no context is available, matching the 3x density fallback
        // above.
        return c == null ? 1080 : c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeight() {
        android.content.Context c = ctx();
        return c == null ? 1920 : c.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isLandscape() {
        android.content.Context c = ctx();
        // Reports portrait (false) when there is no context.
        return c != null && c.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    // ---------- color ----------

    public static int alpha(int argb, float a) {
        // Replaces the colour's alpha channel outright and ignores its old alpha. For example, a =
        // 0.5 gives round(127.5) = 128. Values of a outside 0..1 are not clamped here.
        return Color.argb(Math.round(a * 255f),
                Color.red(argb), Color.green(argb), Color.blue(argb));
    }

    public static int rgba(int r, int g, int b, float a) {
        return Color.argb(Math.round(a * 255f), r, g, b);
    }

    // ---------- shape drawables ----------

    public static GradientDrawable rounded(int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        d.setCornerRadius(dpf(radiusDp));
        return d;
    }

    public static GradientDrawable rounded(int fill, float radiusDp, int stroke, float strokeDp) {
        GradientDrawable d = rounded(fill, radiusDp);
        // The stroke is at least 1 px, so a thin border cannot round away to nothing. For example,
        // 0.3dp at density 1 rounds to 0 and is raised to 1.
        d.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return d;
    }

    /** Top corners rounded only (used for the bottom-sheet panel). */
    public static GradientDrawable roundedTop(int fill, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fill);
        float r = dpf(radiusDp);
        // The radii array holds x/y pairs in the order top-left, top-right, bottom-right,
        // bottom-left. Only the first two corners get r, so only the top edge is rounded.
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        return d;
    }

    public static GradientDrawable circle(int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        return d;
    }

    public static GradientDrawable circle(int fill, int stroke, float strokeDp) {
        GradientDrawable d = circle(fill);
        d.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return d;
    }

    public static GradientDrawable pill(int fill) {
        // A 999dp radius is far beyond half the height of ordinary controls, which gives fully
        // rounded ends whatever the view's size.
        return rounded(fill, 999f);
    }

    public static GradientDrawable pill(int fill, int stroke, float strokeDp) {
        return rounded(fill, 999f, stroke, strokeDp);
    }

    public static GradientDrawable gradient(int start, int end, float radiusDp) {
        // Colours run diagonally from top-left to bottom-right; the radius is applied in dp like
        // in rounded.
        GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, new int[]{start, end});
        d.setCornerRadius(dpf(radiusDp));
        return d;
    }

    // ---------- layout params (dp inputs) ----------

    public static LinearLayout.LayoutParams lp(int w, int h) {
        // Only values other than the sentinels are scaled, so 0 stays 0, which flexSpacer relies
        // on. A caller cannot ask for -1dp or -2dp, because those values mean MATCH and WRAP.
        int ww = (w == MATCH || w == WRAP) ? w : dp(w);
        int hh = (h == MATCH || h == WRAP) ? h : dp(h);
        return new LinearLayout.LayoutParams(ww, hh);
    }

    public static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        LinearLayout.LayoutParams p = lp(w, h);
        // In a LinearLayout, weight shares out the space left after the fixed-size children are
        // measured.
        p.weight = weight;
        return p;
    }

    public static FrameLayout.LayoutParams flp(int w, int h, int gravity) {
        int ww = (w == MATCH || w == WRAP) ? w : dp(w);
        int hh = (h == MATCH || h == WRAP) ? h : dp(h);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ww, hh);
        p.gravity = gravity;
        return p;
    }

    /** Apply margins (dp) from the builder. */
    public static <T extends ViewGroup.MarginLayoutParams> T margins(T p, float l, float t, float r, float b) {
        // Returns the same params object typed as T, so it can wrap lp(...) or flp(...) inline.
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    /** Apply margins (dp) to an existing view in place. No-op if not margin-aware. */
    public static void margin(View v, float l, float t, float r, float b) {
        android.view.ViewGroup.LayoutParams p0 = v.getLayoutParams();
        // Only margin-aware params can hold margins. Views with no params, or with plain
        // ViewGroup.LayoutParams, are left unchanged.
        if (p0 instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) p0).setMargins(dp(l), dp(t), dp(r), dp(b));
            // Setting the params again is what makes the view request a new layout; changing the
            // margins in place alone would not.
            v.setLayoutParams(p0);
        }
    }

    public static void pad(View v, float l, float t, float r, float b) {
        v.setPadding(dp(l), dp(t), dp(r), dp(b));
    }

    /** Set fixed w/h (dp; MATCH/WRAP passthrough) in place, creating params if absent. */
    public static void size(View v, int w, int h) {
        android.view.ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) {
            // Creates plain params when the view has none; both dimensions are overwritten just
            // below. These params carry no margins, so a later margin() call on this view does
            // nothing.
            p = new android.view.ViewGroup.LayoutParams(0, 0);
        }
        p.width = (w == MATCH || w == WRAP) ? w : dp(w);
        p.height = (h == MATCH || h == WRAP) ? h : dp(h);
        v.setLayoutParams(p);
    }

    // ---------- containers ----------

    public static LinearLayout column(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout row(android.content.Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        // Rows centre their children vertically by default, so icons and text of different heights
        // line up.
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static FrameLayout frame(android.content.Context c) {
        return new FrameLayout(c);
    }

    /** A vertically-scrolling container with the given inner content. */
    public static ScrollView scroll(android.content.Context c, View inner) {
        ScrollView s = new ScrollView(c);
        s.setVerticalScrollBarEnabled(false);
        s.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // fillViewport stretches a shorter child to the viewport's height, so a flexSpacer inside
        // the child column can push trailing content to the bottom.
        s.setFillViewport(true);
        if (inner != null) {
            // A null inner view gives an empty scroll container that callers can fill later.
            s.addView(inner, new FrameLayout.LayoutParams(MATCH, WRAP));
        }
        return s;
    }

    public static View spacer(android.content.Context c, int heightDp) {
        View v = new View(c);
        v.setLayoutParams(lp(MATCH, heightDp));
        return v;
    }

    public static View flexSpacer(android.content.Context c) {
        View v = new View(c);
        // Height 0 with weight 1 makes this view take all the leftover height in a vertical
        // LinearLayout; it has no effect in other parents.
        v.setLayoutParams(lp(MATCH, 0, 1f));
        return v;
    }

    public static View divider(android.content.Context c, int color) {
        View v = new View(c);
        v.setBackgroundColor(color);
        v.setLayoutParams(lp(MATCH, WRAP));
        // The final height is set to one dp but at least one pixel. lp(MATCH, WRAP) is only used
        // to get a full-width params object.
        v.getLayoutParams().height = Math.max(1, dp(1));
        return v;
    }

    // ---------- text ----------

    public static TextView text(android.content.Context c, CharSequence text, float sizeSp, int color) {
        return text(c, text, sizeSp, color, false);
    }

    public static TextView text(android.content.Context c, CharSequence text, float sizeSp,
                                int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(text);
        // Sizes are in sp, so text also follows the user's font-scale setting, unlike dp sizes.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        // Removes the extra ascent/descent padding, so the view's height tracks the line height
        // and fixed-height buttons centre their text accurately.
        t.setIncludeFontPadding(false);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /**
     * CSS numeric font-weight emulation: >=700 -> DEFAULT_BOLD, 500-699 ->
     * sans-serif-medium, <500 -> DEFAULT.
     */
    public static TextView weight(TextView t, int w) {
        // Thresholds are checked from the top down. For example, 600 falls through to
        // sans-serif-medium and 400 resets to DEFAULT.
        if (w >= 700) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        } else if (w >= 500) {
            t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        } else {
            t.setTypeface(Typeface.DEFAULT);
        }
        return t;
    }

    /** Line spacing as a multiplier of the default line height. */
    public static void lineHeight(TextView t, float multiplier) {
        // The added spacing is 0 and the multiplier scales the font's natural line height.
        t.setLineSpacing(0f, multiplier);
    }

    /**
     * CSS unitless {@code line-height} emulation (multiplier x the text's font size).
     * API28+ uses {@code setLineHeight}; earlier levels fall back to a spacing
     * multiplier. Call after the text size is set.
     */
    public static void cssLineHeight(TextView t, float multiplier) {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            // getTextSize is already in pixels, which is why the text size must be set first. For
            // example, 14sp at density 3 is 42 px, and a multiplier of 1.5 gives 63 px.
            t.setLineHeight(Math.round(t.getTextSize() * multiplier));
        } else {
            // Below API 28 the multiplier applies to the font's natural line height, not to the
            // text size, so the result can differ slightly from newer devices.
            t.setLineSpacing(0f, multiplier);
        }
    }

    /**
     * Monospace typeface at the given weight. API28+ creates the exact weight;
     * earlier levels use bold MONOSPACE for >=700, plain MONOSPACE otherwise.
     */
    public static Typeface monospace(int weight) {
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            // The three-argument create picks an exact numeric weight such as 500, with italic
            // off.
            return Typeface.create(Typeface.MONOSPACE, weight, false);
        }
        return weight >= 700 ? Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                : Typeface.MONOSPACE;
    }

    /**
     * CSS {@code white-space:nowrap; overflow:hidden; text-overflow:ellipsis}:
     * single line + END ellipsize.
     */
    public static void singleLineEllipsize(TextView t) {
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
    }

    // ---------- interactive primitives ----------

    public static ImageView image(android.content.Context c, int drawableRes, int sizeDp) {
        ImageView iv = new ImageView(c);
        // Resource id 0 is never valid, so it means "no image", and the view is returned without
        // content.
        if (drawableRes != 0) {
            iv.setImageResource(drawableRes);
        }
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is square, with the same dp value used for both sides.
        iv.setLayoutParams(lp(sizeDp, sizeDp));
        return iv;
    }

    public static ImageView image(android.content.Context c, android.graphics.drawable.Drawable d,
                                  int sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(d);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(lp(sizeDp, sizeDp));
        return iv;
    }

    /** Filled rounded button, full width with the given height in dp. */
    public static TextView button(android.content.Context c, CharSequence label, int fill,
                                  int textColor, float radiusDp, int heightDp) {
        TextView b = text(c, label, 14f, textColor);
        weight(b, 600);
        b.setGravity(Gravity.CENTER);
        b.setBackground(rounded(fill, radiusDp));
        b.setLayoutParams(lp(MATCH, heightDp));
        b.setClickable(true);
        b.setFocusable(true);
        // Only horizontal padding is added; vertical centring comes from the fixed height and the
        // CENTER gravity.
        pad(b, 12f, 0f, 12f, 0f);
        pressEffect(b);
        return b;
    }

    /** Brand fill, white text, with elevation. */
    public static TextView primaryButton(android.content.Context c, CharSequence label) {
        // -1 is opaque white in ARGB (0xFFFFFFFF), used here as the text colour.
        TextView b = button(c, label, Tokens.BRAND, -1, 12f, 50);
        b.setElevation(dpf(4));
        return b;
    }

    /** Dark button — full-width 46dp, no elevation. */
    public static TextView darkButton(android.content.Context c, CharSequence label) {
        return button(c, label, Tokens.TEXT_PRIMARY, -1, 12f, 46);
    }

    /** Secondary outline button: white fill + 1.5dp Tokens.BORDER_BUTTON border; no shadow. */
    public static TextView outlineButton(android.content.Context c, CharSequence label) {
        TextView b = button(c, label, -1, Tokens.TEXT_PRIMARY, 12f, 50);
        // Replaces the plain fill that button set with a white fill plus a stroke; the press
        // effect and sizing from button are kept.
        b.setBackground(rounded(-1, 12f, Tokens.BORDER_BUTTON, 1.5f));
        return b;
    }

    /** Inline text-link button: transparent, brand text color, 13.5sp. */
    public static TextView textButton(android.content.Context c, CharSequence label) {
        TextView b = text(c, label, 13.5f, Tokens.BRAND_TEXT);
        weight(b, 500);
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(lp(WRAP, WRAP));
        // Padding of 8dp on every side enlarges the touch area around the short label without a
        // visible background.
        pad(b, 8f, 8f, 8f, 8f);
        b.setClickable(true);
        pressEffect(b);
        return b;
    }

    /** CSS :disabled -> opacity .5. */
    public static void setEnabledLook(View v, boolean on) {
        v.setEnabled(on);
        // Only alpha marks the disabled state; the background and text colour are unchanged.
        v.setAlpha(on ? 1f : 0.5f);
    }

    /** Press-state emulation for :active. */
    public static void pressEffect(View v) {
        // Installing this replaces any touch listener already on the view. Returning false leaves
        // click handling to the view's own logic.
        v.setOnTouchListener((vv, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Only the press-down animation checks enabled; UP and CANCEL animate back to
                    // alpha 1 and scale 1 without checking it.
                    if (vv.isEnabled()) {
                        vv.animate().alpha(0.7f).scaleX(0.98f).scaleY(0.98f)
                                .setDuration(80).start();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    vv.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
            }
            return false; // let the click listener still fire
        });
    }

    // ---------- inputs ----------

    public static EditText input(android.content.Context c, CharSequence hint) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        e.setTextColor(Tokens.TEXT_PRIMARY);
        e.setHintTextColor(Tokens.TEXT_TERTIARY);
        e.setSingleLine(true);
        // The no-suggestions flag stops keyboards from offering suggestion candidates for this
        // field.
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        e.setBackground(rounded(-1, 12f, Tokens.BORDER_INPUT, 1.5f));
        e.setLayoutParams(lp(MATCH, 50));
        pad(e, 14f, 0f, 14f, 0f);
        e.setGravity(Gravity.CENTER_VERTICAL);
        e.setIncludeFontPadding(false);
        // Focus changes always pass error = false, so a border flagged through setInputState is
        // reset to the focus colour on the next focus change. Setting another focus listener on
        // the field replaces this one.
        e.setOnFocusChangeListener((v, hasFocus) -> setInputState(e, hasFocus, false));
        return e;
    }

    /** Recolor the border: brand color when focused or flagged, default otherwise. */
    public static void setInputState(EditText e, boolean focus, boolean error) {
        boolean on = focus || error;
        // A new drawable is built on every call, so the border colour never depends on a drawable
        // shared with another field.
        e.setBackground(rounded(-1, 12f,
                on ? Tokens.BRAND : Tokens.BORDER_INPUT, 1.5f));
    }

    /** Keep the cursor/selection when toggling show/hide. */
    public static void password(EditText e, boolean show) {
        // The cursor is read before setInputType, because changing the input type can reset the
        // selection. If there is no selection the value is -1, which the clamp below turns into 0.
        int sel = e.getSelectionEnd();
        e.setInputType((show ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD)
                | InputType.TYPE_CLASS_TEXT);
        // Password input types can switch the field's typeface, so it is set back to DEFAULT to
        // keep the font the same in both states.
        e.setTypeface(Typeface.DEFAULT);
        try {
            // The position is clamped to the range 0..length, and any exception is ignored so that
            // toggling visibility never fails.
            e.setSelection(Math.max(0, Math.min(sel, e.length())));
        } catch (Exception ignored) {
        }
    }

    public static void hideKeyboard(View anchor) {
        if (anchor == null) {
            return;
        }
        try {
            android.view.inputmethod.InputMethodManager imm =
                    (android.view.inputmethod.InputMethodManager)
                            anchor.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Flags 0 hide the keyboard with no conditions, using the anchor's window token.
                imm.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /** Focus the view and show the keyboard once it is laid out. */
    public static void showKeyboard(View target) {
        if (target == null) {
            return;
        }
        target.requestFocus();
        // showSoftInput is posted so that it runs after the current frame's work, once the view is
        // attached and focused. If it ran immediately, it could find no focused window.
        target.post(() -> {
            try {
                android.view.inputmethod.InputMethodManager imm =
                        (android.view.inputmethod.InputMethodManager)
                                target.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // SHOW_IMPLICIT asks for the keyboard as a non-forced request.
                    imm.showSoftInput(target, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }
            } catch (Exception ignored) {
            }
        });
    }

    // ---------- overlay / layer ----------

    public static View scrim(android.content.Context c, int color) {
        View v = new View(c);
        v.setBackgroundColor(color);
        // FrameLayout params of MATCH by MATCH make the scrim cover its whole overlay container.
        v.setLayoutParams(new FrameLayout.LayoutParams(MATCH, MATCH));
        return v;
    }

    public static void shadow(View v, float elevationDp) {
        v.setElevation(dpf(elevationDp));
    }

    /**
     * Both values are dp offsets for raiseLayer; the alert layer (64) sits above the challenge
     * layer (48).
     */
    public static final float Z_CHALLENGE_LAYER = 48f;
    public static final float Z_ALERT_LAYER = 64f;

    public static void raiseLayer(View v, float translationZDp) {
        if (v == null) {
            return;
        }
        v.setOutlineProvider(null);            // raise without casting a shadow
        // Translation Z adds to the view's elevation, and it is converted from dp like every other
        // size here.
        v.setTranslationZ(dpf(translationZDp));
    }

    /**
     * gone and show are inverses: gone(v, true) has the same effect as show(v, false). Both ignore
     * a null view.
     */
    public static void gone(View v, boolean gone) {
        if (v != null) {
            v.setVisibility(gone ? View.GONE : View.VISIBLE);
        }
    }

    public static void show(View v, boolean show) {
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static Activity activity(android.content.Context c) {
        // Only a direct Activity is returned from the context itself; any other context, including
        // a wrapper, falls back to the activity held by Sdk.
        if (c instanceof Activity) {
            return (Activity) c;
        }
        return Sdk.get().activity();
    }

    public static int statusBarHeight(android.content.Context c) {
        int result = 0;
        try {
            // Looks up the framework dimen by name; 0 means it was not found. A null context or
            // any failure is caught, and the result stays 0 px.
            int resId = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resId > 0) {
                result = c.getResources().getDimensionPixelSize(resId);
            }
        } catch (Exception ignored) {
        }
        return result;
    }
}
