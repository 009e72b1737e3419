package com.mivivan.sdk.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.mivivan.sdk.session.DeviceAccount;

/**
 * Generated avatar: the first letter of the name (else of the e-mail) in white on a coloured
 * circle. The colour is picked from the key, so one player always gets the same one.
 */
public class AvatarDrawable extends Drawable {

    private static final int[] COLORS = {
            Tokens.BRAND, Tokens.SUCCESS, Tokens.WARNING, Tokens.BRAND_TEXT, Tokens.TEXT_PRIMARY};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String initial;

    private AvatarDrawable(String initial, int color) {
        this.initial = initial;
        fill.setColor(color);
        text.setColor(0xFFFFFFFF);
        text.setTypeface(Typeface.DEFAULT_BOLD);
        text.setTextAlign(Paint.Align.CENTER);
    }

    public static AvatarDrawable forAccount(DeviceAccount account) {
        return forUser(account.provider, account.email, account.label());
    }

    public static AvatarDrawable forUser(String provider, String email, String name) {
        String source = name == null ? "" : name.trim();
        if (source.isEmpty() && email != null) source = email.trim();
        // One code point, so a leading emoji or CJK character outside the BMP stays whole.
        String initial = source.isEmpty() ? "?"
                : source.substring(0, source.offsetByCodePoints(0, 1)).toUpperCase();
        String key = source + "|" + (provider == null ? "" : provider);
        return new AvatarDrawable(initial, COLORS[(key.hashCode() & 0x7fffffff) % COLORS.length]);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, fill);
        text.setTextSize(radius * 0.9f);
        // The baseline sits half the glyph box below the centre, so the letter is centred.
        Paint.FontMetrics m = text.getFontMetrics();
        canvas.drawText(initial, b.exactCenterX(), b.exactCenterY() - (m.ascent + m.descent) / 2f, text);
    }

    @Override
    public void setAlpha(int alpha) {
        fill.setAlpha(alpha);
        text.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        text.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
