package com.mivivan.sdk.ui.account;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

/**
 * Component factories for the account center. Sizes are in dp. Buttons, field labels, hints and
 * error blocks carry LinearLayout.LayoutParams, because callers adjust their margins in place.
 */
final class AccountWidgets {
    /** Black at the named percentage, as in LoginWidgets (TEXT_55 is 55 % black). */
    static final int TEXT_26 = Ui.rgba(0, 0, 0, 0.26f);
    static final int TEXT_34 = Ui.rgba(0, 0, 0, 0.34f);
    static final int TEXT_38 = Ui.rgba(0, 0, 0, 0.38f);
    static final int TEXT_40 = Ui.rgba(0, 0, 0, 0.40f);
    static final int TEXT_44 = Ui.rgba(0, 0, 0, 0.44f);
    static final int TEXT_45 = Ui.rgba(0, 0, 0, 0.45f);
    static final int TEXT_48 = Ui.rgba(0, 0, 0, 0.48f);
    static final int TEXT_55 = Ui.rgba(0, 0, 0, 0.55f);
    static final int TEXT_66 = Ui.rgba(0, 0, 0, 0.66f);
    static final int FILL_03 = Ui.rgba(0, 0, 0, 0.03f);
    static final int FILL_04 = Ui.rgba(0, 0, 0, 0.04f);
    static final int FILL_05 = Ui.rgba(0, 0, 0, 0.05f);
    static final int BORDER_15 = Ui.rgba(0, 0, 0, 0.15f);
    static final int BORDER_18 = Ui.rgba(0, 0, 0, 0.18f);
    /** Tokens.BRAND / Tokens.SUCCESS / Tokens.WARNING at the named percentage. */
    static final int BRAND_02 = Ui.alpha(Tokens.BRAND, 0.02f);
    static final int BRAND_04 = Ui.alpha(Tokens.BRAND, 0.04f);
    static final int BRAND_07 = Ui.alpha(Tokens.BRAND, 0.07f);
    static final int BRAND_26 = Ui.alpha(Tokens.BRAND, 0.26f);
    static final int BRAND_45 = Ui.alpha(Tokens.BRAND, 0.45f);
    static final int BRAND_55 = Ui.alpha(Tokens.BRAND, 0.55f);
    static final int SUCCESS_03 = Ui.alpha(Tokens.SUCCESS, 0.03f);
    static final int WARN_FILL = Ui.alpha(Tokens.WARNING, 0.08f);
    static final int WARN_BORDER = Ui.alpha(Tokens.WARNING, 0.35f);
    static final int CARD_FILL = 0xFFFAFAFA;
    static final int SAVE_DISABLED = Ui.alpha(Tokens.BRAND, 0.40f);
    static final int ERROR_CONFIRM = Tokens.BRAND_TEXT;
    static final int TOAST_FILL = Tokens.TOAST_BG;
    static final int TOAST_ACTION = Tokens.BRAND;
    static final int ACTION_INK = Tokens.TEXT_PRIMARY;
    static final int BACK_INK = Tokens.TEXT_SECONDARY;

    private AccountWidgets() { }

    // ---------- text ----------

    /** Styled text; weight is a CSS font weight (see Ui.weight). */
    static TextView text(Context c, CharSequence text, float sizeSp, int color, int weight) {
        return Ui.weight(Ui.text(c, text, sizeSp, color), weight);
    }

    /** Sets the text and hides the view while it is empty. */
    static void setText(TextView view, String text) {
        view.setText(text == null ? "" : text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    static CharSequence html(String html) {
        if (html == null) return "";
        return Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(html);
    }

    /** Params of a full-width block with the given top and bottom margins. */
    private static LinearLayout.LayoutParams block(float top, float bottom) {
        return Ui.margins(Ui.lp(Ui.MATCH, Ui.WRAP), 0, top, 0, bottom);
    }

    /** Label above a field: 14dp above it, 6dp to the field. */
    static TextView fieldLabel(Context c, CharSequence label) {
        TextView view = text(c, label, 11.5f, Tokens.TEXT_SECONDARY, 400);
        view.setLayoutParams(block(14, 6));
        return view;
    }

    /** Password rule hint under a password field; coloured by hintState. */
    static TextView hint(Context c) {
        TextView view = text(c, "", 12f, Tokens.TEXT_SECONDARY, 400);
        Ui.lineHeight(view, 1.5f);
        view.setLayoutParams(block(6, 0));
        return view;
    }

    /** State values from AccountCenterDialog.passwordHintFor: "is-ok", "is-bad" or "". */
    static void hintState(TextView hint, String state) {
        hint.setTextColor("is-ok".equals(state) ? Tokens.SUCCESS
                : "is-bad".equals(state) ? Tokens.BRAND_TEXT : Tokens.TEXT_SECONDARY);
    }

    /** Centred notice line at the bottom of a hub; hidden until setText gives it text. */
    static TextView notice(Context c) {
        TextView view = text(c, "", 11.5f, Tokens.TEXT_SECONDARY, 400);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(block(10, 0));
        view.setVisibility(View.GONE);
        return view;
    }

    /** Brand-tinted error block; hidden until setText gives it text. */
    static TextView errorBlock(Context c) {
        TextView view = text(c, "", 12f, Tokens.BRAND_TEXT, 500);
        Ui.lineHeight(view, 1.4f);
        view.setBackground(Ui.rounded(Tokens.FILL_BRAND_06, 10, Tokens.BORDER_BRAND_30, 1));
        Ui.pad(view, 12, 9, 12, 9);
        view.setLayoutParams(block(0, 12));
        view.setVisibility(View.GONE);
        return view;
    }

    // ---------- inputs ----------

    static EditText input(Context c, String hint, int maxLength) {
        EditText input = Ui.input(c, hint);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        return input;
    }

    /** Error outline on or off; the next focus change repaints it from focus alone. */
    static void inputError(EditText input, boolean invalid) {
        Ui.setInputState(input, input.hasFocus(), invalid);
    }

    /**
     * Masks the input and lays a show/hide eye over its end; a tap on the eye only calls onToggle
     * (callers flip their flag and apply it with passwordReveal).
     */
    static FrameLayout passwordWrap(Context c, EditText input, Runnable onToggle) {
        FrameLayout wrap = new FrameLayout(c);
        wrap.setLayoutParams(Ui.lp(Ui.MATCH, Ui.WRAP));
        Ui.password(input, false);
        // 62dp on the right covers the 40dp eye, its 10dp margin and 12dp of room.
        Ui.pad(input, 14, 0, 62, 0);
        wrap.addView(input, new FrameLayout.LayoutParams(Ui.MATCH, Ui.dp(50)));
        ImageView eye = new ImageView(c);
        eye.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Ui.pad(eye, 10, 10, 10, 10);
        eye.setColorFilter(TEXT_40, PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams lp = Ui.flp(40, 40, Gravity.END | Gravity.CENTER_VERTICAL);
        lp.rightMargin = Ui.dp(10);
        wrap.addView(eye, lp);
        eyeIcon(eye, false);
        eye.setOnClickListener(v -> onToggle.run());
        return wrap;
    }

    /** Applies the reveal state to the input (only when it changes) and to the eye in wrap. */
    static void passwordReveal(FrameLayout wrap, EditText input, boolean reveal) {
        boolean shown = (input.getInputType() & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // Changing the input type restarts the keyboard, so it is left alone while it matches.
        if (shown != reveal) Ui.password(input, reveal);
        eyeIcon((ImageView) wrap.getChildAt(1), reveal);
    }

    private static void eyeIcon(ImageView eye, boolean reveal) {
        eye.setImageResource(reveal ? R.drawable.yxd_sdk_eye_on : R.drawable.yxd_sdk_eye_off);
        eye.setContentDescription(I18n.t(reveal ? "hidePassword" : "showPassword"));
    }

    static Typeface mono() {
        return Typeface.MONOSPACE;
    }

    // ---------- buttons ----------

    /** Full-width filled button of heightDp with LinearLayout.LayoutParams. */
    private static TextView filled(Context c, String label, int fill, int textColor, int heightDp,
                                   float textSp, int weight) {
        TextView b = Ui.button(c, label, fill, textColor, Tokens.RADIUS_CONTROL, heightDp);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        Ui.weight(b, weight);
        return b;
    }

    /** Primary call to action: brand fill, white text, raised. */
    static TextView brandButton(Context c, String label, int heightDp, float textSp, int weight) {
        TextView b = filled(c, label, Tokens.BRAND, Color.WHITE, heightDp, textSp, weight);
        b.setElevation(Ui.dpf(4));
        return b;
    }

    /** Destructive action: the darker brand red, white text. */
    static TextView dangerButton(Context c, String label, int heightDp, float textSp, int weight) {
        return filled(c, label, Tokens.BRAND_TEXT, Color.WHITE, heightDp, textSp, weight);
    }

    /** Neutral action on a light black-tinted fill (callers pass dark text). */
    static TextView blackButton(Context c, String label, int heightDp, float textSp, int weight,
                                int textColor) {
        return filled(c, label, Tokens.FILL_LIGHT, textColor, heightDp, textSp, weight);
    }

    static TextView outlineButton(Context c, String label, int heightDp, float textSp, int weight,
                                  int textColor) {
        TextView b = filled(c, label, Color.WHITE, textColor, heightDp, textSp, weight);
        b.setBackground(Ui.rounded(Color.WHITE, Tokens.RADIUS_CONTROL, Tokens.BORDER_BUTTON, 1.5f));
        return b;
    }

    /** Text-only button. */
    static TextView linkButton(Context c, String label, float textSp, int color, int weight) {
        TextView b = text(c, label, textSp, color, weight);
        b.setGravity(Gravity.CENTER);
        Ui.pad(b, 8, 6, 8, 6);
        b.setLayoutParams(Ui.lp(Ui.WRAP, Ui.WRAP));
        b.setClickable(true);
        Ui.pressEffect(b);
        return b;
    }

    // ---------- cards and rows ----------

    /** White rounded card, 12dp below the previous block; rows and dividers go inside. */
    static LinearLayout card(Context c) {
        LinearLayout card = Ui.column(c);
        card.setBackground(Ui.rounded(Color.WHITE, Tokens.RADIUS_CARD, Tokens.BORDER_CARD, 1));
        card.setClipToOutline(true);
        card.setLayoutParams(block(12, 0));
        return card;
    }

    static View rowDivider(Context c) {
        View v = Ui.divider(c, Tokens.BORDER_LIGHT);
        Ui.margin(v, 13, 0, 13, 0);
        return v;
    }

    /** Tappable row: title, secondary line (hidden when empty) and a chevron. */
    static View navRow(Context c, String title, String subtitle, View.OnClickListener onClick) {
        LinearLayout row = Ui.row(c);
        row.setMinimumHeight(Ui.dp(52));
        Ui.pad(row, 13, 9, 13, 9);
        row.setLayoutParams(Ui.lp(Ui.MATCH, Ui.WRAP));
        LinearLayout copy = Ui.column(c);
        copy.addView(text(c, title, 13, Tokens.TEXT_PRIMARY, 500), Ui.lp(Ui.MATCH, Ui.WRAP));
        if (!TextUtils.isEmpty(subtitle)) {
            TextView sub = text(c, subtitle, 11, TEXT_40, 400);
            Ui.singleLineEllipsize(sub);
            copy.addView(sub, Ui.margins(Ui.lp(Ui.MATCH, Ui.WRAP), 0, 2, 0, 0));
        }
        row.addView(copy, Ui.lp(0, Ui.WRAP, 1f));
        ImageView chevron = Ui.image(c, R.drawable.yxd_sdk_icon_goto, 14);
        chevron.setColorFilter(TEXT_34, PorterDuff.Mode.SRC_IN);
        row.addView(chevron, Ui.margins(Ui.lp(14, 14), 10, 0, 0, 0));
        row.setClickable(true);
        Ui.pressEffect(row);
        row.setOnClickListener(onClick);
        return row;
    }

    /** Circle of sizeDp with a centred icon of iconDp; iconRes 0 leaves it empty. */
    static FrameLayout iconCircle(Context c, int sizeDp, int fill, int stroke, float strokeDp,
                                  int iconRes, int iconDp) {
        FrameLayout box = new FrameLayout(c);
        // Ui.circle always draws a stroke of at least 1px, so a zero width means no stroke.
        box.setBackground(strokeDp > 0 ? Ui.circle(fill, stroke, strokeDp) : Ui.circle(fill));
        box.setLayoutParams(Ui.lp(sizeDp, sizeDp));
        if (iconRes != 0) {
            box.addView(Ui.image(c, iconRes, iconDp), Ui.flp(iconDp, iconDp, Gravity.CENTER));
        }
        return box;
    }

    /** ImageView clipped to a circle (through its outline). */
    static ImageView circleImage(Context c, int sizeDp) {
        ImageView image = new ImageView(c);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setLayoutParams(Ui.lp(sizeDp, sizeDp));
        image.setBackground(Ui.circle(0));
        image.setClipToOutline(true);
        return image;
    }

    /** Shows fallback, then the picture at url once loaded. */
    static void avatar(ImageView view, String url, Drawable fallback) {
        ImageLoader.load(view, url, fallback);
    }

    /** Writes text to the system clipboard. */
    static void copy(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    // ---------- views ----------

    /** Brand button whose label can be led by a spinner while busy. */
    static final class SpinnerButton extends FrameLayout {
        private final TextView label;
        private final ProgressBar spinner;

        SpinnerButton(Context c, String text, int heightDp, float textSp, int weight) {
            super(c);
            setBackground(Ui.rounded(Tokens.BRAND, Tokens.RADIUS_CONTROL));
            setElevation(Ui.dpf(4));
            setLayoutParams(Ui.lp(Ui.MATCH, heightDp));
            setClickable(true);
            setFocusable(true);
            Ui.pressEffect(this);
            LinearLayout row = Ui.row(c);
            spinner = new ProgressBar(c);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
            spinner.setVisibility(GONE);
            row.addView(spinner, Ui.margins(Ui.lp(16, 16), 0, 0, 8, 0));
            label = text(c, text, textSp, Color.WHITE, weight);
            Ui.singleLineEllipsize(label);
            row.addView(label, Ui.lp(Ui.WRAP, Ui.WRAP));
            addView(row, Ui.flp(Ui.WRAP, Ui.WRAP, Gravity.CENTER));
        }

        /**
         * busy shows the spinner; a dim button, or a disabled one that is not busy, is drawn at
         * 40 % so it reads as not ready.
         */
        void set(String text, boolean busy, boolean enabled, boolean dim) {
            label.setText(text);
            spinner.setVisibility(busy ? VISIBLE : GONE);
            setEnabled(enabled);
            setAlpha(dim || (!enabled && !busy) ? 0.4f : 1f);
        }
    }

    /** Switch: a pill track with a white thumb that slides to the end when on. */
    static final class ToggleView extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final ArgbEvaluator argb = new ArgbEvaluator();
        private ValueAnimator animator;
        /** 0 = off, 1 = on; in between while sliding. */
        private float position;

        ToggleView(Context c) {
            super(c);
            thumb.setColor(Color.WHITE);
        }

        void set(boolean on, boolean animate) {
            Anim.cancel(animator);
            animator = null;
            float target = on ? 1f : 0f;
            if (!animate || Anim.reduceMotion()) {
                position = target;
                invalidate();
                return;
            }
            animator = ValueAnimator.ofFloat(position, target);
            animator.setDuration(Tokens.MOTION_CONTENT);
            animator.setInterpolator(Anim.EASE_OUT);
            animator.addUpdateListener(a -> {
                position = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }

        @Override protected void onDraw(Canvas canvas) {
            float h = getHeight();
            float radius = h / 2f;
            rect.set(0, 0, getWidth(), h);
            track.setColor((int) argb.evaluate(position, Tokens.TEXT_TERTIARY, Tokens.BRAND));
            canvas.drawRoundRect(rect, radius, radius, track);
            // The thumb's centre runs from one end cap's centre to the other's.
            float cx = radius + position * (getWidth() - h);
            canvas.drawCircle(cx, radius, radius - Ui.dpf(2), thumb);
        }
    }
}
