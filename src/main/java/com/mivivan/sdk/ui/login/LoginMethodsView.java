/*
 * Builds the login method screen: a hero logo and brand title, one button per primary method in
 * list order, an "or" divider with a guest button when a guest method exists, and a legal links
 * line. Each button root goes into buttons so setPending can disable all of them together, and a
 * tap passes the method name to Listener.onSelect. The logo's spin animator is captured during
 * construction and cancelled on detach.
 */
package com.mivivan.sdk.ui.login;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.LegalLinks;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;

import java.util.ArrayList;
import java.util.List;

/** Login method selection screen. */
final class LoginMethodsView extends LinearLayout {
    interface Listener { void onSelect(String method); }
    private final List<View> buttons = new ArrayList<>(); private ValueAnimator spin;

    LoginMethodsView(Context c, List<LoginMethods.Method> methods, String lastUsed, boolean pending, Listener listener) {
        super(c); setOrientation(VERTICAL); setLayoutParams(LoginWidgets.lpMatchWrap());
        setClipChildren(false); setClipToPadding(false);
        LinearLayout hero = Ui.column(c); hero.setGravity(Gravity.CENTER_HORIZONTAL); hero.setLayoutParams(LoginWidgets.lpMatchWrap());
        // heroLogo hands back its animator through this one-element array, which is read into spin
        // right after the call.
        ValueAnimator[] spinRef = new ValueAnimator[1];
        FrameLayout logo = LoginWidgets.heroLogo(c, 60, 6, 52, 1.5f, LoginWidgets.RING_BRAND_40, spinRef); spin = spinRef[0];
        LinearLayout.LayoutParams logoLp = Ui.lp(60, 60); logoLp.gravity = Gravity.CENTER_HORIZONTAL; hero.addView(logo, logoLp);
        // The GW brand gets a brand-coloured bold italic title; other brands use the nunito face
        // with tighter letter spacing.
        TextView title; if (Brand.isGW()) { title = Ui.text(c, LoginWidgets.gwBrandTitle(), 21, Tokens.BRAND); title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD_ITALIC)); } else { title = Ui.text(c, LoginWidgets.brandTitle(c), 21, Tokens.TEXT_PRIMARY); title.setTypeface(LoginWidgets.nunito(c, false)); title.setLetterSpacing(-0.023809524f); }
        title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(-2, -2); titleLp.topMargin = Ui.dp(10); titleLp.gravity = Gravity.CENTER_HORIZONTAL; hero.addView(title, titleLp); Ui.pad(hero, 0, 0, 0, 6); LoginWidgets.add(this, hero, 0);

        LoginMethods.Method guest = null; List<LoginMethods.Method> primary = new ArrayList<>();
        // Guest is pulled out whatever its primary flag says, and if there are several the last
        // one wins; non-guest methods with primary false get no button.
        for (LoginMethods.Method m : methods) { if ("guest".equals(m.name)) guest = m; else if (m.primary) primary.add(m); }
        for (LoginMethods.Method m : primary) {
            // Email uses its own builder and label; any method whose name equals lastUsed gets the
            // "last used" tag.
            if ("email".equals(m.name)) addEmail(c, m, "email".equals(lastUsed), listener);
            else { LoginWidgets.MethodButton b = LoginWidgets.methodButton(c, buttonStyle(m.name), Icons.provider(m.name), primaryLabel(m.name), null, m.name.equals(lastUsed) ? I18n.t("lastUsed") : null); b.root.setOnClickListener(v -> listener.onSelect(m.name)); buttons.add(b.root); LoginWidgets.add(this, b.root, 12); }
        }
        // Two lines of equal weight flank the "or" text, each at least 1 pixel tall.
        if (guest != null) {
            LinearLayout or = Ui.row(c); or.setLayoutParams(LoginWidgets.lpMatchWrap()); View l1 = new View(c); l1.setBackgroundColor(Tokens.BORDER_LIGHT); or.addView(l1, new LinearLayout.LayoutParams(0, Math.max(1, Ui.dp(1)), 1)); TextView ot = Ui.text(c, I18n.t("or"), 11, Tokens.TEXT_TERTIARY); LinearLayout.LayoutParams otLp = new LinearLayout.LayoutParams(-2, -2); otLp.leftMargin = Ui.dp(12); otLp.rightMargin = Ui.dp(12); or.addView(ot, otLp); View l2 = new View(c); l2.setBackgroundColor(Tokens.BORDER_LIGHT); or.addView(l2, new LinearLayout.LayoutParams(0, Math.max(1, Ui.dp(1)), 1)); Ui.pad(or, 0, 2, 0, 2); LoginWidgets.add(this, or, 12);
            // The guest button never shows a last-used tag; guest is reassigned in the loop above,
            // so its name is copied into a local for the lambda.
            LoginWidgets.MethodButton guestButton = LoginWidgets.methodButton(c, "guest-entry", Brand.ball(), I18n.t("guestQuickStart"), I18n.t("guestQuickStartHint"), null); String name = guest.name; guestButton.root.setOnClickListener(v -> listener.onSelect(name)); buttons.add(guestButton.root); LoginWidgets.add(this, guestButton.root, 12);
        }
        // setPending runs last so that buttons built above start disabled when pending is true.
        TextView legal = Ui.text(c, LoginWidgets.linkText(c, LoginWidgets.legalParts("legalTemplate", LegalLinks.terms(), LegalLinks.privacy()), LoginWidgets.TEXT_52, false), 10.5f, LoginWidgets.TEXT_40); legal.setGravity(Gravity.CENTER); Ui.lineHeight(legal, 1.6f); LoginWidgets.linkify(legal); LoginWidgets.add(this, legal, 12); setPending(pending);
    }

    private void addEmail(Context c, LoginMethods.Method method, boolean last, Listener listener) { LoginWidgets.MethodButton b = LoginWidgets.methodButton(c, "email", Icons.provider("email"), I18n.t("emailContinue"), null, last ? I18n.t("lastUsed") : null); b.root.setOnClickListener(v -> listener.onSelect(method.name)); buttons.add(b.root); LoginWidgets.add(this, b.root, 12); }

    /**
     * Only google and facebook get a named style; any other name gets "".
     */
    static String buttonStyle(String name) { return "google".equals(name) ? "google" : ("facebook".equals(name) ? "facebook" : ""); }
    private static String primaryLabel(String name) { return "google".equals(name) ? I18n.t("googleContinue") : ("facebook".equals(name) ? I18n.t("facebookContinue") : methodLabel(name)); }

    /**
     * email, mobile and account use their own name as the I18n key, known providers get fixed
     * display names, an unknown name is returned as is, and null gives "".
     */
    static String methodLabel(String n) { switch (n == null ? "" : n) { case "email": case "mobile": case "account": return I18n.t(n); case "guest": return I18n.t("guest"); case "google": return "Google"; case "facebook": return "Facebook"; case "apple": return "Apple"; case "discord": return "Discord"; case "wechat": return "WeChat"; default: return TextUtils.isEmpty(n) ? "" : n; } }
    void setPending(boolean pending) { for (View b : buttons) LoginWidgets.setDisabled(b, pending); }
    /**
     * Cancelling spin here stops the logo animator once the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); Anim.cancel(spin); }
}
