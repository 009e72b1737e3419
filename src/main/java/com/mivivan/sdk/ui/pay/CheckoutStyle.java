/*
 * Holds the checkout sheet's design tokens (animation durations, colors and easing curves) and
 * small factories that build styled text and buttons from them. Every size is written in pixels of
 * a 1080-wide design and passes through px, which rescales it to a 390-wide sheet, before any Ui
 * call receives it. Every button variant goes through the private button builder for text weight,
 * gravity, minimum height, padding and press handling, then sets its own background. A change in
 * that builder therefore reaches all variants.
 */
package com.mivivan.sdk.ui.pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import com.mivivan.sdk.ui.Ui;

/** Native checkout design tokens and small view builders shared by every checkout pane. */
final class CheckoutStyle {

  /**
   * The private constructor keeps the class static-only; it is never instantiated.
   */
  private CheckoutStyle() {}

  /** --- animation durations (ms) --- */
  static final int BAR_FILL_MS = 1700;
  static final int HALO_MS = 1400;
  static final int MEMBER_HALO_MS = 2200;
  static final int PANEL_ENTER_MS = 250;
  static final int POP_IN_MS = 450;
  static final int SCRIM_FADE_MS = 240;
  static final int SHEET_DISMISS_MS = 220;
  static final int SHEET_ENTER_MS = 340;
  static final int SHEET_SPRING_MS = 240;
  static final int SPARK_MS = 1800;
  static final int SPIN_MS = 800;
  static final int SUCCESS_POP_MS = 500;

  /**
   * Colors are parsed once, at class load. Color.parseColor throws IllegalArgumentException on a
   * malformed string, which would fail the class initialization.
   */
  static final int TEXT = Color.parseColor("#0a0a14");
  static final int TEXT_DARK = Color.parseColor("#11111a");
  static final int TEXT_MUTED = Color.parseColor("#8a8a99");
  static final int TEXT_RESULT_DESC = Color.parseColor("#7d7d8d");
  static final int TEXT_NOTE = Color.parseColor("#5f5f70");
  static final int TEXT_TRUST = Color.parseColor("#a2a2b0");
  static final int TEXT_TRUST_STRONG = Color.parseColor("#6b6b7b");
  static final int TEXT_RECEIPT_LABEL = Color.parseColor("#9b98a8");
  static final int TEXT_RECEIPT_VALUE = Color.parseColor("#1a1f36");
  static final int TEXT_CREDITED = Color.parseColor("#5a47d8");
  static final int ACCENT = Color.parseColor("#635bff");
  static final int ACCENT_END = Color.parseColor("#7a73ff");
  static final int ACCENT_SOFT = Color.parseColor("#eceaff");
  static final int BORDER_CARD = Color.parseColor("#e8e8ef");
  static final int BORDER_MARK = Color.parseColor("#eef0f4");
  static final int BORDER_QR = Color.parseColor("#eeeef5");
  static final int BORDER_RECEIPT = Color.parseColor("#eeecf6");
  static final int FILL_RECEIPT = Color.parseColor("#faf9fd");
  static final int FILL_GHOST = Color.parseColor("#f3f3f7");
  static final int FILL_CREDITED = Color.parseColor("#f3f1fb");
  static final int FILL_WAIT = Color.parseColor("#eef0ff");

  /**
   * Fill and text colors pair up by suffix: FILL_ERROR with TEXT_ERROR, FILL_WARM with TEXT_WARM.
   */
  static final int FILL_ERROR = Color.parseColor("#fdebef");
  static final int TEXT_ERROR = Color.parseColor("#df1b41");
  static final int FILL_WARM = Color.parseColor("#fff4e2");
  static final int TEXT_WARM = Color.parseColor("#e0892a");

  static final int TRACK = Color.parseColor("#eeeef4");

  static final int CHEVRON = Color.parseColor("#c2c2cc");
  static final int SUCCESS = Color.parseColor("#16a35a");
  static final int SUCCESS_HALO = Color.parseColor("#1aa35a");

  static final int GEM_START = Color.parseColor("#cfe0ff");
  static final int GEM_END = Color.parseColor("#7aa8ff");
  static final int GEM_END_CREDITED = Color.parseColor("#6f8dff");
  /** Product icon tile gradient and gem fill. */
  static final int PRODUCT_ICON_START = Color.parseColor("#eef0ff");
  static final int PRODUCT_ICON_END = Color.parseColor("#dfe2ff");
  static final int PRODUCT_GEM_FILL = Color.parseColor("#77a8ff");
  static final int PAYPAL_YELLOW = Color.parseColor("#ffc439");
  static final int PAYPAL_TEXT = Color.parseColor("#111111");
  static final int XSOLLA_RED = Color.parseColor("#ec1c24");
  static final int PAYERMAX_START = Color.parseColor("#3556ff");
  static final int PAYERMAX_END = Color.parseColor("#23c0ff");

  /** --- member-price (crown) colors --- */
  static final int GOLD_LIGHT = Color.parseColor("#ffe7a3");
  static final int GOLD = Color.parseColor("#f6c04f");
  static final int GOLD_DEEP = Color.parseColor("#d9901f");
  static final int GOLD_HALO = Color.parseColor("#f2b544");
  static final int GOLD_CROWN = Color.parseColor("#fffaf0");
  /**
   * Alpha 89 of 255 makes the shadow about 35% opaque.
   */
  static final int GOLD_CROWN_SHADOW = Color.argb(89, 150, 90, 10);
  static final int FILL_MEMBER = Color.parseColor("#fff6e3");
  static final int TEXT_MEMBER = Color.parseColor("#8a5a12");
  static final int GEM_MEMBER_END = Color.parseColor("#e0a030");

  /**
   * Alpha 128 of 255 leaves the scrim about half opaque over whatever lies behind the sheet.
   */
  static final int SCRIM = Color.argb(128, 8, 6, 20);
  static final int HANDLE = Color.parseColor("#dcdce4");
  static final int HANDLE_ACTIVE = Color.parseColor("#b9b9c6");

  /**
   * PathInterpolator takes the two inner control points of a cubic Bézier from (0,0) to (1,1).
   * EASE and EASE_OUT match the CSS ease and ease-out curves.
   */
  static final PathInterpolator EASE_SHEET = new PathInterpolator(0.22f, 0.61f, 0.36f, 1f);
  static final PathInterpolator EASE_DISMISS = new PathInterpolator(0.4f, 0f, 1f, 1f);
  static final PathInterpolator EASE = new PathInterpolator(0.25f, 0.1f, 0.25f, 1f);
  static final PathInterpolator EASE_OUT = new PathInterpolator(0f, 0f, 0.58f, 1f);

  /** Scales a design value authored at 1080 px wide to the 390-wide sheet. */
  static float px(float webDesignPx) {
    // For example, a 130 design px height becomes 130 * 390 / 1080 ≈ 46.9 before any further
    // conversion.
    return webDesignPx * 390f / 1080f;
  }

  /** Convert a raw web-design pixel value to real pixels. */
  static int dpx(float webDesignPx) {
    // Scaling happens before Ui.dp, so the int result reflects the already shrunk value.
    return Ui.dp(px(webDesignPx));
  }

  /** Flat rounded fill at a web-design-px radius. */
  static GradientDrawable rounded(int color, float radiusWebDesignPx) {
    return Ui.rounded(color, px(radiusWebDesignPx));
  }

  /** Rounded fill with a border at least one pixel wide. */
  static GradientDrawable bordered(
      int color, float radiusWebDesignPx, int strokeColor, float strokeWebDesignPx) {
    GradientDrawable g = Ui.rounded(color, px(radiusWebDesignPx));
    // The clamp keeps a hairline border drawn even when a small design stroke converts to 0
    // pixels.
    g.setStroke(Math.max(1, dpx(strokeWebDesignPx)), strokeColor);
    return g;
  }

  /** Diagonal gradient, top-left to bottom-right. */
  static GradientDrawable gradient(int from, int to, float radiusWebDesignPx) {
    // TL_BR runs the colors from the top-left corner to the bottom-right one. The radius goes
    // through px first, like every other size here.
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {from, to});
    g.setCornerRadius(Ui.dpf(px(radiusWebDesignPx)));
    return g;
  }

  static GradientDrawable circle(int color) {
    return Ui.circle(color);
  }

  /** TextView at a raw web-design pixel size. */
  static TextView text(Context c, CharSequence t, float webDesignPx, int color, int weight) {
    // The size is scaled by px before it reaches Ui.text, and the weight is applied afterwards as
    // a separate step.
    TextView tv = Ui.text(c, t, px(webDesignPx), color);
    Ui.weight(tv, weight);
    return tv;
  }

  /** Single-line ellipsized caption. */
  static TextView line(Context c, CharSequence t, float webDesignPx, int color, int weight) {
    // Reusing text keeps the scaling and weight identical to multi-line captions; only the line
    // limit differs.
    TextView tv = text(c, t, webDesignPx, color, weight);
    Ui.singleLineEllipsize(tv);
    return tv;
  }

  /** Capsule action button with weight-800 centered text and a minimum height. */
  private static TextView button(
      Context c, CharSequence label, float minHeightWebDesignPx, float textWebDesignPx, int textColor) {
    // Weight 800 is fixed for all buttons, so callers choose only the label, height, text size and
    // color.
    TextView b = text(c, label, textWebDesignPx, textColor, 800);
    b.setGravity(Gravity.CENTER);
    // A minimum rather than a fixed height lets a long label wrap and grow the button.
    b.setMinHeight(dpx(minHeightWebDesignPx));
    b.setLayoutParams(Ui.lp(-1, -2));
    Ui.pad(b, 12f, 8f, 12f, 8f);
    // Every variant is clickable and focusable without extra setup; pressEffect is applied to each
    // one.
    b.setClickable(true);
    b.setFocusable(true);
    Ui.pressEffect(b);
    return b;
  }

  /** Payment CTA — accent gradient with white text. */
  static TextView payButton(Context c, CharSequence label) {
    // 130 design px tall with 39 design px text, about 46.9 and 14.1 after px, on a 35 design px
    // radius (≈12.6), plus elevation.
    TextView b = button(c, label, 130f, 39f, Color.WHITE);
    b.setBackground(gradient(ACCENT, ACCENT_END, 35f));
    b.setElevation(Ui.dpf(6f));
    return b;
  }

  /** Secondary action — light-gray fill with dark text, or transparent with accent text. */
  static TextView ghostButton(Context c, CharSequence label, boolean filled) {
    TextView b = button(c, label, 130f, 39f, filled ? TEXT : ACCENT);
    // Color 0 is fully transparent, so the unfilled variant shows only its accent text.
    b.setBackground(rounded(filled ? FILL_GHOST : 0, 35f));
    return b;
  }

  /** Back action — same height and 39px text as the pay button so the two form an equal pair. */
  static TextView backButton(Context c, CharSequence label) {
    // Uses the same height and text size as payButton but the filled ghost background and dark
    // text.
    TextView b = button(c, label, 130f, 39f, TEXT);
    b.setBackground(rounded(FILL_GHOST, 35f));
    return b;
  }

  /** Compact accent-text switch capsule. */
  static TextView switchButton(Context c, CharSequence label) {
    // Smaller than the other buttons: 100 design px tall (≈36.1) with 34 design px text (≈12.3),
    // on a transparent background.
    TextView b = button(c, label, 100f, 34f, ACCENT);
    b.setBackground(rounded(0, 35f));
    return b;
  }

  /** Gateway button with white text on the given background. */
  static TextView gatewayButton(
      Context c, CharSequence label, GradientDrawable bg, float minHeight, float textSize) {
    // The caller supplies the background and both sizes; only the text color is fixed, always
    // white whatever the background.
    TextView b = button(c, label, minHeight, textSize, Color.WHITE);
    b.setBackground(bg);
    return b;
  }

  /** Disables the view and dims it. */
  static void setDisabledLook(TextView b, boolean disabled) {
    // Disabling blocks clicks, and alpha 0.65 dims the view. Passing false enables it again at
    // full opacity.
    b.setEnabled(!disabled);
    b.setAlpha(disabled ? 0.65f : 1f);
  }
}
