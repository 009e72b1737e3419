/*
 * Builds the views of a checkout screen in code: a product header, payment-method cards, one of
 * three provider pay panels with a shared footer, a result block, an error state, status pills and
 * a receipt. Each builder creates fresh views and returns them for the caller to attach; no state
 * is kept between calls. The parts that change after building are returned in holders: ProductHead
 * lets setProductImage swap the gem for a loaded image, and Panel lets setPaying switch the pay
 * button between idle and processing. Labels come from I18n under the "pay.checkout." prefix.
 * Sizes, colors and backgrounds come from CheckoutStyle.
 */
package com.mivivan.sdk.ui.pay;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.pay.PayProviders;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.ImageLoader;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdklib.R;

/**
 * Builders for the individual sections of the checkout page: product header, payment method picker,
 * provider-specific panels, the footer, and the result / status views. All styling goes through {@link
 * CheckoutStyle}.
 *
 * <p>Stateful sections are returned as small holder objects ({@link ProductHead}, {@link Panel}) carrying
 * the widgets that are updated later (product image, pay button loading state).
 */
final class CheckoutViews {

    /**
     * Only static builders; never instantiated.
     */
    private CheckoutViews() {
    }

    /**
     * Builds the full key by prefixing the suffix, so t("processing") looks up
     * "pay.checkout.processing" through I18n.pay and returns what that lookup gives.
     */
    static String t(String suffix) {
        return I18n.pay("pay.checkout." + suffix);
    }

    // --- product header -----------------------------------------------------

    static final class ProductHead {
        /**
         * The finished header row. productHead sets it last, after every child is attached.
         */
        View root;
        /** The gem fallback (shown when there is no product image). */
        View gem;
        /** The product image view (shown when an {@code imageUrl} is set). */
        ImageView image;
        /**
         * Kept on the holder so the name line can be reached after the header is built.
         */
        TextView name;
    }

    /**
     * Product header. An empty {@code rechargeTo} omits the recharge line; {@code addLine} selects the
     * smaller bottom padding; {@code rtl} flips the price alignment.
     */
    static ProductHead productHead(Context ctx, String productName, String rechargeTo, String priceText,
                                   String periodText, String imageUrl, boolean addLine, boolean rtl) {
        // Filled while the views are built: productIcon writes gem and image into it before root
        // is assigned.
        ProductHead h = new ProductHead();
        LinearLayout row = Ui.row(ctx);
        row.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        // Without this, children with different text sizes (40 name, 50 price) would be shifted to
        // share a text baseline. Here they are placed by their layout params alone.
        row.setBaselineAligned(false);
        // Bottom padding is the only thing addLine changes: 30 when it is true, 40 otherwise.
        row.setPadding(CheckoutStyle.dpx(5), CheckoutStyle.dpx(10), CheckoutStyle.dpx(5), CheckoutStyle.dpx(addLine ? 30 : 40));

        FrameLayout icon = productIcon(ctx, imageUrl, h);
        row.addView(icon);

        LinearLayout info = Ui.column(ctx);
        // Zero width with weight 1 gives the name column all the width left after the fixed 120
        // icon and the wrap-content price column. The 30 margins on each side separate it from
        // both.
        LinearLayout.LayoutParams ip = Ui.lp(0, WRAP_CONTENT, 1);
        ip.leftMargin = CheckoutStyle.dpx(30); ip.rightMargin = CheckoutStyle.dpx(30);
        info.setLayoutParams(ip);
        h.name = CheckoutStyle.line(ctx, productName, 40, CheckoutStyle.TEXT, 800);
        info.addView(h.name);
        // TextUtils.isEmpty is true for both null and "", so either one omits the recharge line
        // entirely.
        if (!TextUtils.isEmpty(rechargeTo)) {
            TextView recharge = CheckoutStyle.line(ctx, t("rechargeTo") + " · " + rechargeTo, 30, CheckoutStyle.TEXT_MUTED, 400);
            LinearLayout.LayoutParams rp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
            rp.topMargin = CheckoutStyle.dpx(10);
            recharge.setLayoutParams(rp);
            info.addView(recharge);
        }
        row.addView(info);

        LinearLayout priceCol = Ui.column(ctx);
        // The price and period sit at the column's end edge normally, and at its start edge when
        // rtl is set. The same choice is applied to both text views below.
        priceCol.setGravity(rtl ? Gravity.START : Gravity.END);
        priceCol.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        TextView price = CheckoutStyle.text(ctx, priceText, 50, CheckoutStyle.TEXT, 900);
        // Single line keeps the price on one row. Because its column is wrap-content, a longer
        // price widens the column and narrows the weighted name column.
        price.setSingleLine(true);
        price.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        price.setGravity(rtl ? Gravity.START : Gravity.END);
        priceCol.addView(price);
        TextView period = CheckoutStyle.text(ctx, periodText, 27, CheckoutStyle.TEXT_MUTED, 700);
        LinearLayout.LayoutParams pp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        pp.topMargin = CheckoutStyle.dpx(12);
        period.setLayoutParams(pp);
        period.setGravity(rtl ? Gravity.START : Gravity.END);
        priceCol.addView(period);
        row.addView(priceCol);

        // Assigned only after every child is in place, so a caller reading h.root gets the
        // complete row.
        h.root = row;
        return h;
    }

    /** Rounded product icon: the gem fallback is shown when there is no image URL. */
    private static FrameLayout productIcon(Context ctx, String imageUrl, ProductHead h) {
        // Gem and image are stacked in the same frame at full size. setProductImage keeps exactly
        // one of them visible.
        FrameLayout icon = new FrameLayout(ctx);
        icon.setBackground(CheckoutStyle.gradient(CheckoutStyle.PRODUCT_ICON_START, CheckoutStyle.PRODUCT_ICON_END, 35));
        // Clips the square children to the outline of the rounded gradient background, so the
        // image corners follow the frame's rounding.
        icon.setClipToOutline(true);
        int size = CheckoutStyle.dpx(120);
        icon.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        h.gem = new CheckoutWidgets.ProductGemView(ctx);
        h.gem.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        icon.addView(h.gem);

        h.image = new ImageView(ctx);
        h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        h.image.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Starts hidden; the setProductImage call below decides the initial state from imageUrl.
        h.image.setVisibility(View.GONE);
        icon.addView(h.image);

        // Called once here for the initial state. Callers can call setProductImage again with the
        // same holder to switch between image and gem later.
        setProductImage(h, imageUrl);
        return icon;
    }

    /** Show the {@code imageUrl} product image, falling back to the gem. */
    static void setProductImage(ProductHead h, String imageUrl) {
        // Does nothing when the holder, or its image view, is absent.
        if (h == null || h.image == null) return;
        // A null or empty URL hides the image and shows the gem. Any other value shows the image
        // view, hides the gem and asks ImageLoader to load the URL into it.
        if (TextUtils.isEmpty(imageUrl)) {
            h.image.setVisibility(View.GONE);
            h.gem.setVisibility(View.VISIBLE);
        } else {
            h.image.setVisibility(View.VISIBLE);
            h.gem.setVisibility(View.GONE);
            ImageLoader.load(h.image, imageUrl, null);
        }
    }

    // --- payment method card ------------------------------------------------

    /** Provider logo box; falls back to the short name when no logo is bundled. */
    static View providerMark(Context ctx, String providerId, String shortName) {
        FrameLayout mark = new FrameLayout(ctx);
        // White box with a 30 radius and a 2-wide BORDER_MARK border, clipped to that outline by
        // the next line.
        mark.setBackground(CheckoutStyle.bordered(0xffffffff, 30, CheckoutStyle.BORDER_MARK, 2));
        mark.setClipToOutline(true);
        int size = CheckoutStyle.dpx(110);
        mark.setLayoutParams(new LinearLayout.LayoutParams(size, size));

        // Icons.payLogo gives a drawable resource id. 0 is never a valid Android resource id, so
        // it signals that no logo is bundled and the short name is drawn instead.
        int logo = Icons.payLogo(providerId);
        if (logo != 0) {
            ImageView img = new ImageView(ctx);
            img.setImageResource(logo);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A 2 inset keeps the logo from touching the rounded border.
            int p = CheckoutStyle.dpx(2);
            img.setPadding(p, p, p, p);
            img.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            mark.addView(img);
        } else {
            // Fallback: the provider's short name, bold, centered in the box.
            TextView letter = CheckoutStyle.text(ctx, shortName, 34, CheckoutStyle.TEXT, 900);
            letter.setGravity(Gravity.CENTER);
            letter.setLayoutParams(Ui.flp(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
            mark.addView(letter);
        }
        return mark;
    }

    /**
     * A logo box used on gateway / generic panels: {@code size} square, rounded {@code radius}, with the
     * provider logo sized {@code w}×{@code h}, or the short name when no logo is bundled.
     */
    static FrameLayout logoBox(Context ctx, String providerId, String shortName, float size, float radius, float w, float h) {
        FrameLayout box = new FrameLayout(ctx);
        box.setBackground(CheckoutStyle.bordered(0xffffffff, radius, CheckoutStyle.BORDER_CARD, 2));
        // size, w and h are all passed through CheckoutStyle.dpx. gateway passes 135 with a
        // 105×105 logo; generic passes 150 with a 120×90 logo.
        int s = CheckoutStyle.dpx(size);
        // These must be LinearLayout.LayoutParams. gateway and generic cast getLayoutParams() to
        // that type to add a bottom margin, which only works because of this choice.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        box.setLayoutParams(lp);

        int logo = Icons.payLogo(providerId);
        if (logo != 0) {
            ImageView img = new ImageView(ctx);
            img.setImageResource(logo);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The logo gets a fixed w×h slot centered in the box. FIT_CENTER scales the drawable
            // inside that slot, keeping its aspect ratio.
            img.setLayoutParams(new FrameLayout.LayoutParams(CheckoutStyle.dpx(w), CheckoutStyle.dpx(h), Gravity.CENTER));
            box.addView(img);
        } else {
            TextView letter = CheckoutStyle.text(ctx, shortName, 40, CheckoutStyle.TEXT, 700);
            letter.setLayoutParams(Ui.flp(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
            box.addView(letter);
        }
        return box;
    }

    /** One selectable payment-method card. Tapping calls {@code onClick}. */
    static View methodRow(Context ctx, final PayProviders.Provider p, String subtitle, String badge, boolean rtl, final Runnable onClick) {
        LinearLayout row = Ui.row(ctx);
        row.setBackground(CheckoutStyle.bordered(0xffffffff, 35, CheckoutStyle.BORDER_CARD, 3));
        // The minimum height keeps cards with short names and subtitles the same size as the
        // others.
        row.setMinimumHeight(CheckoutStyle.dpx(190));
        row.setPadding(CheckoutStyle.dpx(35), CheckoutStyle.dpx(28), CheckoutStyle.dpx(35), CheckoutStyle.dpx(28));
        row.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        row.setClickable(true);
        Ui.pressEffect(row);
        // Every tap runs onClick, so onClick must be non-null; a null one throws
        // NullPointerException at tap time rather than here.
        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onClick.run(); }
        });

        row.addView(providerMark(ctx, p.id, p.shortName));

        LinearLayout info = Ui.column(ctx);
        // The text column takes the width left between the provider mark and the trailing badge or
        // chevron, with 35 spacing on each side.
        LinearLayout.LayoutParams ip = Ui.lp(0, WRAP_CONTENT, 1);
        ip.leftMargin = CheckoutStyle.dpx(35); ip.rightMargin = CheckoutStyle.dpx(35);
        info.setLayoutParams(ip);
        TextView name = CheckoutStyle.line(ctx, p.name, 38, CheckoutStyle.TEXT_DARK, 800);
        // Text lines up at the end edge when rtl is set and at the start edge otherwise. The
        // subtitle below uses the same choice.
        name.setGravity(rtl ? Gravity.END : Gravity.START);
        info.addView(name);
        TextView sub = CheckoutStyle.line(ctx, subtitle, 29, CheckoutStyle.TEXT_MUTED, 400);
        sub.setGravity(rtl ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams sp2 = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        sp2.topMargin = CheckoutStyle.dpx(8);
        sub.setLayoutParams(sp2);
        info.addView(sub);
        row.addView(info);

        // Exactly one trailing element is added: the accent pill badge when badge is non-empty,
        // otherwise a chevron. The chevron is "‹" when rtl is set and "›" otherwise.
        if (!TextUtils.isEmpty(badge)) {
            TextView b = CheckoutStyle.text(ctx, badge, 25, CheckoutStyle.ACCENT, 800);
            b.setBackground(Ui.pill(CheckoutStyle.ACCENT_SOFT));
            b.setPadding(CheckoutStyle.dpx(20), CheckoutStyle.dpx(8), CheckoutStyle.dpx(20), CheckoutStyle.dpx(8));
            b.setSingleLine(true);
            b.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
            row.addView(b);
        } else {
            TextView chev = CheckoutStyle.text(ctx, rtl ? "‹" : "›", 45, CheckoutStyle.CHEVRON, 400);
            chev.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
            row.addView(chev);
        }
        return row;
    }

    // --- footer -------------------------------------------------------------

    /** "Powered by <provider>" trust line, plus an optional switch-method button. */
    static View providerFooter(Context ctx, String poweredBy, boolean canSwitch, String switchLabel, final Runnable onSwitch) {
        LinearLayout foot = Ui.column(ctx);
        foot.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout line = Ui.row(ctx);
        line.setGravity(Gravity.CENTER);
        line.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        // Only top padding: 20 above the trust line, none at the sides or bottom.
        line.setPadding(0, CheckoutStyle.dpx(20), 0, 0);

        // Lock glyph tinted with the same TEXT_TRUST color as the unstyled part of the text. Its
        // 12 right margin separates it from the text.
        CheckoutWidgets.LockIconView lock = new CheckoutWidgets.LockIconView(ctx, CheckoutStyle.TEXT_TRUST);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CheckoutStyle.dpx(30), CheckoutStyle.dpx(30));
        lp.rightMargin = CheckoutStyle.dpx(12);
        lock.setLayoutParams(lp);
        line.addView(lock);

        // start records the prefix length before the name is appended, so both spans cover only
        // the provider name. For "PayPal", start is 11 and the spans run over 11–17. A null
        // poweredBy appends "", which leaves zero-length spans and just the prefix.
        SpannableStringBuilder sb = new SpannableStringBuilder("Powered by ");
        int start = sb.length();
        sb.append(poweredBy == null ? "" : poweredBy);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either end of the name from taking on
        // its color or bold style.
        sb.setSpan(new ForegroundColorSpan(CheckoutStyle.TEXT_TRUST_STRONG), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        line.addView(CheckoutStyle.text(ctx, sb, 27, CheckoutStyle.TEXT_TRUST, 600));
        foot.addView(line);

        // With canSwitch false no button is built, and switchLabel and onSwitch are never read.
        // With it true, onSwitch must be non-null because the click calls it directly.
        if (canSwitch) {
            TextView sw = CheckoutStyle.switchButton(ctx, switchLabel);
            LinearLayout.LayoutParams swp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
            swp.topMargin = CheckoutStyle.dpx(12);
            sw.setLayoutParams(swp);
            sw.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { onSwitch.run(); }
            });
            foot.addView(sw);
        }
        return foot;
    }

    // --- provider panels ----------------------------------------------------

    /** Holder for a provider panel: behavior + the loading-button look. */
    static final class Panel {
        /**
         * The panel column the caller attaches. Each builder fills it with logo, button, optional
         * note and footer.
         */
        LinearLayout root;
        /** PayPal only: the wordmark image, hidden while {@code paying} so the processing text shows. */
        ImageView payImage;
        /**
         * The text view whose label and look setPaying changes. In the PayPal panel it is a
         * full-size overlay inside the clickable frame, not the click target itself.
         */
        TextView payButton;
        /** What the pay button reads when idle. */
        CharSequence idleLabel;

        /** Toggle the loading look (disabled text button vs PayPal wordmark button). */
        void setPaying(boolean paying) {
            // Does nothing until payButton exists, so builders call this only after assigning it.
            if (payButton == null) return;
            // The visual change is delegated to CheckoutStyle.setDisabledLook.
            CheckoutStyle.setDisabledLook(payButton, paying);
            // PayPal: while paying, the wordmark is hidden and the overlay reads t("processing");
            // when idle, the overlay is blank so only the wordmark shows. Other panels swap
            // between t("processing") and idleLabel. That is why idleLabel must be set before the
            // first setPaying call.
            if (payImage != null) {
                payImage.setVisibility(paying ? View.GONE : View.VISIBLE);
                payButton.setText(paying ? t("processing") : "");
            } else {
                payButton.setText(paying ? t("processing") : idleLabel);
            }
        }
    }

    private static LinearLayout panelRoot(Context ctx, float topPadDp) {
        LinearLayout root = Ui.column(ctx);
        root.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        // Only top padding varies between panels: PayPal 5, gateway 15, generic 20.
        root.setPadding(0, CheckoutStyle.dpx(topPadDp), 0, 0);
        return root;
    }

    /** PayPal "self-hosted" panel: yellow CTA card with a wordmark + footer. */
    static Panel paypalHosted(Context ctx, boolean paying, boolean canSwitch, String switchLabel,
                              final Runnable onPay, final Runnable onSwitch) {
        final Panel p = new Panel();
        p.root = panelRoot(ctx, 5);

        // The clickable target is this yellow frame. The wordmark and the payButton overlay are
        // both its children.
        FrameLayout btn = new FrameLayout(ctx);
        btn.setBackground(CheckoutStyle.rounded(CheckoutStyle.PAYPAL_YELLOW, 8));
        btn.setMinimumHeight(CheckoutStyle.dpx(125));
        LinearLayout.LayoutParams bp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        // A 28 gap separates the pay button from the footer.
        bp.bottomMargin = CheckoutStyle.dpx(28);
        btn.setLayoutParams(bp);
        btn.setClickable(true);
        Ui.pressEffect(btn);

        p.payImage = new ImageView(ctx);
        p.payImage.setImageResource(R.drawable.yxd_pay_paypal_wordmark);
        p.payImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        p.payImage.setAdjustViewBounds(true);
        // Fixed 88 height. With adjustViewBounds, the width follows the wordmark's aspect ratio,
        // centered in the frame.
        p.payImage.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, CheckoutStyle.dpx(88), Gravity.CENTER));
        btn.addView(p.payImage);

        p.payButton = CheckoutStyle.text(ctx, "", 38, CheckoutStyle.PAYPAL_TEXT, 400);
        p.payButton.setGravity(Gravity.CENTER);
        p.payButton.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // The overlay fills the frame and shares its 125 minimum height, so t("processing") is
        // centered over the whole button area.
        p.payButton.setMinHeight(CheckoutStyle.dpx(125));
        btn.addView(p.payButton);
        btn.setOnClickListener(new View.OnClickListener() {
            // onPay runs only while payButton reports itself enabled. Taps in any other state do
            // nothing.
            @Override public void onClick(View v) { if (p.payButton.isEnabled()) onPay.run(); }
        });
        p.root.addView(btn);

        // The idle label is empty because the idle PayPal button shows only the wordmark.
        // setPaying(paying) then applies the initial state, so a panel rebuilt mid-payment opens
        // already showing processing.
        p.idleLabel = "";
        p.setPaying(paying);
        // The footer names PayPal literally instead of taking a provider name.
        p.root.addView(providerFooter(ctx, "PayPal", canSwitch, switchLabel, onSwitch));
        return p;
    }

    /** Hosted gateway panel (Xsolla red CTA, or PayerMax gradient CTA). */
    static Panel gateway(Context ctx, final PayProviders.Provider p, String currencyCodes, boolean paying,
                         boolean canSwitch, String switchLabel, final Runnable onPay, final Runnable onSwitch) {
        // Only the exact id "xsolla" takes the red branch. Every other provider id passed here
        // gets the logo box, the PayerMax gradient and the PayerMax note.
        boolean xsolla = "xsolla".equals(p.id);
        final Panel panel = new Panel();
        panel.root = panelRoot(ctx, 15);

        if (xsolla) {
            // Xsolla shows its logo as a bare 135×135 image with no bordered box.
            ImageView logo = new ImageView(ctx);
            logo.setImageResource(Icons.payLogo(p.id));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(CheckoutStyle.dpx(135), CheckoutStyle.dpx(135));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = CheckoutStyle.dpx(35);
            logo.setLayoutParams(lp);
            panel.root.addView(logo);
        } else {
            // Other gateways get a bordered 135 box with radius 32 and a 105×105 logo. The cast is
            // valid because logoBox sets LinearLayout.LayoutParams.
            FrameLayout box = logoBox(ctx, p.id, p.shortName, 135, 32, 105, 105);
            ((LinearLayout.LayoutParams) box.getLayoutParams()).bottomMargin = CheckoutStyle.dpx(35);
            panel.root.addView(box);
        }

        // Replaces the literal "{name}" in the translation with the provider name, e.g. "Pay with
        // {name}" and "PayerMax" give "Pay with PayerMax". A translation without the placeholder
        // is used unchanged.
        panel.idleLabel = t("payWith").replace("{name}", p.name);
        // The button is built with idleLabel as its text. Only the background differs by branch: a
        // rounded Xsolla red, or a PayerMax gradient, both with radius 32.
        panel.payButton = CheckoutStyle.gatewayButton(ctx, panel.idleLabel,
                xsolla ? CheckoutStyle.rounded(CheckoutStyle.XSOLLA_RED, 32)
                       : CheckoutStyle.gradient(CheckoutStyle.PAYERMAX_START, CheckoutStyle.PAYERMAX_END, 32),
                125, 36);
        panel.payButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPay.run(); }
        });
        panel.root.addView(panel.payButton);
        // Runs after payButton is assigned; calling it any earlier would hit the null guard and do
        // nothing.
        panel.setPaying(paying);

        // Builds two lines, "<supports>: <currencyCodes>" and then the provider's hosted note.
        // StringBuilder.append writes the text "null" for a null currencyCodes.
        StringBuilder note = new StringBuilder();
        note.append(t("supports")).append(": ").append(currencyCodes).append("\n");
        note.append(t(xsolla ? "xsollaHostedNote" : "payerMaxHostedNote"));
        TextView noteView = CheckoutStyle.text(ctx, note.toString(), 29, CheckoutStyle.TEXT_NOTE, 400);
        // Line height of 1.65 spreads out the two note lines.
        Ui.lineHeight(noteView, 1.65f);
        LinearLayout.LayoutParams np = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        // 35 above separates the note from the pay button; 10 at each side insets it.
        np.setMargins(CheckoutStyle.dpx(10), CheckoutStyle.dpx(35), CheckoutStyle.dpx(10), CheckoutStyle.dpx(5));
        noteView.setLayoutParams(np);
        panel.root.addView(noteView);

        panel.root.addView(providerFooter(ctx, p.name, canSwitch, switchLabel, onSwitch));
        return panel;
    }

    /** Fallback panel for any other provider. */
    static Panel generic(Context ctx, final PayProviders.Provider p, String description, String amountText,
                         boolean paying, boolean canSwitch, String switchLabel, final Runnable onPay, final Runnable onSwitch) {
        final Panel panel = new Panel();
        panel.root = panelRoot(ctx, 20);
        // Centers the logo box horizontally; the description and button below are full-width.
        panel.root.setGravity(Gravity.CENTER_HORIZONTAL);

        // Larger than the gateway box: 150 with radius 35, and a 120×90 logo slot.
        FrameLayout box = logoBox(ctx, p.id, p.shortName, 150, 35, 120, 90);
        ((LinearLayout.LayoutParams) box.getLayoutParams()).bottomMargin = CheckoutStyle.dpx(25);
        panel.root.addView(box);

        TextView desc = CheckoutStyle.text(ctx, description, 30, CheckoutStyle.TEXT_MUTED, 400);
        desc.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dp2 = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        dp2.bottomMargin = CheckoutStyle.dpx(30);
        desc.setLayoutParams(dp2);
        panel.root.addView(desc);

        // Example: if t("pay") gives "Pay" and amountText is "$4.99", the idle label is "Pay
        // $4.99".
        panel.idleLabel = t("pay") + " " + amountText;
        panel.payButton = CheckoutStyle.gatewayButton(ctx, panel.idleLabel,
                CheckoutStyle.gradient(CheckoutStyle.ACCENT, CheckoutStyle.ACCENT_END, 35), 130, 39);
        panel.payButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPay.run(); }
        });
        panel.root.addView(panel.payButton);
        // Same order as in gateway: idleLabel and payButton are set before the initial setPaying
        // call.
        panel.setPaying(paying);

        panel.root.addView(providerFooter(ctx, p.name, canSwitch, switchLabel, onSwitch));
        return panel;
    }

    // --- result overlay -----------------------------------------------------

    static LinearLayout result(Context ctx) {
        // Empty centered container with a minimum height of 720. The caller fills it with
        // resultTitle, resultDesc and resultActions, plus any pills or receipt.
        LinearLayout c = Ui.column(ctx);
        c.setGravity(Gravity.CENTER);
        c.setMinimumHeight(CheckoutStyle.dpx(720));
        c.setPadding(CheckoutStyle.dpx(25), CheckoutStyle.dpx(40), CheckoutStyle.dpx(25), CheckoutStyle.dpx(10));
        c.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        return c;
    }

    static TextView resultTitle(Context ctx, String text) {
        TextView t = CheckoutStyle.text(ctx, text, 50, CheckoutStyle.TEXT, 900);
        t.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        // 35 above and 15 below the title, which sits between the caller's top element and the
        // description.
        lp.setMargins(0, CheckoutStyle.dpx(35), 0, CheckoutStyle.dpx(15));
        t.setLayoutParams(lp);
        return t;
    }

    static TextView resultDesc(Context ctx, String text) {
        TextView t = CheckoutStyle.text(ctx, text, 32, CheckoutStyle.TEXT_RESULT_DESC, 400);
        t.setGravity(Gravity.CENTER);
        // Caps the width at 700 so long descriptions wrap into a centered block instead of
        // spanning the screen.
        t.setMaxWidth(CheckoutStyle.dpx(700));
        Ui.lineHeight(t, 1.6f);
        LinearLayout.LayoutParams lp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        lp.bottomMargin = CheckoutStyle.dpx(35);
        t.setLayoutParams(lp);
        return t;
    }

    /** Holds the action buttons stacked under the result block (full-width, spaced 20px). */
    static LinearLayout resultActions(Context ctx) {
        LinearLayout a = Ui.column(ctx);
        // Plain full-width column. Spacing between buttons comes only from addAction.
        a.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        return a;
    }

    /** Append one full-width action with a 20px gap above every button after the first. */
    static void addAction(LinearLayout actions, View button) {
        // Replaces whatever layout params the button had with full-width ones.
        LinearLayout.LayoutParams lp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        // The child count is read before adding, so the first button gets no top margin. For
        // example, a third button sees two children and gets the 20 gap.
        if (actions.getChildCount() > 0) lp.topMargin = CheckoutStyle.dpx(20);
        button.setLayoutParams(lp);
        actions.addView(button);
    }

    /** Error / empty / unsupported state: red "!" disc + title + desc + ghost button. */
    static View emptyState(Context ctx, String title, String desc, String cta, final Runnable onRetry) {
        LinearLayout e = Ui.column(ctx);
        e.setGravity(Gravity.CENTER);
        // A minimum height of 560 keeps the centered state from collapsing around short text.
        e.setMinimumHeight(CheckoutStyle.dpx(560));
        e.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));

        // The "!" is drawn as size-90 text centered on a 180×180 FILL_ERROR circle.
        TextView bang = CheckoutStyle.text(ctx, "!", 90, CheckoutStyle.TEXT_ERROR, 900);
        bang.setGravity(Gravity.CENTER);
        bang.setBackground(CheckoutStyle.circle(CheckoutStyle.FILL_ERROR));
        bang.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(180), CheckoutStyle.dpx(180)));
        e.addView(bang);

        TextView tt = CheckoutStyle.text(ctx, title, 48, CheckoutStyle.TEXT, 700);
        tt.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        tp.setMargins(0, CheckoutStyle.dpx(40), 0, CheckoutStyle.dpx(15));
        tt.setLayoutParams(tp);
        e.addView(tt);

        TextView dd = CheckoutStyle.text(ctx, desc, 31, CheckoutStyle.TEXT_RESULT_DESC, 400);
        dd.setGravity(Gravity.CENTER);
        Ui.lineHeight(dd, 1.6f);
        LinearLayout.LayoutParams dp2 = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        dp2.bottomMargin = CheckoutStyle.dpx(25);
        dd.setLayoutParams(dp2);
        e.addView(dd);

        // Ghost-style button built with a false flag. Every tap runs onRetry, which must be
        // non-null.
        TextView action = CheckoutStyle.ghostButton(ctx, cta, false);
        action.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onRetry.run(); }
        });
        e.addView(action);
        return e;
    }

    // --- status pills + receipt ---------------------------------------------

    /** Credited card: amount + credited label, with the product image or a rotated gradient gem. */
    static View creditedPill(Context ctx, String balanceText, String imageUrl) {
        LinearLayout row = Ui.row(ctx);
        row.setBackground(Ui.pill(CheckoutStyle.FILL_CREDITED));
        row.setPadding(CheckoutStyle.dpx(44), CheckoutStyle.dpx(24), CheckoutStyle.dpx(44), CheckoutStyle.dpx(24));
        // The pill wraps its content and sits 8 below whatever precedes it.
        LinearLayout.LayoutParams ep = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        ep.topMargin = CheckoutStyle.dpx(8);
        row.setLayoutParams(ep);
        View icon;
        // A non-empty URL gives a 48 image, rounded and clipped. Otherwise a 40 square gradient
        // rotated 45 degrees is drawn, which appears as a diamond.
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView img = new ImageView(ctx);
            icon = img;
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The fully transparent rounded background exists only to give setClipToOutline a
            // rounded outline to clip to.
            img.setBackground(CheckoutStyle.rounded(0x00000000, 12));
            img.setClipToOutline(true);
            img.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(48), CheckoutStyle.dpx(48)));
            ImageLoader.load(img, imageUrl, null);
        } else {
            icon = new View(ctx);
            icon.setBackground(CheckoutStyle.gradient(CheckoutStyle.GEM_START, CheckoutStyle.GEM_END_CREDITED, 10));
            icon.setRotation(45);
            icon.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(40), CheckoutStyle.dpx(40)));
        }
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = CheckoutStyle.dpx(22);
        row.addView(icon);
        // Reads as the balance followed by the translated credited label, e.g. "120 Gems" plus " "
        // plus the t("credited") text.
        TextView t = CheckoutStyle.line(ctx, balanceText + " " + t("credited"), 40, CheckoutStyle.TEXT_CREDITED, 700);
        t.setLayoutParams(Ui.lp(0, WRAP_CONTENT, 1));
        row.addView(t);
        return row;
    }

    /** Member points card with a gold badge. */
    static View memberPill(Context ctx, String pointsText, String imageUrl, String badgeText) {
        LinearLayout row = Ui.row(ctx);
        // Vertical centering lines up icon, points text and badge, whose heights differ.
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Ui.pill(CheckoutStyle.FILL_MEMBER));
        row.setPadding(CheckoutStyle.dpx(44), CheckoutStyle.dpx(24), CheckoutStyle.dpx(44), CheckoutStyle.dpx(24));
        LinearLayout.LayoutParams ep = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        ep.topMargin = CheckoutStyle.dpx(8);
        row.setLayoutParams(ep);
        View icon;
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView img = new ImageView(ctx);
            icon = img;
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(CheckoutStyle.rounded(0x00000000, 12));
            img.setClipToOutline(true);
            img.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(48), CheckoutStyle.dpx(48)));
            ImageLoader.load(img, imageUrl, null);
        } else {
            icon = new View(ctx);
            // Member variant of the diamond uses a gold gradient.
            icon.setBackground(CheckoutStyle.gradient(CheckoutStyle.GOLD_LIGHT, CheckoutStyle.GEM_MEMBER_END, 10));
            icon.setRotation(45);
            icon.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(40), CheckoutStyle.dpx(40)));
        }
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = CheckoutStyle.dpx(22);
        row.addView(icon);
        TextView t = CheckoutStyle.line(ctx, pointsText, 40, CheckoutStyle.TEXT_MEMBER, 700);
        LinearLayout.LayoutParams tp = Ui.lp(0, WRAP_CONTENT, 1);
        // The 22 right margin keeps the weighted points text clear of the badge.
        tp.rightMargin = CheckoutStyle.dpx(22);
        t.setLayoutParams(tp);
        row.addView(t);
        // White, bold, single-line badge text on a gold gradient, with 20×6 padding.
        TextView badge = CheckoutStyle.text(ctx, badgeText, 26, 0xffffffff, 800);
        badge.setSingleLine(true);
        badge.setGravity(Gravity.CENTER);
        badge.setBackground(CheckoutStyle.gradient(CheckoutStyle.GOLD, CheckoutStyle.GOLD_DEEP, 999));
        badge.setPadding(CheckoutStyle.dpx(20), CheckoutStyle.dpx(6), CheckoutStyle.dpx(20), CheckoutStyle.dpx(6));
        badge.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        row.addView(badge);
        return row;
    }

    /** Red error pill with the product image or a rotated gradient gem. */
    static View errorPill(Context ctx, String errorText, String imageUrl) {
        LinearLayout row = Ui.row(ctx);
        // Same layout as creditedPill, but with an error fill and error text color.
        row.setBackground(Ui.pill(CheckoutStyle.FILL_ERROR));
        row.setPadding(CheckoutStyle.dpx(44), CheckoutStyle.dpx(24), CheckoutStyle.dpx(44), CheckoutStyle.dpx(24));
        LinearLayout.LayoutParams ep = Ui.lp(WRAP_CONTENT, WRAP_CONTENT);
        ep.topMargin = CheckoutStyle.dpx(8);
        row.setLayoutParams(ep);
        View icon;
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageView img = new ImageView(ctx);
            icon = img;
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(CheckoutStyle.rounded(0x00000000, 12));
            img.setClipToOutline(true);
            img.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(48), CheckoutStyle.dpx(48)));
            ImageLoader.load(img, imageUrl, null);
        } else {
            icon = new View(ctx);
            icon.setBackground(CheckoutStyle.gradient(CheckoutStyle.GEM_START, CheckoutStyle.GEM_END_CREDITED, 10));
            icon.setRotation(45);
            icon.setLayoutParams(new LinearLayout.LayoutParams(CheckoutStyle.dpx(40), CheckoutStyle.dpx(40)));
        }
        ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = CheckoutStyle.dpx(22);
        row.addView(icon);
        // Shows errorText as given, with nothing appended.
        TextView t = CheckoutStyle.line(ctx, errorText, 40, CheckoutStyle.TEXT_ERROR, 700);
        t.setLayoutParams(Ui.lp(0, WRAP_CONTENT, 1));
        row.addView(t);
        return row;
    }

    /** Receipt card with optional order and amount rows (each shown only when non-empty). */
    static View receipt(Context ctx, String orderId, String amountUsd) {
        LinearLayout box = Ui.column(ctx);
        box.setBackground(CheckoutStyle.bordered(CheckoutStyle.FILL_RECEIPT, 32, CheckoutStyle.BORDER_RECEIPT, 3));
        box.setPadding(CheckoutStyle.dpx(38), CheckoutStyle.dpx(26), CheckoutStyle.dpx(38), CheckoutStyle.dpx(26));
        LinearLayout.LayoutParams rp = Ui.lp(MATCH_PARENT, WRAP_CONTENT);
        // 38 above and below separates the receipt from the surrounding result parts.
        rp.setMargins(0, CheckoutStyle.dpx(38), 0, CheckoutStyle.dpx(38));
        box.setLayoutParams(rp);
        // Each row is added only when its value is non-empty. If both are empty, the bordered box
        // is still returned with no rows.
        if (!TextUtils.isEmpty(orderId)) box.addView(receiptRow(ctx, t("receiptOrder"), orderId));
        if (!TextUtils.isEmpty(amountUsd)) box.addView(receiptRow(ctx, t("receiptAmount"), amountUsd));
        return box;
    }

    /**
     * Label at its natural width on the start side. The value takes the remaining width with a 30
     * gap and lines up at the end edge. Both use line height 1.8 so the two rows share the same
     * rhythm.
     */
    private static View receiptRow(Context ctx, String label, String value) {
        LinearLayout row = Ui.row(ctx);
        row.setLayoutParams(Ui.lp(MATCH_PARENT, WRAP_CONTENT));
        TextView k = CheckoutStyle.text(ctx, label, 32, CheckoutStyle.TEXT_RECEIPT_LABEL, 400);
        Ui.lineHeight(k, 1.8f);
        k.setLayoutParams(Ui.lp(WRAP_CONTENT, WRAP_CONTENT));
        row.addView(k);
        TextView v = CheckoutStyle.line(ctx, value, 32, CheckoutStyle.TEXT_RECEIPT_VALUE, 600);
        Ui.lineHeight(v, 1.8f);
        v.setGravity(Gravity.END);
        LinearLayout.LayoutParams vp = Ui.lp(0, WRAP_CONTENT, 1);
        vp.leftMargin = CheckoutStyle.dpx(30);
        v.setLayoutParams(vp);
        row.addView(v);
        return row;
    }
}
