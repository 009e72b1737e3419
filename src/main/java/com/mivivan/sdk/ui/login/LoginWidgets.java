/*
 * Builds the views, spans and small custom drawables the login screens are assembled from: text
 * styles, form fields with an invalid state, method and action buttons, legal link text, loaders,
 * dialog cards and brand titles. Every factory is static and takes a Context. Callers stack the
 * results into columns with add, which puts top margins only between children. Two pieces of state
 * outlive a single call. SPINNERS ties each busy button to its spinner so setButtonLabel can stop
 * the old one before relabelling. Callers pass one-element arrays (an invalid flag, a spin
 * animator holder) whose contents are read or filled later.
 */
package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Component factories for the login screens. Layout dimensions are given in dp
 * and scaled at creation time.
 */
final class LoginWidgets {
    static final int SHEET_MAX_WIDTH = 480;
    static final String STYLE_DEFAULT = "";
    /**
     * Kind keys compared by methodButton. Any other kind gets the plain bordered style, with its
     * icon pinned to the start edge.
     */
    static final String STYLE_EMAIL = "email";
    static final String STYLE_FACEBOOK = "facebook";
    static final String STYLE_GOOGLE = "google";
    static final String STYLE_GUEST = "guest-entry";
    /**
     * Black at a reduced alpha. The number in each name is the opacity in percent, e.g. TEXT_55 is
     * 140/255 ≈ 0.55 and BORDER_20 is 51/255 = 0.20.
     */
    static final int TEXT_55 = Color.argb(140, 0, 0, 0);
    static final int TEXT_45 = Color.argb(115, 0, 0, 0);
    static final int TEXT_40 = Color.argb(102, 0, 0, 0);
    static final int TEXT_52 = Color.argb(133, 0, 0, 0);
    static final int TEXT_34 = Color.argb(87, 0, 0, 0);
    static final int BORDER_20 = Color.argb(51, 0, 0, 0);
    static final int BORDER_15 = Color.argb(38, 0, 0, 0);
    static final int BORDER_08 = Color.argb(20, 0, 0, 0);
    static final int BORDER_07 = Color.argb(18, 0, 0, 0);
    static final int FILL_05 = Color.argb(13, 0, 0, 0);
    static final int FILL_04 = Color.argb(10, 0, 0, 0);
    static final int FILL_NOTE = Color.parseColor("#FAFAFA");
    /**
     * These share RGB 232,51,42 and vary only alpha, following the same percent naming:
     * FILL_BRAND_04 is 10/255 ≈ 4% and RING_BRAND_40 is 102/255 = 40%.
     */
    static final int FILL_BRAND_04 = Color.argb(10, 232, 51, 42);
    static final int BORDER_BRAND_45 = Color.argb(115, 232, 51, 42);
    static final int RING_BRAND_40 = Color.argb(102, 232, 51, 42);
    static final int RING_BRAND_15 = Color.argb(38, 232, 51, 42);
    static final int RING_SUCCESS_40 = Color.argb(102, 29, 158, 85);

    private LoginWidgets() {}

    /** Translation shortcut for call sites. */
    static String t(String key, Object... args) {
        return I18n.t(key, args);
    }

    /**
     * Null becomes an empty string so callers can pass it straight to setText.
     */
    static CharSequence html(String value) {
        if (value == null) return "";
        // API 24 added the flags overload. Older releases only have the single-argument form,
        // which behaves like the legacy mode.
        return Build.VERSION.SDK_INT >= 24
                ? Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml(value);
    }

    static String escapeHtml(String value) {
        // Null is treated as empty, so the result is never null. Markup characters come back as
        // entities, so the text can be placed inside a string later passed to html.
        return TextUtils.htmlEncode(value == null ? "" : value);
    }

    static String capitalize(String value) {
        // Only the first UTF-16 unit is upper-cased, using the default locale. "email" gives
        // "Email". Null and empty both give "".
        return TextUtils.isEmpty(value) ? "" : value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    /** Length in code points rather than UTF-16 units. */
    static int codePointLength(String value) {
        // A string holding one character outside the Basic Multilingual Plane has length() 2 but
        // returns 1 here.
        return value == null ? 0 : value.codePointCount(0, value.length());
    }

    /**
     * One generator is shared by every idempotencyKey call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Builds an idempotency key from the device id, the current time and a random suffix. */
    static String idempotencyKey() {
        // The key has the form deviceId-time-nonce. The time is the current milliseconds in base
        // 36, so 1295 would print as "zz".
        String deviceId = Sdk.get().deviceId();
        StringBuilder nonce = new StringBuilder();
        // Eight draws of 0..35, each mapped by forDigit to 0-9 or a-z. That gives 36^8 ≈ 2.8
        // trillion possible suffixes, so two keys made in the same millisecond still differ.
        for (int i = 0; i < 8; i++) {
            nonce.append(Character.forDigit(RANDOM.nextInt(36), 36));
        }
        return deviceId + "-" + Long.toString(System.currentTimeMillis(), 36) + "-" + nonce;
    }

    /** Opens a URL with ACTION_VIEW; failures are ignored. */
    static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the call work when context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any exception, such as no app handling the intent, is swallowed. The tap then simply
            // does nothing.
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Full width, wrap height: the default every factory below gives to column children.
     */
    static LinearLayout.LayoutParams lpMatchWrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    static <T extends View> T top(T v, float dp) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. A view without params becomes full
            // width and wrap height. Non-margin params keep only their width and height, and
            // LinearLayout params are used, so this suits LinearLayout parents.
            params = new LinearLayout.LayoutParams(params == null ? -1 : params.width,
                    params == null ? -2 : params.height);
        }
        ((ViewGroup.MarginLayoutParams) params).topMargin = Ui.dp(dp);
        v.setLayoutParams(params);
        return v;
    }

    /** Adds a child; the top margin applies only when it is not the first child. */
    static <T extends View> T add(LinearLayout parent, T v, float dp) {
        // Params are filled in before any margin is set, so top always finds params to extend. A
        // dp of 0 leaves any existing margin untouched. In field, the label (first child) gets no
        // margin and the body gets 6dp.
        if (v.getLayoutParams() == null) v.setLayoutParams(lpMatchWrap());
        if (parent.getChildCount() > 0 && dp > 0) top(v, dp);
        parent.addView(v);
        return v;
    }

    static void setTextSize(TextView textView, float dp) {
        // DIP rather than SP, so these sizes do not follow the user's font-scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    static TextView description(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 12.5f, TEXT_55);
        Ui.lineHeight(view, 1.6f);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static TextView formError(Context context, CharSequence value, boolean prefixBang) {
        // With prefixBang, "Required" shows as "! Required".
        TextView view = Ui.text(context, prefixBang ? "! " + value : value, 12f, Tokens.BRAND_TEXT);
        Ui.weight(view, 600);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static void setFormError(TextView textView, CharSequence message, boolean prefixBang, boolean shakePage) {
        // A null view is tolerated so callers can report errors before the form is built.
        if (textView == null) return;
        // Null or empty hides the view with GONE, so it takes no space. Any other message shows
        // it.
        boolean visible = !TextUtils.isEmpty(message);
        CharSequence text = visible ? (prefixBang ? "! " + message : message) : "";
        textView.setText(text);
        textView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The shake runs only when a message is shown and the caller asks for it.
        if (visible && shakePage) Anim.shake(textView);
    }

    static TextView fieldLabel(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 11.5f, Tokens.TEXT_SECONDARY);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static LinearLayout field(Context context, CharSequence label, View body) {
        // A label over a body with a 6dp gap; the label, added first, never gets a margin.
        LinearLayout column = Ui.column(context);
        column.setLayoutParams(lpMatchWrap());
        add(column, fieldLabel(context, label), 0);
        add(column, body, 6);
        return column;
    }

    static EditText input(Context context, CharSequence hint, boolean[] invalid) {
        EditText input = Ui.input(context, hint);
        // The flag is read when focus changes, not when the listener is made, so a later
        // inputError write shows on the next focus change.
        input.setOnFocusChangeListener((View v, boolean focused) -> Ui.setInputState(input, focused,
                invalid != null && invalid[0]));
        return input;
    }

    static void inputError(EditText input, boolean[] invalid, boolean invalidState) {
        // The flag is stored first so later focus changes keep the state. The visuals are then
        // refreshed at once with the current focus.
        if (invalid != null) invalid[0] = invalidState;
        Ui.setInputState(input, input.hasFocus(), invalidState);
    }

    static void maxLength(EditText input, int max) {
        // This replaces every existing filter on the input rather than adding to them.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    static void emailInput(EditText input) {
        // Email keyboard with suggestions off. Input is capped at 254 characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        maxLength(input, 254);
    }

    /**
     * Holder for the pieces of one password input. visible mirrors whether the text is currently
     * shown.
     */
    static final class PasswordField {
        FrameLayout wrap;
        EditText input;
        ImageView toggle;
        boolean visible;

        void setVisible(boolean visible) {
            // The flag, the input's masking, the eye icon and the spoken description are updated
            // together so they never disagree. The description names the action the next tap
            // performs.
            this.visible = visible;
            Ui.password(input, visible);
            toggle.setImageResource(visible ? R.drawable.yxd_sdk_eye_on : R.drawable.yxd_sdk_eye_off);
            toggle.setContentDescription(t(visible ? "hidePassword" : "showPassword"));
        }
    }

    /**
     * Password input with a visibility toggle; the right padding keeps the text
     * clear of the toggle icon.
     */
    static PasswordField passwordField(Context context, CharSequence hint, boolean[] invalid, Runnable afterToggle) {
        PasswordField field = new PasswordField();
        field.wrap = new FrameLayout(context);
        field.wrap.setLayoutParams(lpMatchWrap());
        // Built through input so the focus listener keeps its invalid styling.
        field.input = input(context, hint, invalid);
        field.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Setting the password variation switches an EditText to a monospace face, so the default
        // face is restored here.
        field.input.setTypeface(Typeface.DEFAULT);
        maxLength(field.input, 32);
        // 62dp of right padding clears the 40dp toggle plus its 10dp end margin, leaving a 12dp
        // gap before the icon.
        Ui.pad(field.input, 14, 0, 62, 0);
        field.wrap.addView(field.input, new FrameLayout.LayoutParams(-1, Ui.dp(50)));
        field.toggle = new ImageView(context);
        field.toggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Ui.pad(field.toggle, 10, 10, 10, 10);
        field.toggle.setColorFilter(TEXT_40, PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams eye = Ui.flp(40, 40, Gravity.END | Gravity.CENTER_VERTICAL);
        eye.rightMargin = Ui.dp(10);
        field.wrap.addView(field.toggle, eye);
        // This call must come after toggle exists, because setVisible updates the toggle. It
        // starts the field masked.
        field.setVisible(false);
        field.toggle.setOnClickListener((View v) -> {
            field.setVisible(!field.visible);
            // afterToggle runs after the new state is applied, so it sees the updated visible
            // flag.
            if (afterToggle != null) afterToggle.run();
        });
        return field;
    }

    static TextView passwordHint(Context context) {
        TextView view = Ui.text(context, "", 12f, Tokens.TEXT_SECONDARY);
        Ui.lineHeight(view, 1.5f);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static void setPasswordHint(TextView view, String text, String state) {
        view.setText(text);
        // "is-ok" shows success, "is-bad" shows the brand text color, and any other state, null
        // included, shows the secondary color.
        view.setTextColor("is-ok".equals(state) ? Tokens.SUCCESS
                : "is-bad".equals(state) ? Tokens.BRAND_TEXT : Tokens.TEXT_SECONDARY);
    }

    /**
     * One run of the legal sentence. A null href marks plain text; otherwise it is a link to that
     * URL.
     */
    static final class LinkPart {
        final String text;
        final String href;

        LinkPart(String text, String href) {
            this.text = text;
            this.href = href;
        }
    }

    static List<LinkPart> legalParts(String copy, String terms, String privacy) {
        // The translation fills its terms and privacy arguments with marker tokens. This lets the
        // sentence be split where the links belong, whatever word order the language uses.
        String normalized = t(copy, "terms", "__GW_TERMS__", "privacy", "__GW_PRIVACY__");
        List<LinkPart> parts = new ArrayList<>();
        int cursor = 0;
        // An empty translation yields an empty list.
        while (cursor < normalized.length()) {
            int nextTerms = normalized.indexOf("__GW_TERMS__", cursor);
            int nextPrivacy = normalized.indexOf("__GW_PRIVACY__", cursor);
            int next;
            if (nextTerms < 0) {
                next = nextPrivacy;
            } else if (nextPrivacy < 0) {
                next = nextTerms;
            } else {
                // The earlier of the two markers is taken, so links come out in sentence order.
                // For "Read __GW_TERMS__ and __GW_PRIVACY__." the result is "Read ", the terms
                // link, " and ", the privacy link, ".".
                next = Math.min(nextTerms, nextPrivacy);
            }
            if (next < 0) {
                parts.add(new LinkPart(normalized.substring(cursor), null));
                break;
            }
            // Text between markers is kept only when non-empty, so adjacent markers add no empty
            // parts.
            if (next > cursor) parts.add(new LinkPart(normalized.substring(cursor, next), null));
            // Both markers begin with "__GW_" but differ at the next character, so they cannot
            // both sit at the same index. This test therefore picks the right one.
            if (next == nextTerms) {
                // The link label comes from its own translation key, not from the copy.
                parts.add(new LinkPart(t("userAgreement"), terms));
                // 12 is the length of "__GW_TERMS__" and 14 below is the length of
                // "__GW_PRIVACY__". The cursor skips exactly one marker.
                cursor = next + 12;
            } else {
                parts.add(new LinkPart(t("privacyPolicy"), privacy));
                cursor = next + 14;
            }
        }
        return parts;
    }

    /** Builds inline rich text without HTML escaping. */
    static CharSequence linkText(Context context, List<LinkPart> parts, int linkColor, boolean bold) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (LinkPart part : parts) {
            // start is taken before appending, so each span covers just this part's text.
            int start = builder.length();
            builder.append(part.text);
            if (part.href == null) continue;
            builder.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    openUrl(context, part.href);
                }

                // Color and weight are applied when drawn, which also removes the default
                // underline. Taps reach onClick only after linkify has been applied to the
                // TextView.
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(linkColor);
                    paint.setUnderlineText(false);
                    if (bold) paint.setFakeBoldText(true);
                }
            }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    static CharSequence clickable(CharSequence text, Runnable action, int color, boolean bold) {
        // A single span covers the whole text. A null action makes it a styled but inert link.
        SpannableString value = new SpannableString(text);
        value.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                if (action != null) action.run();
            }

            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(color);
                paint.setUnderlineText(false);
                if (bold) paint.setFakeBoldText(true);
            }
        }, 0, value.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return value;
    }

    static void linkify(TextView view) {
        // LinkMovementMethod passes taps to ClickableSpans. Highlight color 0 is transparent, so
        // no tap highlight shows.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(0);
    }

    static TextView inlineLink(Context context, CharSequence prefix, CharSequence action,
                                      Runnable runnable, int gravity) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(prefix)) {
            builder.append(prefix);
            // The color span is set before the action is appended, so it covers only the prefix.
            builder.setSpan(new ForegroundColorSpan(Tokens.TEXT_SECONDARY), 0, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The action inherits neither the prefix color nor the primary text color, since its own
        // span sets the brand color and bold.
        builder.append(clickable(action, runnable, Tokens.BRAND_TEXT, true));
        TextView view = Ui.text(context, builder, 12.5f, Tokens.TEXT_PRIMARY);
        Ui.lineHeight(view, 1.4f);
        view.setGravity(gravity);
        view.setLayoutParams(lpMatchWrap());
        linkify(view);
        return view;
    }

    static TextView textButton(Context context, CharSequence label, Runnable action) {
        TextView view = Ui.text(context, label, 13f, Tokens.BRAND_TEXT);
        Ui.weight(view, 500);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(Ui.dp(30));
        Ui.pad(view, 10, 6, 10, 6);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Wrap width, centered horizontally in a LinearLayout parent. action must not be null,
        // since the click calls it directly.
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(lp);
        view.setClickable(true);
        Ui.pressEffect(view);
        view.setOnClickListener((View v) -> action.run());
        return view;
    }

    static LinearLayout noteCard(Context context, boolean account) {
        LinearLayout card = Ui.column(context);
        card.setLayoutParams(lpMatchWrap());
        Ui.pad(card, 13, 11, 13, 11);
        // The account variant is a borderless 4% fill. Otherwise it is a light fill with a 1dp
        // border.
        card.setBackground(account ? Ui.rounded(FILL_04, 12) : Ui.rounded(FILL_NOTE, 12, BORDER_07, 1));
        return card;
    }

    static TextView noteText(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 11f, Tokens.TEXT_SECONDARY);
        Ui.lineHeight(view, 1.6f);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static TextView screenNote(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 10.5f, Tokens.TEXT_TERTIARY);
        Ui.lineHeight(view, 1.7f);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static TextView primary(Context context, CharSequence value) {
        // -1 as a color int is opaque white. That same value appears as the white used in the
        // buttons and marks below.
        TextView button = Ui.button(context, value, Tokens.BRAND, -1, 12, 52);
        setTextSize(button, 15f);
        Ui.weight(button, 600);
        button.setElevation(Ui.dpf(4));
        return button;
    }

    static TextView dark(Context context, CharSequence value) {
        TextView button = Ui.button(context, value, Tokens.TEXT_PRIMARY, -1, 12, 52);
        setTextSize(button, 15f);
        Ui.weight(button, 600);
        return button;
    }

    static TextView outline(Context context, CharSequence value) {
        TextView button = Ui.button(context, value, -1, Tokens.TEXT_PRIMARY, 12, 48);
        // White fill with a 1.5dp border in place of whatever background Ui.button set.
        button.setBackground(Ui.rounded(-1, 12, Tokens.BORDER_BUTTON, 1.5f));
        Ui.weight(button, 500);
        return button;
    }

    static TextView ghost(Context context, CharSequence value) {
        TextView button = outline(context, value);
        // Same look as outline but 52dp tall, matching primary and dark.
        button.setLayoutParams(Ui.lp(-1, 52));
        return button;
    }

    static void height(View view, int dp) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // When there are no params, full-width params are made, and the height is then overwritten
        // with the converted dp value anyway.
        if (lp == null) lp = Ui.lp(-1, dp);
        lp.height = Ui.dp(dp);
        view.setLayoutParams(lp);
    }

    static void setDisabled(View view, boolean disabled) {
        // The view is disabled and drawn at 40% opacity; enabling restores full opacity.
        view.setEnabled(!disabled);
        view.setAlpha(disabled ? 0.4f : 1f);
    }

    /**
     * While busy, the label is prefixed by a spinner; otherwise the plain label
     * is shown and any running spinner is stopped.
     */
    private static final WeakHashMap<TextView, SpinnerDrawable> SPINNERS = new WeakHashMap<>();

    /**
     * Any earlier spinner for this button is removed and stopped first, so repeated busy calls do
     * not leave animators running.
     */
    static void setButtonLabel(TextView button, CharSequence label, boolean busy) {
        SpinnerDrawable previous = SPINNERS.remove(button);
        if (previous != null) previous.stop();
        if (!busy) {
            button.setText(label);
            return;
        }
        // The text size in pixels is divided by density and converted back through Ui.dp. The
        // spinner square therefore matches the label's text size: 15dp text at density 3 is 45px,
        // 15dp, then 45px again.
        int size = Ui.dp(button.getTextSize() / Ui.density());
        SpinnerDrawable spinner = new SpinnerDrawable(button.getCurrentTextColor(), Ui.dpf(2));
        spinner.setBounds(0, 0, size, size);
        // The callback lets the spinner's invalidateSelf redraw the button on each animation
        // frame.
        spinner.setCallback(button);
        // The span sits on the first space and the second space is the gap before the label.
        SpannableStringBuilder text = new SpannableStringBuilder("  ");
        text.setSpan(new ImageSpan(spinner, ImageSpan.ALIGN_BASELINE) {
            @Override public void draw(Canvas canvas, CharSequence value, int start, int end,
                                       float x, int top, int y, int bottom, Paint paint) {
                Drawable drawable = getDrawable();
                canvas.save();
                // The drawable is centered between the line's top and bottom instead of resting on
                // the baseline, so it lines up with the middle of the text.
                canvas.translate(x, (top + bottom) / 2 - drawable.getBounds().height() / 2);
                drawable.draw(canvas);
                canvas.restore();
            }
        }, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(label);
        // The spinner is recorded before it starts, so the next call can find and stop it. Weak
        // keys let the entry go once the button is no longer referenced.
        SPINNERS.put(button, spinner);
        button.setText(text);
        spinner.start();
    }

    /**
     * A 270-degree arc that the animator rotates one full turn every 700ms, looping with linear
     * timing.
     */
    static final class SpinnerDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final ValueAnimator animator;
        private float angle;

        SpinnerDrawable(int color, float stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(color);
            animator = ValueAnimator.ofFloat(0f, 360f);
            animator.setDuration(700);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // Each frame stores the angle and invalidates, which reaches the host through the
            // callback set in setButtonLabel.
            animator.addUpdateListener((ValueAnimator value) -> {
                angle = (float) value.getAnimatedValue();
                invalidateSelf();
            });
        }

        void start() {
            // Under reduced motion the arc stays still. The isStarted check stops a repeat call
            // from restarting it.
            if (!Anim.reduceMotion() && !animator.isStarted()) animator.start();
        }

        void stop() {
            // Cancelling freezes the arc at its last angle.
            animator.cancel();
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The rect is inset by half the stroke so the stroke is not cut off at the bounds.
            float half = paint.getStrokeWidth() / 2f;
            rect.set(bounds.left + half, bounds.top + half, bounds.right - half, bounds.bottom - half);
            canvas.save();
            canvas.rotate(angle, rect.centerX(), rect.centerY());
            // Starting at -45 and sweeping 270 leaves a 90-degree gap, which makes the rotation
            // visible.
            canvas.drawArc(rect, -45f, 270f, false, paint);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override public int getOpacity() {
            // The arc covers only part of its bounds, so the drawable reports itself as
            // translucent.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Handles a caller keeps to change the label or the badge later. badge stays null when none
     * was requested.
     */
    static final class MethodButton {
        FrameLayout root;
        TextView label;
        TextView badge;
    }

    static MethodButton methodButton(Context context, String kind, int iconResource, CharSequence label,
                                     CharSequence suffix, CharSequence badge) {
        MethodButton button = new MethodButton();
        FrameLayout root = new FrameLayout(context);
        root.setClickable(true);
        root.setFocusable(true);
        Ui.pressEffect(root);
        // Email and guest kinds are 50dp tall and every other kind is 52dp.
        root.setLayoutParams(Ui.lp(-1, "email".equals(kind) || STYLE_GUEST.equals(kind) ? 50 : 52));
        // Clipping is off so the badge, moved 9dp above the top edge below, can draw past the
        // button.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        int textColor = Tokens.TEXT_PRIMARY;
        float textSize = 14f;
        int weight = 500;
        if (STYLE_GOOGLE.equals(kind)) {
            // Google uses a dark fill with a white 15sp semibold label. The guest kind has no
            // branch here and takes the plain bordered style.
            root.setBackground(Ui.rounded(Tokens.TEXT_PRIMARY, 12));
            textColor = -1;
            textSize = 15f;
            weight = 600;
        } else if ("email".equals(kind)) {
            root.setBackground(Ui.rounded(FILL_BRAND_04, 12, BORDER_BRAND_45, 1.5f));
            textColor = Tokens.BRAND_TEXT;
        } else if (STYLE_FACEBOOK.equals(kind)) {
            root.setBackground(Ui.rounded(-1, 12, Tokens.BORDER_BUTTON, 1.5f));
            textSize = 15f;
        } else {
            root.setBackground(Ui.rounded(-1, 12, Tokens.BORDER_BUTTON, 1.5f));
        }
        Ui.pad(root, 12, 0, 12, 0);
        LinearLayout row = Ui.row(context);
        row.setGravity(Gravity.CENTER);
        if (STYLE_GOOGLE.equals(kind)) {
            // The icon sits in a white 26dp circle so it stays visible on the dark fill.
            FrameLayout mark = new FrameLayout(context);
            mark.setBackground(Ui.circle(-1));
            mark.addView(Ui.image(context, iconResource, 16), Ui.flp(16, 16, Gravity.CENTER));
            LinearLayout.LayoutParams lp = Ui.lp(26, 26);
            lp.rightMargin = Ui.dp(11);
            row.addView(mark, lp);
        } else if ("email".equals(kind)) {
            ImageView icon = Ui.image(context, iconResource, 19);
            LinearLayout.LayoutParams lp = Ui.lp(19, 19);
            lp.rightMargin = Ui.dp(10);
            row.addView(icon, lp);
        } else if (STYLE_FACEBOOK.equals(kind)) {
            ImageView icon = Ui.image(context, iconResource, 26);
            LinearLayout.LayoutParams lp = Ui.lp(26, 26);
            lp.rightMargin = Ui.dp(11);
            row.addView(icon, lp);
        } else if (STYLE_GUEST.equals(kind)) {
            FrameLayout mark = new FrameLayout(context);
            mark.setBackground(Ui.circle(FILL_05));
            ImageView icon = Ui.image(context, iconResource, 13);
            icon.setAlpha(0.55f);
            // Saturation 0 turns the guest icon grey, and alpha 0.55 softens it inside a faint
            // circle.
            ColorMatrix gray = new ColorMatrix();
            gray.setSaturation(0f);
            icon.setColorFilter(new ColorMatrixColorFilter(gray));
            mark.addView(icon, Ui.flp(13, 13, Gravity.CENTER));
            LinearLayout.LayoutParams lp = Ui.lp(19, 19);
            lp.rightMargin = Ui.dp(10);
            row.addView(mark, lp);
        } else if (iconResource != 0) {
            ImageView icon = Ui.image(context, iconResource, 24);
            FrameLayout.LayoutParams lp = Ui.flp(24, 24, Gravity.CENTER_VERTICAL | Gravity.START);
            lp.leftMargin = Ui.dp(3);
            root.addView(icon, lp);
        }
        button.label = Ui.text(context, label, textSize, textColor);
        Ui.weight(button.label, weight);
        button.label.setGravity(Gravity.CENTER);
        Ui.singleLineEllipsize(button.label);
        row.addView(button.label, new LinearLayout.LayoutParams(-2, -2));
        if (!TextUtils.isEmpty(suffix)) {
            TextView hint = Ui.text(context, suffix, 11f, TEXT_40);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = Ui.dp(10);
            row.addView(hint, lp);
        }
        root.addView(row, Ui.flp(-2, -2, Gravity.CENTER));
        if (!TextUtils.isEmpty(badge)) {
            button.badge = Ui.text(context, badge, 10f, -1);
            Ui.weight(button.badge, 600);
            button.badge.setBackground(Ui.pill(Tokens.BRAND));
            Ui.pad(button.badge, 8, 2, 8, 2);
            FrameLayout.LayoutParams lp = Ui.flp(-2, -2, Gravity.END | Gravity.TOP);
            // A negative top margin lifts the badge above the button's top edge at the end corner.
            lp.topMargin = -Ui.dp(9);
            lp.rightMargin = 0;
            root.addView(button.badge, lp);
        }
        button.root = root;
        return button;
    }

    /** Stroked arc, optionally drawn over a full base ring. */
    static final class RingView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final float stroke;
        private final float sweep;
        private Paint base;

        RingView(Context context, int color, float strokeDp, float sweep) {
            super(context);
            stroke = Ui.dpf(strokeDp);
            this.sweep = sweep;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(color);
        }

        /**
         * The base ring uses the same stroke width as the arc and returns this for chaining. It
         * must be set before the view is drawn to appear.
         */
        RingView base(int color) {
            base = new Paint(Paint.ANTI_ALIAS_FLAG);
            base.setStyle(Paint.Style.STROKE);
            base.setStrokeWidth(stroke);
            base.setColor(color);
            return this;
        }

        @Override protected void onDraw(Canvas canvas) {
            float inset = stroke / 2f;
            // Inset by half the stroke so the ring fits inside the view instead of being clipped
            // at its edges.
            rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            if (base != null) canvas.drawOval(rect, base);
            canvas.drawArc(rect, -45f - sweep + 90f, sweep, false, paint);
        }
    }

    /**
     * The ring box is the logo box plus inset on each side, so it overhangs the root. Clipping is
     * turned off so the overhang still draws. The spin animator is handed back through
     * spinHolder[0] when a holder is given.
     */
    static FrameLayout heroLogo(Context context, int box, int inset, int ball, float stroke,
                                int gradientStart, ValueAnimator[] spinHolder) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(Ui.lp(box, box));
        root.setClipChildren(false);
        root.setClipToPadding(false);
        int ringBox = box + inset * 2;
        RingView ring = new RingView(context, gradientStart, stroke, 270f);
        root.addView(ring, Ui.flp(ringBox, ringBox, Gravity.CENTER));
        root.addView(Ui.image(context, Brand.ball(), ball), Ui.flp(ball, ball, Gravity.CENTER));
        if (spinHolder != null) spinHolder[0] = Anim.spin(ring, 6000);
        return root;
    }

    /**
     * A 78dp ring around a 50dp mark inside a 64dp root, overhanging by 7dp each side. It is a
     * 90-degree brand arc over a faint full base ring.
     */
    static FrameLayout loadingSpinner(Context context, ValueAnimator[] spinHolder) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(Ui.lp(64, 64));
        root.setClipChildren(false);
        root.setClipToPadding(false);
        RingView ring = new RingView(context, Tokens.BRAND, 2.5f, 90f).base(RING_BRAND_15);
        root.addView(ring, Ui.flp(78, 78, Gravity.CENTER));
        root.addView(Ui.image(context, Brand.ball(), 50), Ui.flp(50, 50, Gravity.CENTER));
        if (spinHolder != null) spinHolder[0] = Anim.spin(ring, 1000);
        return root;
    }

    /**
     * The mark text is drawn centered in a white bordered 56dp circle.
     */
    static FrameLayout failureMark(Context context, String mark) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(Ui.lp(56, 56));
        root.setBackground(Ui.circle(-1, Tokens.BORDER_LIGHT, 1.5f));
        TextView value = Ui.text(context, mark, 30f, Tokens.BRAND, true);
        value.setGravity(Gravity.CENTER);
        root.addView(value, Ui.flp(-1, -1, Gravity.CENTER));
        root.setClipChildren(false);
        return root;
    }

    static FrameLayout providerFailureMark(Context context, int icon) {
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(Ui.lp(56, 56));
        root.setBackground(Ui.circle(-1, Tokens.BORDER_LIGHT, 1.5f));
        root.setClipChildren(false);
        root.setClipToPadding(false);
        root.addView(Ui.image(context, icon, 28), Ui.flp(28, 28, Gravity.CENTER));
        // The params from badge are replaced by badgeParams. The -2dp margins push the badge 2dp
        // past the circle's bottom-end edge, which is why clipping is off.
        root.addView(badge(context, "!", 20, Tokens.BRAND, 11f, 2f), badgeParams(20, -2, -2));
        return root;
    }

    /**
     * A filled circle with a white stroke around it, holding centered bold white text. The default
     * params pin it to the bottom-end of a FrameLayout.
     */
    static TextView badge(Context context, String value, int box, int fill, float textSize, float stroke) {
        TextView view = Ui.text(context, value, textSize, -1, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(Ui.circle(fill, -1, stroke));
        view.setLayoutParams(Ui.flp(box, box, Gravity.END | Gravity.BOTTOM));
        return view;
    }

    static FrameLayout.LayoutParams badgeParams(int size, int right, int bottom) {
        FrameLayout.LayoutParams lp = Ui.flp(size, size, Gravity.END | Gravity.BOTTOM);
        lp.rightMargin = Ui.dp(right);
        lp.bottomMargin = Ui.dp(bottom);
        return lp;
    }

    static LinearLayout dialogCard(Context context, int width, int maxWidth, int horizontal, int vertical) {
        LinearLayout card = Ui.column(context);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(Ui.rounded(-1, 20));
        card.setElevation(Ui.dpf(20));
        Ui.pad(card, horizontal, vertical, horizontal, vertical);
        // A positive width is used as is. Otherwise the card keeps 34dp clear on each side of the
        // screen, up to maxWidth: a 360dp screen with maxWidth 320 gives 292dp.
        int cardWidth = width > 0 ? Ui.dp(width)
                : Math.min(Ui.screenWidth() - Ui.dp(68), Ui.dp(maxWidth));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cardWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        card.setLayoutParams(lp);
        // A clickable card consumes touches, so taps on it do not pass through to views behind it.
        card.setClickable(true);
        return card;
    }

    static TextView dialogTitle(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 16f, Tokens.TEXT_PRIMARY);
        Ui.weight(view, 600);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    static TextView dialogBody(Context context, CharSequence value) {
        TextView view = Ui.text(context, value, 12.5f, TEXT_55);
        Ui.lineHeight(view, 1.6f);
        view.setGravity(Gravity.CENTER);
        view.setLayoutParams(lpMatchWrap());
        return view;
    }

    /**
     * The label takes the spare width and the numbered dots follow it. For states
     * {"done","current","idle"} the dots read ✓, 2 and 3 with a connector between each pair.
     */
    static LinearLayout stepRow(Context context, String label, String[] states) {
        LinearLayout row = Ui.row(context);
        row.setLayoutParams(lpMatchWrap());
        TextView text = Ui.text(context, label == null ? "" : label, 12f, Tokens.TEXT_SECONDARY);
        Ui.lineHeight(text, 1.4f);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout dots = Ui.row(context);
        for (int i = 0; i < states.length; i++) {
            String state = states[i];
            // Only "idle" gets the dim text color; every other state draws white text. States
            // other than "current" and "done" get the outlined circle.
            TextView dot = Ui.text(context, "done".equals(state) ? "✓" : String.valueOf(i + 1), 10f,
                    "idle".equals(state) ? TEXT_40 : -1);
            Ui.weight(dot, "idle".equals(state) ? 600 : 700);
            dot.setGravity(Gravity.CENTER);
            if ("current".equals(state)) dot.setBackground(Ui.circle(Tokens.BRAND));
            else if ("done".equals(state)) dot.setBackground(Ui.circle(Tokens.SUCCESS));
            else dot.setBackground(Ui.circle(0, BORDER_20, 1.5f));
            LinearLayout.LayoutParams dotLp = Ui.lp(18, 18);
            if (i > 0) dotLp.leftMargin = Ui.dp(6);
            dots.addView(dot, dotLp);
            // A connector goes after each dot except the last. Its height is at least 1px so it
            // never rounds to zero on low-density screens.
            if (i < states.length - 1) {
                View connector = new View(context);
                connector.setBackgroundColor(BORDER_15);
                LinearLayout.LayoutParams connectorLp = new LinearLayout.LayoutParams(Ui.dp(12),
                        Math.max(1, Ui.dp(1.5f)));
                connectorLp.leftMargin = Ui.dp(6);
                dots.addView(connector, connectorLp);
            }
        }
        LinearLayout.LayoutParams dotsLp = new LinearLayout.LayoutParams(-2, -2);
        dotsLp.leftMargin = Ui.dp(10);
        row.addView(dots, dotsLp);
        return row;
    }

    /**
     * If loading the font resource throws or returns null, the system sans-serif is used with the
     * matching weight.
     */
    static Typeface nunito(Context context, boolean bold) {
        Typeface typeface = null;
        try {
            typeface = ResourcesCompat.getFont(context,
                    bold ? R.font.nunito_black : R.font.nunito_regular);
        } catch (Exception ignored) {
        }
        return typeface != null ? typeface : Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    static CharSequence gwBrandTitle() {
        SpannableStringBuilder text = new SpannableStringBuilder("GWsvip PASS");
        // Indices 0 to 7 cover the first word and the space after it.
        text.setSpan(new ForegroundColorSpan(Tokens.BRAND), 0, 7,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), 7, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /** The word mark and the trailing "PASS" use separate fonts; three letters get their own colors. */
    static CharSequence brandTitle(Context context) {
        SpannableStringBuilder text = new SpannableStringBuilder("ONEGWS PASS");
        text.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each of the letters at indices 3, 4 and 5 gets its own color, over the
        // first-three-letters span set just above.
        int[] colors = new int[]{0xFFFF6A3D, 0xFFF0313F, 0xFFE8236B};
        for (int i = 0; i < colors.length; i++) {
            text.setSpan(new ForegroundColorSpan(colors[i]), 3 + i, 4 + i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Indices 0 to 6 are the word mark in the bold face. Index 6 onward, from the space, gets
        // the regular face and primary color.
        text.setSpan(new FontSpan(nunito(context, true)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(Tokens.TEXT_PRIMARY), 6, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new FontSpan(nunito(context, false)), 6, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Sets the typeface for both measuring and drawing, so line width accounts for the face that
     * is actually drawn.
     */
    static final class FontSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        FontSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }

    static final class MaxHeightScrollView extends ScrollView {
        private int maxHeight;

        MaxHeightScrollView(Context context) {
            super(context);
            setVerticalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
        }

        /**
         * maxHeight is in pixels. 0 or less removes the cap, and requestLayout makes a new value
         * take effect.
         */
        void setMaxHeight(int value) {
            maxHeight = value;
            requestLayout();
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (maxHeight > 0) {
                int mode = MeasureSpec.getMode(heightMeasureSpec);
                int available = MeasureSpec.getSize(heightMeasureSpec);
                // The height is capped when the parent offers unlimited or more than maxHeight.
                // With maxHeight 600, an offer of 900 becomes at most 600, while an offer of 400
                // passes unchanged.
                if (mode == MeasureSpec.UNSPECIFIED || available > maxHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    static ImageView avatar(Context context, Drawable drawable, int box) {
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageDrawable(drawable);
        image.setLayoutParams(Ui.lp(box, box));
        // Clipping to the outline, which comes from the circular background, crops the picture to
        // a circle.
        image.setClipToOutline(true);
        image.setBackground(Ui.circle(0));
        return image;
    }

    static int providerIcon(String provider) {
        // The icon resource id for a provider name, as resolved by Icons.provider.
        return Icons.provider(provider);
    }
}
