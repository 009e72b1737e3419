package com.mivivan.sdk.ui;

/**
 * Shared design tokens for the SDK popups / toasts. Changing a value here changes every popup
 * in lockstep.
 *
 * <p>Translucent colors are given as rgba so they sit on any backdrop.
 */
public final class Tokens {
    private Tokens() { }

    // ---- Surfaces ----
    public static final int SURFACE     = 0xFFFFFFFF;
    /**
     * BRAND's RGB, E8332A, is reused in the translucent FILL_BRAND and BORDER_BRAND values. Change
     * them together.
     */
    public static final int BRAND       = 0xFFE8332A;
    public static final int BRAND_TEXT  = 0xFFC22A22;
    public static final int TEXT_PRIMARY   = 0xFF1A1A1A;
    /**
     * The alpha byte over 255 gives the opacity. For example, 0x80 is 128/255, about 0.50, and
     * 0x59 is 89/255, about 0.35.
     */
    public static final int TEXT_SECONDARY = 0x80000000; // rgba(0,0,0,0.50)
    public static final int TEXT_TERTIARY  = 0x59000000; // rgba(0,0,0,0.35)
    public static final int TEXT_MUTED_42  = 0x6B000000; // rgba(0,0,0,0.42)
    public static final int TEXT_MUTED_60  = 0x99000000; // rgba(0,0,0,0.60)
    public static final int SUCCESS     = 0xFF1D9E55;
    public static final int WARNING     = 0xFFE0A300;

    // ---- Borders / fills ----
    public static final int BORDER_INPUT  = 0x24000000; // rgba(0,0,0,0.14)
    public static final int BORDER_BUTTON = 0x29000000; // rgba(0,0,0,0.16)
    public static final int BORDER_CARD   = 0x1F000000; // rgba(0,0,0,0.12)
    public static final int BORDER_LIGHT  = 0x1A000000; // rgba(0,0,0,0.10)
    public static final int FILL_LIGHT    = 0x0F000000; // rgba(0,0,0,0.06)
    /**
     * 0x0F is 15/255, about 0.06. 0x1F is 31/255, about 0.12.
     */
    public static final int FILL_BRAND_06 = 0x0FE8332A; // rgba(232,51,42,0.06)
    public static final int FILL_BRAND_05 = 0x0DE8332A; // rgba(232,51,42,0.05)
    public static final int FILL_BRAND_08 = 0x14E8332A; // rgba(232,51,42,0.08)
    public static final int FILL_BRAND_12 = 0x1FE8332A; // rgba(232,51,42,0.12)
    public static final int BORDER_BRAND_30 = 0x4DE8332A; // rgba(232,51,42,0.30)
    public static final int BORDER_BRAND_50 = 0x80E8332A; // rgba(232,51,42,0.50)

    // ---- Scrims ----
    public static final int SCRIM_SHEET  = 0x59 << 24 | 0x0A0C12; // rgba(10,12,18,0.35)
    public static final int SCRIM_DANGER = 0x73 << 24 | 0x0A0C12; // rgba(10,12,18,0.45)
    public static final int SCRIM_MODAL  = 0x8C << 24 | 0x0A0C12; // rgba(10,12,18,0.55)
    /**
     * Same alpha as SCRIM_MODAL (0x8C, 140/255, about 0.55), but over pure black.
     */
    public static final int SCRIM_DARK   = 0x8C000000;            // rgba(0,0,0,0.55)

    /**
     * 0xB3 is 179/255, about 0.70.
     */
    public static final int TOAST_BG = 0xB3121212; // rgba(18,18,18,0.70)

    // ---- Radii (dp) ----
    public static final int RADIUS_DIALOG = 20;
    public static final int RADIUS_CARD   = 14;
    public static final int RADIUS_BANNER = 16;
    public static final int RADIUS_SHEET  = 24;
    public static final int RADIUS_CONTROL = 12;

    // ---- Sizes ----
    public static final int CONTROL_HEIGHT = 50; // primary CTA / text-input height
    public static final int BUTTON_HEIGHT_SECONDARY = 46; // secondary button height

    // ---- Typography ----
    public static final float FONT_TITLE  = 16f;
    public static final float FONT_BODY   = 14f;
    public static final float FONT_BUTTON = 14f;
    public static final float FONT_SMALL  = 12.5f;

    // ---- Motion (ms) ----
    public static final int MOTION_SHEET_IN     = 300;
    public static final int MOTION_BANNER_IN    = 320;
    public static final int MOTION_BANNER_OUT   = 280;
    public static final int MOTION_CONTENT      = 220;
    public static final int MOTION_DIALOG_IN    = 240;
    public static final int MOTION_BADGE_POP    = 260;
    public static final int MOTION_BADGE_DELAY  = 420;
    public static final int MOTION_SHAKE        = 200;
    public static final int MOTION_SPIN_LOADING = 1000;
    public static final int MOTION_SPIN_HERO    = 6000;
    public static final int MOTION_CODE_POP     = 120;
    /**
     * A single duration used for both the toast's fade-in and its fade-out.
     */
    public static final int MOTION_TOAST_FADE   = 500;  // toast fade in + out
    public static final int LOGIN_SUCCESS_VISIBLE_MS = 3000;

    // ---- Sticky-dock behaviour ----
    /** Idle delay before an auto-dock fires. */
    public static final int DOCK_DELAY = 3000;
    /** Docked opacity. */
    public static final float DOCKED_OPACITY = 0.85f;
}
