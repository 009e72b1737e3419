/*
 * Builds a support e-mail whose body carries diagnostic details about the signed-in user and opens
 * it in a mail app through a mailto: compose intent. build gathers the user id, nickname, server
 * and role ids, login method, email, locale and device, passing each value through safeLine so
 * embedded line breaks cannot split the body's "Label: value" lines. The recipient comes from
 * resolveSupportEmail, which falls back to DEFAULT_SUPPORT_EMAIL when the AppInfo address is
 * missing or invalid. toIntent packs recipient, subject and body, and open launches that intent
 * only when some activity can handle it.
 */
package com.mivivan.sdk.session;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.mivivan.sdk.core.AppInfo;
import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Locales;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Support e-mail with collected account info pre-filled, opened through a
 *  mailto: compose intent; the user still taps send. */
public final class SupportMail {
    public static final String DEFAULT_SUPPORT_EMAIL = "support@support.example";
    private static final Pattern EMAIL =
        Pattern.compile("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$");

    public String recipient, subject, body;

    private SupportMail() { recipient = DEFAULT_SUPPORT_EMAIL; subject = ""; body = ""; }

    /**
     * Each run of CR/LF characters becomes one space before trimming, so "x\r\ny " yields "x y".
     * Null or blank input returns the fallback.
     */
    private static String safeLine(String value, String fallback) {
        String s = value == null ? "" : value.replaceAll("[\\r\\n]+", " ").trim();
        return s.isEmpty() ? fallback : s;
    }

    public static String resolveSupportEmail(AppInfo appInfo) {
        String candidate = safeLine(appInfo == null ? "" : appInfo.supportEmail(), "");
        return EMAIL.matcher(candidate).matches() ? candidate : DEFAULT_SUPPORT_EMAIL;
    }

    /** Build the mail from host-provided text plus collected user info (English). */
    public static SupportMail build(User user, JSONObject profile, JSONObject lastSession,
                                    String failedEmail, String subject, String gameName,
                                    String issuePlaceholder, String diagnosticsTitle,
                                    String errorText, String descriptionTitle,
                                    String loginMethod, Map<String, String> labels) {
        Sdk sdk = Sdk.get();
        SupportMail m = new SupportMail();
        String capturedAppId = sdk.appId();
        // The profile's user_id wins; user.userId() is read when the profile is null or lacks that
        // field, so user must be non-null whenever the profile is incomplete.
        String uid = (profile != null && !TextUtils.isEmpty(profile.optString("user_id")))
            ? profile.optString("user_id") : user.userId();
        // Server and role ids are reported only when lastSession belongs to this app and this uid,
        // and both ids are non-empty. A session saved for another account or app therefore leaves
        // those lines blank.
        boolean match = lastSession != null
            && !TextUtils.isEmpty(capturedAppId) && !TextUtils.isEmpty(uid)
            && capturedAppId.equals(lastSession.optString("appId"))
            && uid.equals(lastSession.optString("userId"));
        String sid = match ? lastSession.optString("serverId") : "";
        String rid = match ? lastSession.optString("roleId")   : "";
        // Nickname falls back in order: profile nick_name, the user's nickname, profile account,
        // then the user's account. Profile strings pass through ServerText.decode first.
        String nick = profile != null ? ServerText.decode(profile.optString("nick_name", "")) : "";
        if (TextUtils.isEmpty(nick)) nick = user.nickName();
        if (TextUtils.isEmpty(nick) && profile != null)
            nick = ServerText.decode(profile.optString("account", ""));
        if (TextUtils.isEmpty(nick)) nick = user.account();
        // A non-empty failedEmail takes priority over the profile's email.
        String email = !TextUtils.isEmpty(failedEmail) ? failedEmail
            : (profile != null ? profile.optString("email", "") : "");
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL
            + " Android " + Build.VERSION.RELEASE;
        StringBuilder ctx = new StringBuilder();
        String safeGame = safeLine(gameName, "");
        if (!safeGame.isEmpty()) ctx.append(label(labels, "game", "Game")).append(": ")
            .append(safeGame).append("\r\n");
        ctx.append("Pass ID: ").append(safeLine(uid, "-")).append("\r\n")
           .append("Pass name: ").append(safeLine(nick, "-")).append("\r\n")
           .append(label(labels, "serverId", "Server ID")).append(": ")
           .append(safeLine(sid, "")).append("\r\n")
           .append(label(labels, "roleId", "Role ID")).append(": ")
           .append(safeLine(rid, "")).append("\r\n");
        String effectiveLoginMethod = TextUtils.isEmpty(loginMethod)
            ? user.loginMethod() : loginMethod;
        ctx.append(label(labels, "loginWay", "Signed in with")).append(": ")
           .append(safeLine(effectiveLoginMethod, "-")).append("\r\n")
           .append(label(labels, "email", "Email")).append(": ")
           .append(safeLine(email, "-")).append("\r\n")
           .append(label(labels, "language", "Language")).append(": ")
           .append(safeLine(Locales.loginLocale(sdk.context()), "-")).append("\r\n")
           .append(label(labels, "platform", "Platform")).append(": android\r\n")
           .append(label(labels, "device", "Device")).append(": ")
           .append(safeLine(deviceModel, "-"));
        m.recipient = resolveSupportEmail(sdk.appInfo());
        m.subject = safeLine(subject, Brand.name() + " PASS support");
        // errorText has its line breaks flattened but is not trimmed or given a fallback. It is
        // appended directly after the diagnostics title, on the same line.
        String reason = errorText == null ? "" : errorText.replaceAll("[\\r\\n]+", " ");
        m.body = safeLine(diagnosticsTitle, "[Diagnostics]") + reason + "\r\n"
            + ctx + "\r\n\r\n"
            + safeLine(descriptionTitle, "[Issue description]") + "\r\n"
            + safeLine(issuePlaceholder, "Please write your issue below this line:") + "\r\n\r\n";
        return m;
    }

    private static String label(Map<String, String> labels, String key, String fallback) {
        return safeLine(labels == null ? null : labels.get(key), fallback);
    }

    /** The compose intent (exposed for tests / custom launch). */
    public Intent toIntent() {
        // ACTION_SENDTO with mailto: data limits resolution to mail apps, and EXTRA_EMAIL repeats
        // the recipient for clients that read only the extra.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:" + recipient));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{ recipient });
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, body);
        return i;
    }

    /** Open the mail app. Returns true if an intent resolved (best-effort; on no
     *  mail client the caller should tell the user nothing was sent). */
    public boolean open(Context ctx) {
        if (ctx == null) return false;
        try {
            Intent it = toIntent();
            // When no activity resolves, the method returns false without launching. Any exception
            // from startActivity also yields false.
            if (it.resolveActivity(ctx.getPackageManager()) == null) return false;
            ctx.startActivity(it);
            return true;
        } catch (Exception e) { return false; }
    }
}
