/*
 * Builds the views and animations for the checkout screens: a spinner, status rings and glyphs, a
 * progress track, the success and member marks with their halos, gems and sparks, and small vector
 * icons drawn on a fixed unit grid scaled to the view. Factory methods create a view, set its
 * layout params and often start an animator at once. Animators that loop or run a long time are
 * handed to a caller-supplied Animators collector so one cancelAll can stop them. Every timed
 * effect checks Anim.reduceMotion() and either uses a zero duration or skips the loop, so views
 * still end in a visible resting state. The custom View subclasses hold no state beyond their
 * paints and reusable geometry, apart from the progress fraction.
 */
package com.mivivan.sdk.ui.pay;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless drawing widgets used by the checkout screens - the spinner, the status rings, the success
 * and member marks with their sparkles/gems, the progress track, and the small icon views (padlock,
 * product gem, crown).
 */
final class CheckoutWidgets {

    /**
     * The private constructor keeps the class from being instantiated; everything is reached
     * through the static factories and nested view classes.
     */
    private CheckoutWidgets() {
    }

    /**
     * Spinning arc - base ring + a 90° bright arc, rotated by an 800ms spin animation.
     */
    static SpinnerView spinner(Context ctx, boolean success, Animators animators) {
        // Both ring colours use the same alpha and differ only in RGB, so the success and normal
        // spinners have the same translucency.
        int base = success ? Color.argb(0x38, 0xe0, 0x89, 0x2a)
                : Color.argb(0x38, 0x63, 0x5b, 0xff);
        int topArc = success ? CheckoutStyle.TEXT_WARM : CheckoutStyle.ACCENT;
        SpinnerView v = new SpinnerView(ctx, base, topArc);
        // The WRAP_CONTENT values are placeholders that are then overwritten with a fixed 55-unit
        // size. A plain View's default measuring does not shrink to its content, so without the
        // fixed size the spinner would take the space its parent offers.
        v.setLayoutParams(Ui.flp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        v.getLayoutParams().width = CheckoutStyle.dpx(55);
        v.getLayoutParams().height = CheckoutStyle.dpx(55);
        // The spin animator is registered so that Animators.cancelAll stops it. This method does
        // not itself check reduce motion.
        animators.add(Anim.spin(v, 800));
        return v;
    }

    /**
     * Draws a full translucent ring with a brighter quarter arc on top, reusing one RectF on each
     * draw so that onDraw allocates nothing.
     */
    static final class SpinnerView extends View {
        private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint top = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        SpinnerView(Context ctx, int baseColor, int topColor) {
            super(ctx);
            // Both paints share one stroke width, so the bright arc covers the base ring exactly
            // and does not show a band on either side.
            float strokeDp = Ui.dpf(CheckoutStyle.px(8));
            base.setStyle(Paint.Style.STROKE);
            base.setStrokeWidth(strokeDp);
            base.setColor(baseColor);
            top.setStyle(Paint.Style.STROKE);
            top.setStrokeWidth(strokeDp);
            top.setColor(topColor);
            // A BUTT cap ends the arc flat at its angles, so it spans exactly 90° with no rounded
            // overhang.
            top.setStrokeCap(Paint.Cap.BUTT);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A stroke is centred on its path, so the oval is inset by half the stroke width on
            // every side. For example, a 6 px stroke gives rect 3..w-3; without the inset the
            // outer half of the ring would be clipped at the view edges.
            float pad = Ui.dpf(CheckoutStyle.px(8)) / 2;
            rect.set(pad, pad, getWidth() - pad, getHeight() - pad);
            // The oval is drawn first so the arc paints over it. Canvas angles run clockwise from
            // three o'clock with y pointing down, so -135° is upper-left and the 90° sweep ends at
            // -45°, upper-right, which puts the arc centred on the top.
            canvas.drawOval(rect, base);
            // 90° arc starting at -135°
            canvas.drawArc(rect, -135f, 90f, false, top);
        }
    }

    /**
     * Status ring - circular FrameLayout with an optional centred glyph child.
     */
    static FrameLayout statusRing(Context ctx, int bgColor, View glyphChild) {
        // The ring has a fixed size of 210 units whatever it holds, so callers size its glyph to
        // fit inside it.
        FrameLayout ring = new FrameLayout(ctx);
        ring.setBackground(CheckoutStyle.circle(bgColor));
        ring.setLayoutParams(Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ring.getLayoutParams().width = CheckoutStyle.dpx(210);
        ring.getLayoutParams().height = CheckoutStyle.dpx(210);
        if (glyphChild != null) {
            // Centred FrameLayout params are applied only when the child has none, so a caller's
            // own params and gravity are kept.
            if (glyphChild.getLayoutParams() == null) {
                glyphChild.setLayoutParams(Ui.flp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
            // With a null glyphChild the method returns an empty coloured ring.
            ring.addView(glyphChild);
        }
        return ring;
    }

    /** Bold FrameLayout-centred glyph used in status rings. */
    static TextView ringGlyph(Context ctx, String s, int color, float spsize) {
        // Gravity.CENTER centres the text within the TextView's own bounds, while the FrameLayout
        // params centre the view itself within the ring.
        TextView glyph = CheckoutStyle.text(ctx, s, spsize, color, 900);
        glyph.setGravity(Gravity.CENTER);
        glyph.setLayoutParams(Ui.flp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return glyph;
    }

    /**
     * Pop-in scale animation: scale 0.72 → 1.06 → 1 and alpha 0 → 1 via keyframes at 0 / 0.6 / 1.
     */
    static void popIn(View v, int durationMs) {
        // The keyframe fractions are shares of the duration. With 500 ms the view reaches scale
        // 1.06 and full opacity at 300 ms, then settles to 1.0 over the last 200 ms.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                        Keyframe.ofFloat(0f, 0.72f),
                        Keyframe.ofFloat(0.6f, 1.06f),
                        Keyframe.ofFloat(1f, 1.0f)),
                PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                        Keyframe.ofFloat(0f, 0.72f),
                        Keyframe.ofFloat(0.6f, 1.06f),
                        Keyframe.ofFloat(1f, 1.0f)),
                PropertyValuesHolder.ofKeyframe(View.ALPHA,
                        Keyframe.ofFloat(0f, 0f),
                        Keyframe.ofFloat(0.6f, 1f),
                        Keyframe.ofFloat(1f, 1f)));
        // Under reduce motion the zero duration jumps straight to the final keyframes, scale 1 and
        // alpha 1, so the view still ends fully shown.
        a.setDuration(Anim.reduceMotion() ? 0 : durationMs);
        // the overshoot comes from the keyframes, so the interpolator stays linear
        a.setInterpolator(Anim.LINEAR);
        // The animator starts immediately and is not returned or registered anywhere, so callers
        // cannot cancel it through Animators.
        a.start();
    }

    /** Generic fade + slide-down accordion entry. */
    static void accordionDown(View v) {
        // The start values are set before animate() so the view begins hidden. A negative
        // translation places it above its resting spot, so it slides down to 0 while fading in.
        v.setAlpha(0f);
        v.setTranslationY(-Ui.dpf(CheckoutStyle.px(16)));
        v.animate().alpha(1f).translationY(0f)
                .setDuration(Anim.reduceMotion() ? 0 : 250).setInterpolator(CheckoutStyle.EASE).withEndAction(null).start();
    }

    /**
     * Rounded progress track with a fill that grows 0 → 100% over 1700ms.
     */
    static ProgressFillView progressTrack(Context ctx, Animators animators) {
        // The animator drives setFraction on every frame, and setFraction invalidates, so the fill
        // redraws as the fraction rises from 0 to 1.
        ProgressFillView v = new ProgressFillView(ctx);
        ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        // Under reduce motion the zero duration sets the fraction to 1 at once, so the track shows
        // full.
        a.setDuration(Anim.reduceMotion() ? 0 : 1700);
        a.setInterpolator(CheckoutStyle.EASE);
        a.addUpdateListener(anim -> v.setFraction((Float) anim.getAnimatedValue()));
        a.start();
        // Registered so cancelAll can stop it. No layout params are set here, so the caller must
        // size the track.
        animators.add(a);
        return v;
    }

    static final class ProgressFillView extends View {
        /**
         * Holds the share of the width to fill, from 0 to 1. It starts at 0, so before the first
         * update only the empty track is drawn.
         */
        private float fraction = 0;
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        ProgressFillView(Context ctx) {
            super(ctx);
            track.setColor(CheckoutStyle.TRACK);
            fill.setColor(CheckoutStyle.ACCENT);
        }

        void setFraction(float f) {
            fraction = f;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A corner radius of half the height gives both the track and the fill pill-shaped
            // ends.
            float radius = getHeight() / 2f;
            rect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(rect, radius, radius, track);
            // The fill is drawn after the track, from the left edge. For example, width 300 and
            // fraction 0.5 gives a 150-wide fill.
            rect.set(0, 0, getWidth() * fraction, getHeight());
            canvas.drawRoundRect(rect, radius, radius, fill);
        }
    }

    /**
     * Success state - pop-in white ✓ inside a green circle over a pulsing halo, plus two drifting gems.
     */
    static FrameLayout successMark(Context ctx, Animators animators) {
        FrameLayout mark = new FrameLayout(ctx);
        int size = CheckoutStyle.dpx(210);
        mark.setLayoutParams(Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mark.getLayoutParams().width = size;
        mark.getLayoutParams().height = size;
        // Reduce motion is read once and passed to both gems, so every part of this mark follows
        // the same setting.
        boolean rm = Anim.reduceMotion();

        // Halo: a translucent green circle that pulses outward.
        View halo = new View(ctx);
        halo.setBackground(CheckoutStyle.circle(CheckoutStyle.SUCCESS_HALO));
        // This static alpha is what shows under reduce motion. When the pulse runs, its 0.5→0
        // alpha replaces it on each frame.
        halo.setAlpha(0.18f);
        // The halo diameter is the mark size less 12 units on each side, which centres it inside
        // the 210 frame.
        int haloDiameter = size - CheckoutStyle.dpx(12) * 2;
        halo.setLayoutParams(new FrameLayout.LayoutParams(haloDiameter, haloDiameter, Gravity.CENTER));
        mark.addView(halo);
        if (!rm) {
            ObjectAnimator haloAnim = ObjectAnimator.ofPropertyValuesHolder(halo,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1.7f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1.7f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0.5f, 0f));
            haloAnim.setDuration(1400);
            haloAnim.setInterpolator(CheckoutStyle.EASE_OUT);
            // An infinite repeat never ends on its own, so registering it in Animators is the only
            // way it is stopped.
            haloAnim.setRepeatCount(ObjectAnimator.INFINITE);
            haloAnim.start();
            animators.add(haloAnim);
        }

        // Check mark pops in over 500ms
        TextView checkText = CheckoutStyle.text(ctx, "\u2713", 80f, Color.WHITE, 900);
        checkText.setGravity(Gravity.CENTER);
        checkText.setBackground(CheckoutStyle.circle(CheckoutStyle.SUCCESS));
        // Elevation raises the check circle above the halo so it casts a shadow over it.
        checkText.setElevation(Ui.dpf(8));
        // At 185 units the check circle is smaller than the 210 frame, which leaves room for the
        // halo and gems around it.
        int bg = CheckoutStyle.dpx(185);
        checkText.setLayoutParams(new FrameLayout.LayoutParams(bg, bg, Gravity.CENTER));
        mark.addView(checkText);
        // The pop-in is added last, after the view is in the frame, and plays on the check circle
        // alone, not the halo.
        popIn(checkText, 500);

        // Two gems drifting upward with different durations and delays.
        mark.addView(gem(ctx, 32, Gravity.BOTTOM | Gravity.START, CheckoutStyle.dpx(18), 0,
                1300, 0, animators, rm));
        // The two gems sit in opposite bottom corners with different sizes, periods (1300 and 1600
        // ms) and delays (0 and 300 ms), so their drifts stay out of step.
        mark.addView(gem(ctx, 26, Gravity.BOTTOM | Gravity.END, CheckoutStyle.dpx(24), CheckoutStyle.dpx(12),
                1600, 300, animators, rm));
        return mark;
    }

    /**
     * Gold member mark used in the success ring for upgrade mode. Renders a pulsing gold halo, a gold
     * gradient circle with a crown on top, and three twinkling sparks.
     */
    static FrameLayout memberMark(Context ctx, Animators animators) {
        FrameLayout mark = new FrameLayout(ctx);
        int size = CheckoutStyle.dpx(210);
        mark.setLayoutParams(Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mark.getLayoutParams().width = size;
        mark.getLayoutParams().height = size;
        // Layout matches successMark; only the colours, the slower halo, the crown and the sparks
        // differ.
        boolean rm = Anim.reduceMotion();

        // Pulsing gold halo.
        View halo = new View(ctx);
        halo.setBackground(CheckoutStyle.circle(CheckoutStyle.GOLD_HALO));
        halo.setAlpha(0.22f);
        int haloDiameter = size - CheckoutStyle.dpx(12) * 2;
        halo.setLayoutParams(new FrameLayout.LayoutParams(haloDiameter, haloDiameter, Gravity.CENTER));
        mark.addView(halo);
        if (!rm) {
            ObjectAnimator haloAnim = ObjectAnimator.ofPropertyValuesHolder(halo,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1.7f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1.7f),
                    PropertyValuesHolder.ofFloat(View.ALPHA, 0.5f, 0f));
            // A 2200 ms period pulses more slowly than the 1400 ms success halo.
            haloAnim.setDuration(2200);
            haloAnim.setInterpolator(CheckoutStyle.EASE_OUT);
            haloAnim.setRepeatCount(ObjectAnimator.INFINITE);
            haloAnim.start();
            animators.add(haloAnim);
        }

        FrameLayout ring = new FrameLayout(ctx);
        GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{
                CheckoutStyle.GOLD_LIGHT, CheckoutStyle.GOLD, CheckoutStyle.GOLD_DEEP});
        // With the OVAL shape the diagonal three-stop gradient fills a circle, not a rectangle.
        grad.setShape(GradientDrawable.OVAL);
        ring.setBackground(grad);
        ring.setElevation(Ui.dpf(8));
        int bg = CheckoutStyle.dpx(185);
        ring.setLayoutParams(new FrameLayout.LayoutParams(bg, bg, Gravity.CENTER));

        // Gold crown - a custom View drawing a crown path.
        CrownView crown = new CrownView(ctx);
        int crownSize = CheckoutStyle.dpx(96);
        crown.setLayoutParams(new FrameLayout.LayoutParams(crownSize, crownSize, Gravity.CENTER));
        // The crown is a child of the ring, so the pop-in on the ring scales and fades the crown
        // with it.
        ring.addView(crown);
        mark.addView(ring);
        popIn(ring, 500);

        // Three gold sparks twinkling with staggered delays.
        mark.addView(spark(ctx, 24, Gravity.TOP | Gravity.START, CheckoutStyle.dpx(4), CheckoutStyle.dpx(36), 0, animators, rm));
        // With the 1800 ms spark period, delays of 0, 600 and 1200 ms put the three twinkles a
        // third of a cycle apart.
        mark.addView(spark(ctx, 32, Gravity.TOP | Gravity.END, 0, CheckoutStyle.dpx(8), 600, animators, rm));
        mark.addView(spark(ctx, 18, Gravity.BOTTOM | Gravity.END, CheckoutStyle.dpx(16), CheckoutStyle.dpx(16), 1200, animators, rm));
        return mark;
    }

    /**
     * Fills a crown outline defined on a 24-unit grid, with a drop shadow below it.
     */
    static final class CrownView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        CrownView(Context ctx) {
            super(ctx);
            paint.setColor(CheckoutStyle.GOLD_CROWN);
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(Ui.dpf(CheckoutStyle.px(6)), 0, Ui.dpf(CheckoutStyle.px(4)),
                    CheckoutStyle.GOLD_CROWN_SHADOW);
            // A software layer is set because paint shadow layers on paths are not drawn by
            // hardware rendering on many Android versions.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // s maps the 24-unit grid onto the shorter side. For a 96×96 view s is 4, so the top
            // point (12, 5) lands at (48, 20). On a non-square view the crown sits in the top-left
            // square.
            float s = Math.min(w, h) / 24f;
            path.reset();
            // crown path on a 24-unit grid: M3.4 8.1 L7.8 11.8 L12 5 L16.2 11.8 L20.6 8.1 L18.7 18.5 L5.3 18.5 Z
            path.moveTo(3.4f * s, 8.1f * s);
            path.lineTo(7.8f * s, 11.8f * s);
            path.lineTo(12f * s, 5f * s);
            path.lineTo(16.2f * s, 11.8f * s);
            path.lineTo(20.6f * s, 8.1f * s);
            path.lineTo(18.7f * s, 18.5f * s);
            path.lineTo(5.3f * s, 18.5f * s);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Places a spark in a corner and, unless reduce motion is on, starts its endless twinkle.
     */
    private static View spark(Context ctx, float size, int gravity, int xMargin, int yMargin,
                               int delayMs, Animators animators, boolean rm) {
        SparkView s = new SparkView(ctx);
        int sz = CheckoutStyle.dpx(size);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz, gravity);
        // Only a START gravity gets a left margin; any other horizontal gravity, such as END, gets
        // the margin on the right. The TOP test below works the same way for the vertical margin.
        if ((gravity & Gravity.START) == Gravity.START) lp.leftMargin = xMargin;
        else lp.rightMargin = xMargin;
        if ((gravity & Gravity.TOP) == Gravity.TOP) lp.topMargin = yMargin;
        else lp.bottomMargin = yMargin;
        s.setLayoutParams(lp);
        // Under reduce motion the spark is returned at full alpha and scale with no animator, so
        // it stays visible and still.
        if (rm) return s;
        // The starting values match keyframe 0, so the spark does not show at full size and
        // opacity while its start delay runs.
        s.setAlpha(0.3f);
        s.setScaleX(0.7f);
        s.setScaleY(0.7f);
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(s,
            PropertyValuesHolder.ofKeyframe(View.ALPHA, Keyframe.ofFloat(0f, 0.3f), Keyframe.ofFloat(0.5f, 1f), Keyframe.ofFloat(1f, 0.3f)),
            PropertyValuesHolder.ofKeyframe(View.SCALE_X, Keyframe.ofFloat(0f, 0.7f), Keyframe.ofFloat(0.5f, 1.1f), Keyframe.ofFloat(1f, 0.7f)),
            PropertyValuesHolder.ofKeyframe(View.SCALE_Y, Keyframe.ofFloat(0f, 0.7f), Keyframe.ofFloat(0.5f, 1.1f), Keyframe.ofFloat(1f, 0.7f)));
        // At the halfway keyframe, 900 ms in, the spark peaks at alpha 1 and scale 1.1, then
        // returns to 0.3 and 0.7.
        a.setDuration(1800);
        a.setStartDelay(delayMs);
        a.setInterpolator(CheckoutStyle.EASE);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.start();
        animators.add(a);
        return s;
    }

    /**
     * Floating gem sparkle. A rotated gradient square that drifts upward and fades in/out on a loop.
     */
    private static View gem(Context ctx, float size, int gravity, int xMargin, int bottomMargin,
                             int durationMs, int delayMs, Animators animators, boolean rm) {
        View g = new View(ctx);
        // A square gradient view; the 45° rotation below turns it into a diamond.
        g.setBackground(CheckoutStyle.gradient(CheckoutStyle.GEM_START, CheckoutStyle.GEM_END, 8));
        int sz = CheckoutStyle.dpx(size);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(sz, sz, gravity);
        if ((gravity & Gravity.START) == Gravity.START) lp.leftMargin = xMargin;
        else lp.rightMargin = xMargin;
        lp.bottomMargin = bottomMargin;
        g.setLayoutParams(lp);
        g.setRotation(45f); // rotated gem: the square's diagonal points up
        // Under reduce motion the gem is hidden entirely, unlike the spark, which stays visible.
        if (rm) {
            g.setAlpha(0f);
            return g;
        }
        // Each loop moves from 24 units below the resting spot to 145 units above it; negative
        // translation is upward.
        float dy = Ui.dpf(CheckoutStyle.px(24));
        float up = -Ui.dpf(CheckoutStyle.px(145));
        // Alpha is zeroed before the start delay, so the delayed gem is not visible while it
        // waits.
        g.setAlpha(0f);
        // Alpha peaks at 30% of the loop and is back to 0 at the top, so the jump back to the
        // start position on each repeat is never seen.
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(g,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy, up),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.6f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.6f, 1f),
                PropertyValuesHolder.ofKeyframe(View.ALPHA,
                        Keyframe.ofFloat(0f, 0f), Keyframe.ofFloat(0.3f, 1f), Keyframe.ofFloat(1f, 0f)));
        a.setDuration(durationMs);
        a.setStartDelay(delayMs);
        a.setInterpolator(CheckoutStyle.EASE_OUT);
        a.setRepeatCount(ObjectAnimator.INFINITE);
        a.start();
        animators.add(a);
        return g;
    }

    /** 4-point sparkle path - used by the member mark. */
    static final class SparkView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        SparkView(Context ctx) {
            super(ctx);
            paint.setColor(CheckoutStyle.GOLD);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            path.reset();
            // Tips sit at the edge midpoints and the inner corners at 38% and 62% of each side.
            // For a 24 px view the top tip is (12, 0) and the next inner corner is (14.88, 9.12).
            path.moveTo(w * 0.5f, 0f);
            path.lineTo(w * 0.62f, h * 0.38f);
            path.lineTo(w, h * 0.5f);
            path.lineTo(w * 0.62f, h * 0.62f);
            path.lineTo(w * 0.5f, h);
            path.lineTo(w * 0.38f, h * 0.62f);
            path.lineTo(0f, h * 0.5f);
            path.lineTo(w * 0.38f, h * 0.38f);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /** Padlock outline glyph. */
    static final class LockIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF body = new RectF();
        private final Path shackle = new Path();

        /**
         * Only the paint style is set here; the stroke width depends on size, so it is set in
         * onSizeChanged.
         */
        LockIconView(Context ctx, int color) {
            super(ctx);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Geometry is built here, not in onDraw, so it is rebuilt only when the size changes. On
         * the 24-unit grid a 48 px view gives s = 2, a 4 px stroke and a body from (10, 20) to
         * (38, 42).
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            float s = Math.min(w, h) / 24f;
            paint.setStrokeWidth(2f * s);
            body.set(5f * s, 10f * s, 19f * s, 21f * s);
            shackle.reset();
            shackle.moveTo(8f * s, 10f * s);
            shackle.lineTo(8f * s, 7f * s);
            RectF arc = new RectF(8f * s, 3f * s, 16f * s, 11f * s);
            // The arc starts at 180° and sweeps 180° clockwise, tracing the top half of a circle
            // centred at (12, 7). forceMoveTo is false, so it joins the line coming up from (8,
            // 7).
            shackle.arcTo(arc, 180f, 180f, false);
            shackle.lineTo(16f * s, 10f * s);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The corner radius is recomputed from the current size and equals 2 grid units, the
            // same scale used in onSizeChanged.
            float r = Math.min(getWidth(), getHeight()) * 2f / 24f;
            canvas.drawRoundRect(body, r, r, paint);
            canvas.drawPath(shackle, paint);
        }
    }

    /** Faceted diamond gem. */
    static final class ProductGemView extends View {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint facet = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path outline = new Path();
        private final Path facets = new Path();

        ProductGemView(Context ctx) {
            super(ctx);
            fill.setStyle(Paint.Style.FILL);
            edge.setStyle(Paint.Style.STROKE);
            edge.setColor(Color.WHITE);
            edge.setStrokeJoin(Paint.Join.ROUND);
            facet.setStyle(Paint.Style.STROKE);
            facet.setColor(Color.argb(140, 255, 255, 255));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // A 48-unit grid scaled to the shorter side. The gradient runs corner to corner across
            // the whole view, not only the gem's bounds.
            float s = Math.min(w, h) / 48f;
            fill.setShader(new LinearGradient(0, 0, w, h,
                    Color.parseColor("#9fe6ff"), Color.parseColor("#5b8cff"),
                    Shader.TileMode.CLAMP));
            edge.setStrokeWidth(1.2f * s);
            facet.setStrokeWidth(1f * s);
            outline.reset();
            outline.moveTo(12f * s, 6f * s);
            outline.lineTo(36f * s, 6f * s);
            outline.lineTo(44f * s, 18f * s);
            outline.lineTo(24f * s, 42f * s);
            outline.lineTo(4f * s, 18f * s);
            outline.close();
            facets.reset();
            // Each moveTo starts an open subpath and none is closed, so only the stroked facet
            // lines appear, drawn over the filled outline.
            facets.moveTo(12f * s, 6f * s); facets.lineTo(20f * s, 18f * s); facets.lineTo(4f * s, 18f * s);
            facets.moveTo(36f * s, 6f * s); facets.lineTo(28f * s, 18f * s); facets.lineTo(44f * s, 18f * s);
            facets.moveTo(24f * s, 42f * s); facets.lineTo(20f * s, 18f * s); facets.lineTo(28f * s, 18f * s); facets.lineTo(24f * s, 42f * s);
            facets.moveTo(12f * s, 6f * s); facets.lineTo(24f * s, 18f * s);
            facets.moveTo(36f * s, 6f * s); facets.lineTo(24f * s, 18f * s);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The order matters: the fill goes first, then the white edge and the facet lines on
            // top, so the strokes are not covered.
            canvas.drawPath(outline, fill);
            canvas.drawPath(outline, edge);
            canvas.drawPath(facets, facet);
        }
    }

    /**
     * Collects started animators so a teardown can cancel them in one sweep.
     */
    static final class Animators {
        /**
         * Collects animators in the order they were added; the list is touched only by add and
         * cancelAll.
         */
        private final List<Animator> list = new ArrayList<>();

        void add(Animator a) {
            // Null is ignored, so callers can pass a possibly absent animator without checking.
            if (a != null) list.add(a);
        }

        void cancelAll() {
            for (Animator a : list) Anim.cancel(a);
            // The list is cleared after cancelling, so a second cancelAll does nothing and later
            // adds start a fresh batch.
            list.clear();
        }
    }
}
