package com.mivivan.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivan.sdk.core.Brand;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.ServerText;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.login.LoginMgr;
import com.mivivan.sdk.login.ProviderAuth;
import com.mivivan.sdk.net.ApiCallback;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.pay.RechargeMgr;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.DeviceAccount;
import com.mivivan.sdk.session.DeviceAccounts;
import com.mivivan.sdk.session.DeviceSessions;
import com.mivivan.sdk.session.EmailRules;
import com.mivivan.sdk.session.GuestAccount;
import com.mivivan.sdk.session.LoginFailure;
import com.mivivan.sdk.session.LoginMethods;
import com.mivivan.sdk.session.LoginResultCallback;
import com.mivivan.sdk.session.LoginUiState;
import com.mivivan.sdk.session.PasswordRules;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.session.SupportMail;
import com.mivivan.sdk.ui.Anim;
import com.mivivan.sdk.ui.AvatarDrawable;
import com.mivivan.sdk.ui.Icons;
import com.mivivan.sdk.ui.LoadingOverlay;
import com.mivivan.sdk.ui.OverlayDialog;
import com.mivivan.sdk.ui.Tokens;
import com.mivivan.sdk.ui.Ui;
import com.mivivan.sdk.utils.YxdLog;
import com.mivivan.sdklib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 账号中心弹窗：资料、密码、设备、客服、游客绑定/删除，以及解绑、登出、删除等确认层和异常提示卡。
 */
public final class AccountCenterDialog extends OverlayDialog implements RiskHost {
    private static final String TAG = "AccountCenter";
    static final String MARKER = "\u0000";

    private static final List<String> PASSWORD_LOGIN_METHODS =
            Arrays.asList("email", "account", "mobile");
    private static final List<String> SCREEN_SWITCHING_FAILURES = Arrays.asList(
            "identity_conflict", "session_revoked", "account_disabled",
            "account_cancel_pending", "account_cancel_completed");
    private static final Pattern EMAIL_LOOSE =
            Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");
    private static final Pattern EMAIL_STRICT =
            Pattern.compile("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$");

    /** 绑定选项及运行时身份映射。 */
    static final class IdentityRow {
        String provider;
        String label;
        int icon;
        JSONObject identity;
        String detail;
    }

    /** 解绑或登出的确认项。 */
    static final class ActionConfirm {
        String type;
        String provider;
        String label;
        int icon;
        String account;
    }

    interface Success { void run(ApiResponse response); }
    interface Failure { void run(ApiResponse response); }

    private static AccountCenterDialog current;

    private FrameLayout stage;
    private FrameLayout sheetBody;
    private LinearLayout sheetColumn;
    private TextView topError;
    private TextView headerTitle;
    private TextView backButton;
    private TextView closeButton;
    private View headerLead;
    private ScrollView sheet;
    private AccountView sheetView;
    private FrameLayout alertHost;
    private AccountToast toast;

    private AccountCards.Card activeCard;
    private AccountCards.Card manualCard;
    private AccountCards.Card alertCard;
    private String activeLayer = "";
    private boolean renderPosted;

    private int insetTop;
    private int insetBottom;

    String view;
    JSONObject info;
    JSONArray identities;
    boolean autoLogin;

    ActionConfirm actionConfirm;
    SupportMail manualMail;
    boolean pending;
    boolean leaving;
    private boolean closingAfterCancellation;
    boolean deletionConfirmVisible;
    boolean guestPromptVisible;
    boolean bindingVisible;
    boolean sessionsLoaded;
    boolean revokingOthers;
    boolean revealCurrent;
    boolean revealNew;
    boolean newPasswordTouched;

    String error = "";
    String notice = "";
    JSONArray sessions = new JSONArray();
    String nickname = "";
    String currentPassword = "";
    String newPassword = "";
    String errorField = "";
    String revokingSessionId = "";

    String bindProvider = "";
    String bindTarget = "";
    String bindCode = "";
    final String[] bindDigits = {"", "", "", "", "", ""};
    String bindChallengeId = "";
    String bindIdempotencyKey = "";
    String bindPassword = "";
    boolean bindAgreement = true;
    String bindRegistrationId = "";
    String bindEmailCheckState = "";
    String bindEmailCheckedValue = "";
    int bindCountdown;
    private boolean bindTimerRunning;
    int bindValidSeconds;
    private boolean bindValidTimerRunning;
    long bindValidUntil;
    int bindEmailCheckSeq;
    boolean bindEmailTaken;
    boolean bindPasswordTouched;
    boolean bindRevealPassword;
    boolean bindShake;

    String guestPromptReason = "";
    String guestDeleteInput = "";
    String manualMailReason = "manual";
    String alertMessage = "";
    List<DeviceAccount> localDeviceAccounts = new ArrayList<DeviceAccount>();
    private String viewDirection = "";

    private final Runnable bindTick = this::onBindTick;
    private final Runnable bindValidTick = this::onBindValidTick;
    private final Runnable clearShake = () -> bindShake = false;

    /** 窗口级单例：已打开时直接返回当前实例。 */
    public static AccountCenterDialog open(Activity activity, String initialView) {
        if (current != null && current.isAlive()) return current;
        current = new AccountCenterDialog(activity, initialView);
        current.show();
        current.mounted();
        return current;
    }

    public static boolean isOpen() {
        return current != null && current.isAlive();
    }

    public static void closeIfOpen() {
        if (current != null) current.dismiss();
    }

    static String t(String key, Object... args) {
        return I18n.t(key, args);
    }

    private SessionManager session() { return SessionManager.get(); }

    private LoginUiState ui() { return SessionManager.get().ui(); }

    private static String str(JSONObject o, String key) {
        if (o != null && o.has(key) && !o.isNull(key)) return o.optString(key, "");
        return "";
    }

    private static double num(Object value) {
        if (value == null) return 0;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** 先看 details，再看 data 里的 retry_after，向上取整为秒。 */
    private static int retryAfter(ApiResponse r) {
        double seconds = num(r.details == null ? null : r.details.opt("retry_after"));
        if (seconds <= 0 && r.data != null) seconds = num(r.data.opt("retry_after"));
        return seconds > 0 ? (int) Math.ceil(seconds) : 0;
    }

    /** 设备 id + 时间戳 + 8 位随机串。 */
    static String createIdempotencyKey() {
        String rand = Long.toString((long) (Math.random() * 2147483647.0), 36);
        while (rand.length() < 8) rand = "0" + rand;
        return Sdk.get().deviceId() + "-" + Long.toString(System.currentTimeMillis(), 36)
                + "-" + rand.substring(0, 8);
    }

    @Override
    public Activity activity() {
        return activity;
    }

    /** 资料中包含游客标记时以资料为准，避免内存资料尚未刷新。 */
    boolean isGuest() {
        if (info != null && info.has("is_guest") && !info.isNull("is_guest")) {
            return GuestAccount.isGuest(User.fromJson(info));
        }
        return GuestAccount.isGuest(session().user());
    }

    /** 详情拉取完成前回退到会话中的用户数据。 */
    private User infoOrUser() {
        return info != null && !TextUtils.isEmpty(str(info, "user_id"))
                ? User.fromJson(info) : session().user();
    }

    /** 游客账号名。 */
    String guestName() { return GuestAccount.displayName(infoOrUser()); }
    /** 资料缺少 user_id 时取会话用户的 id。 */
    String guestUid() {
        String id = str(info, "user_id");
        return TextUtils.isEmpty(id) ? session().user().userId() : id;
    }

    /** 游客概览信息。 */
    String[] guestProfileLines() {
        return new String[] {"Pass ID " + guestUid(),
                t("guestAccountLabel") + " \u00b7 " + t("guestDeviceOnly")};
    }
    /** Pass ID 显示文本。 */
    String profilePassId() {
        String id = str(info, "user_id");
        return "Pass ID " + (TextUtils.isEmpty(id) ? "-" : id);
    }
    String currentLoginMethod() {
        return LoginMethods.normalize(session().user().loginMethod());
    }
    /** 只有密码类登录方式才显示改密入口。 */
    boolean passwordEntryVisible() {
        return PASSWORD_LOGIN_METHODS.contains(currentLoginMethod());
    }
    /** 资料/身份中的邮箱值。 */
    String profileEmail() {
        String direct = str(info, "email");
        if (!TextUtils.isEmpty(direct)) return direct;
        // 资料里没有邮箱时，依次从邮箱、Google、Facebook 身份中找一个合法邮箱。
        String[] order = {"email", "google", "facebook"};
        for (String p : order) {
            String v = identityEmail(findIdentity(p));
            if (!TextUtils.isEmpty(v)) return v;
        }
        return "";
    }
    /** 显示名：昵称优先。 */
    String passwordOwnerLine() {
        String name = str(info, "nick_name");
        if (TextUtils.isEmpty(name)) name = str(info, "account");
        List<String> parts = new ArrayList<String>();
        if (!TextUtils.isEmpty(name)) parts.add(name);
        if (!TextUtils.isEmpty(profileEmail())) parts.add(profileEmail());
        parts.add(t("loggedIn"));
        return TextUtils.join(" \u00b7 ", parts);
    }
    /** 返回提示文案与样式类。 */
    String[] passwordHintFor(String value, boolean dirty) {
        String key = PasswordRules.errorTextKey(value == null ? "" : value);
        if (TextUtils.isEmpty(key)) return new String[] {t("passwordOk"), "is-ok"};
        if (dirty) return new String[] {t(key), "is-bad"};
        return new String[] {t("passwordHintDefault"), ""};
    }
    boolean passwordCanSave() {
        return !TextUtils.isEmpty(currentPassword) && !TextUtils.isEmpty(newPassword);
    }

    boolean newPasswordRulesMet() {
        return TextUtils.isEmpty(PasswordRules.policyError(newPassword));
    }

    boolean bindOtpFilled() {
        return TextUtils.join("", bindDigits).length() == 6;
    }

    /** 验证码剩余有效期文本（mm:ss）。 */
    String bindValidText() {
        if (bindValidSeconds <= 0) return "";
        int m = bindValidSeconds / 60;
        int s = bindValidSeconds % 60;
        String time = String.format(java.util.Locale.US, "%02d:%02d", m, s);
        return t("otpValidFor", "time", time);
    }

    /** 这些页面把错误显示在表单内。 */
    boolean inlineErrorView() {
        return "password".equals(view) || "guestBindEmail".equals(view) || "bindOtp".equals(view);
    }

    /** 解析支持邮箱配置值。 */
    String supportEmail() {
        return SupportMail.resolveSupportEmail(Sdk.get().appInfo());
    }

    String normalizedNickname() {
        return nickname == null ? "" : nickname.trim();
    }
    boolean nicknameValid() {
        int len = normalizedNickname().length();
        return len >= 2 && len <= 20;
    }
    boolean nicknameCanSave() {
        return nicknameValid();
    }
    boolean guestDeleteReady() {
        return "DELETE".equals(guestDeleteInput);
    }
    String guestPromptTitle() {
        return "payment".equals(guestPromptReason) ? t("guestPayGateTitle") : t("guestUnboundTitle");
    }
    /**
     * 描述里的姓名换成 {@link #MARKER}，渲染层会把它拆出来套 accent 样式。
     */
    String[] guestPromptDescriptionParts() {
        if (!"delete".equals(guestPromptReason)) {
            return new String[] {"payment".equals(guestPromptReason)
                    ? t("guestPayGateBody") : t("guestDeleteIntercept", "name", guestName())};
        }
        return splitOnName(t("guestDeleteIntercept", "name", MARKER));
    }

    /** 把标好 {@link #MARKER} 的文段拆成前后两段。 */
    static String[] splitOnName(String text) {
        int at = text.indexOf(MARKER);
        if (at < 0) return new String[] {text};
        return new String[] {text.substring(0, at), text.substring(at + 1)};
    }
    String guestPromptPrimaryLabel() {
        return "payment".equals(guestPromptReason) ? t("guestPayGateBind") : t("guestBindAnyDevice");
    }
    String guestPromptDeclineLabel() {
        return "payment".equals(guestPromptReason) ? t("guestPayGateCancel") : t("guestDeleteAnyway");
    }

    /** Google 优先展示，Facebook 只有登录入口启用时出现。 */
    List<IdentityRow> guestBindOptions() {
        List<IdentityRow> out = new ArrayList<IdentityRow>();
        out.add(row("google", t("guestBindGoogle"), R.drawable.yxd_login_google));
        if (Sdk.get().appInfo().isEnabled("login_facebook")) {
            out.add(row("facebook", t("guestBindFacebook"), R.drawable.yxd_login_facebook));
        }
        out.add(row("email", t("guestBindEmail"), R.drawable.yxd_login_email));
        return out;
    }

    private static IdentityRow row(String provider, String label, int icon) {
        IdentityRow r = new IdentityRow();
        r.provider = provider;
        r.label = label;
        r.icon = icon;
        return r;
    }

    List<IdentityRow> identityRows() {
        List<IdentityRow> out = new ArrayList<IdentityRow>();
        out.add(row("google", "Google", R.drawable.yxd_login_google));
        if (Sdk.get().appInfo().isEnabled("login_facebook")) {
            out.add(row("facebook", "Facebook", R.drawable.yxd_login_facebook));
        }
        out.add(row("email", t("emailIdentity"), R.drawable.yxd_login_email));
        for (IdentityRow r : out) {
            r.identity = findIdentity(r.provider);
            r.detail = identityDetail(r.identity);
        }
        return out;
    }

    /** 按 provider 查找身份；查 email 时也接受 "mail"。 */
    JSONObject findIdentity(String provider) {
        if (identities == null) return null;
        for (int i = 0; i < identities.length(); i++) {
            JSONObject id = identities.optJSONObject(i);
            if (id == null) continue;
            String p = str(id, "provider").toLowerCase();
            if (p.equals(provider) || ("email".equals(provider) && "mail".equals(p))) return id;
        }
        return null;
    }

    String identityEmail(JSONObject identity) {
        if (identity == null) return "";
        String account = str(identity, "account").trim();
        return EMAIL_STRICT.matcher(account).matches() ? account : "";
    }

    String identityDetail(JSONObject identity) {
        if (identity == null) return "";
        String email = identityEmail(identity);
        return TextUtils.isEmpty(email) ? str(identity, "name").trim() : email;
    }

    String providerName(String provider) {
        for (IdentityRow r : identityRows()) {
            if (r.provider.equals(provider)) return r.label;
        }
        return provider;
    }
    int providerIcon(String provider) {
        for (IdentityRow r : identityRows()) {
            if (r.provider.equals(provider)) return r.icon;
        }
        return Brand.ball();
    }
    String viewTitle() {
        switch (view) {
            case "profile": return t("editProfile");
            case "password": return t("changePassword");
            case "devices": return t("deviceManagementTitle");
            case "switch": return t("switchAccount");
            case "support": return t("customerSupport");
            case "guestBind": return t("guestBindCta");
            case "guestBindEmail": return t("guestBindEmail");
            case "bindOtp": return t("bindEmail");
            case "guestDelete": return t("guestDeleteData");
            default: return t("accountCenter");
        }
    }

    String actionConfirmTitle() {
        if (actionConfirm == null) return "";
        return "logout".equals(actionConfirm.type)
                ? t("logoutConfirmTitle")
                : t("unlinkConfirmTitle", "provider", actionConfirm.label);
    }

    /** 文案里的 &lt;br&gt; 转为换行。 */
    String actionConfirmDescriptionText() {
        if (actionConfirm == null) return "";
        String raw = "logout".equals(actionConfirm.type)
                ? t("logoutConfirmDescription")
                : t("unlinkConfirmDescription", "account", TextUtils.isEmpty(actionConfirm.account)
                        ? "-" : actionConfirm.account);
        return raw.replaceAll("(?i)<br\\s*/?>", "\n");
    }

    String actionConfirmButton() {
        if (actionConfirm == null) return "";
        return "logout".equals(actionConfirm.type)
                ? t("confirmLogoutButton") : t("confirmUnlinkButton");
    }

    String actionConfirmCancelButton() {
        if (actionConfirm == null) return "";
        return "logout".equals(actionConfirm.type) ? t("cancel") : t("keepBinding");
    }

    String manualMailTitle() {
        return "no-app".equals(manualMailReason)
                ? t("supportMailNoApp") : t("supportManualTitle");
    }

    String manualMailHint() {
        return "no-app".equals(manualMailReason)
                ? t("supportManualIntro") : t("supportManualHint");
    }

    /** 主题与正文拼成一段可复制的邮件内容。 */
    String manualMailContent() {
        if (manualMail == null) return "";
        return TextUtils.isEmpty(manualMail.subject)
                ? manualMail.body : manualMail.subject + "\r\n\r\n" + manualMail.body;
    }

    String manualMailPreview() {
        return manualMailContent().replace("\r\n", "\n");
    }

    // ── Avatar ──────────────────────────────────────────────────────────
    Drawable avatarDrawable() {
        String method = currentLoginMethod();
        String email = str(info, "email").trim();
        String name = firstNonEmpty(str(info, "display_name"),
                str(info, "nick_name"), str(info, "nickname"),
                str(info, "account"), str(info, "user_id"), "Player");
        return AvatarDrawable.forUser(method, email, name);
    }
    String avatarUrl() {
        return firstNonEmpty(str(info, "avatar_url"), str(info, "avatarUrl"),
                str(info, "head_img"), str(info, "headimgurl"), str(info, "picture"));
    }

    private static String firstNonEmpty(String... values) {
        for (String v : values) if (!TextUtils.isEmpty(v)) return v.trim();
        return "";
    }

    // ── Devices ─────────────────────────────────────────────────────────
    /** 当前设备排最前，其余按最近活跃时间倒序。 */
    List<JSONObject> orderedSessions() {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject o = sessions.optJSONObject(i);
            if (o != null) out.add(o);
        }
        Collections.sort(out, (a, b) -> {
            boolean ca = sessionCurrent(a);
            boolean cb = sessionCurrent(b);
            if (ca != cb) return ca ? -1 : 1;
            double la = num(a.opt("last_seen_at"));
            double lb = num(b.opt("last_seen_at"));
            return Double.compare(lb, la);
        });
        return out;
    }
    static boolean sessionCurrent(JSONObject s) {
        return s.optBoolean("current") || s.optInt("current", 0) == 1
                || "1".equals(s.optString("current"))
                || "true".equals(s.optString("current"));
    }

    int deviceIcon(JSONObject s) {
        String p = str(s, "platform").toLowerCase();
        String m = firstNonEmpty(str(s, "model"), str(s, "device_model")).toLowerCase();
        if ("ios".equals(p) || "android".equals(p)
                || m.contains("android") || m.contains("ios")
                || m.contains("iphone") || m.contains("ipad")) {
            return R.drawable.yxd_device_phone;
        }
        return R.drawable.yxd_device_laptop;
    }

    String devicePlatform(JSONObject s) {
        String p = str(s, "platform").toLowerCase();
        if (TextUtils.isEmpty(p)) p = "web";
        if ("ios".equals(p)) return "iOS";
        if ("android".equals(p)) return "Android";
        return "H5";
    }

    /** 服务端给出的型号优先；缺失时只有本机会话才用本机型号。 */
    String deviceName(JSONObject s) {
        String explicit = firstNonEmpty(str(s, "model"), str(s, "device_model"));
        String name = explicit;
        if (TextUtils.isEmpty(name) && sessionCurrent(s)
                && "H5".equals(devicePlatform(s))) {
            name = Sdk.get().deviceModel();
        }
        if (TextUtils.isEmpty(name)) name = devicePlatform(s);
        return sessionCurrent(s) ? name + " · " + t("thisDevice") : name;
    }

    String deviceMeta(JSONObject s) {
        List<String> parts = new ArrayList<String>();
        parts.add(t("platformGame", "platform", devicePlatform(s)));
        String location = deviceLocation(s);
        if (!TextUtils.isEmpty(location)) parts.add(location);
        parts.add(sessionCurrent(s) ? t("onlineNow") : lastSeenLabel(s.opt("last_seen_at")));
        return TextUtils.join(" \u00b7 ", parts);
    }

    /** 服务返回展示文案时优先使用，缺失再本地映射。 */
    String deviceLocation(JSONObject s) {
        String name = firstNonEmpty(str(s, "location"), str(s, "city"), str(s, "country"));
        if (!TextUtils.isEmpty(name)) return name;
        String code = str(s, "country_code").trim().toUpperCase();
        if (TextUtils.isEmpty(code)) return "";
        try {
            String n = new Locale("", code).getDisplayCountry();
            if (!TextUtils.isEmpty(n)) return n;
        } catch (Exception ignored) { }
        return code;
    }

    /** 支持秒/毫秒时间戳和几种日期字符串。 */
    String lastSeenLabel(Object value) {
        double ms = num(value);
        if (ms > 0 && ms < 1e12) ms *= 1000;
        if (ms <= 0 && value != null) {
            String text = String.valueOf(value).trim();
            String[] fmts = {"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"};
            for (String f : fmts) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
                    if (f.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date d = sdf.parse(text);
                    if (d != null) { ms = d.getTime(); break; }
                } catch (Exception ignored) { }
            }
        }
        if (ms <= 0) return t("unknownTime");
        double diff = Math.max(0, System.currentTimeMillis() - ms);
        long minutes = (long) Math.floor(diff / 60000.0);
        if (minutes < 1) return t("justNow");
        if (minutes < 60) return t("minutesAgo", "count", minutes);
        long hours = minutes / 60;
        if (hours < 24) return t("hoursAgo", "count", hours);
        return t("daysAgo", "count", hours / 24);
    }

    // ── Navigation / loading ────────────────────────────────────────────
    private AccountCenterDialog(Activity activity, String initialView) {
        super(activity);
        LoginUiState ui = ui();
        String v = TextUtils.isEmpty(initialView) ? ui.accountCenterView : initialView;
        view = TextUtils.isEmpty(v) ? "hub" : v;
        User me = session().user();
        info = seedAccountInfo(me);
        identities = me.identities();
        autoLogin = session().autoLoginEnabled(me.userId());
    }

    private static JSONObject seedAccountInfo(User user) {
        JSONObject out = new JSONObject();
        if (user == null || user.isEmpty()) return out;
        try {
            out.put("user_id", user.userId());
            out.put("nick_name", user.nickName());
            out.put("account", user.account());
            out.put("email", user.email());
            out.put("avatar_url", user.get("avatar_url"));
            out.put("nick_name_updated_at", user.getLong("nick_name_updated_at"));
            if (user.isGuestFlag() != null) out.put("is_guest", user.isGuestFlag());
        } catch (Exception ignored) { }
        return out;
    }

    private void mounted() {
        if (!isAlive()) return;
        if (!session().logged()) { leaveForLogin(); return; }
        DeviceAccounts.rememberCurrent(session().user());
        localDeviceAccounts = DeviceAccounts.listSwitchable();
        // 游客不能切换账号，改进游客绑定页。
        if (isGuest() && "switch".equals(view)) view = "guestBind";
        ui().accountCenterView = "";
        if (ui().guestPayGate) {
            ui().guestPayGate = false;
            // 支付前的绑定提示只在仍为游客时出现。
            if (isGuest()) {
                guestPromptReason = "payment";
                guestPromptVisible = true;
            }
        }
        invalidate();
        load();
    }

    @Override
    protected int scrimColor() { return Tokens.SCRIM_SHEET; }

    @Override
    protected void onScrimTap() {
        handleScrim();
    }

    /** 返回键先关最上层，再逐级返回。 */
    @Override
    protected void onBackRequested() {
        if (!TextUtils.isEmpty(alertMessage)) dismissAlert();
        else if (manualMail != null) closeManualMail();
        else if (deletionConfirmVisible) closeDeletionConfirm();
        else if (guestPromptVisible) declineGuestPrompt();
        else if (bindingVisible) cancelBinding();
        else if (actionConfirm != null) closeActionConfirm();
        // 处理中或正在离开时不响应返回。
        else if (pending || leaving) { /* 等待服务端返回。 */ }
        else if (!"hub".equals(view)) back();
        else close();
    }

    @Override protected void onDismissed() {
        clearBindCountdown();
        clearBindValidCountdown();
        if (root != null) root.removeCallbacks(clearShake);
        if (toast != null) toast.cancel();
        if (sheetView != null) sheetView.onDetach();
        if (current == this) current = null;
    }

    @Override
    protected View createContent(Context ctx) {
        FrameLayout outer = new FrameLayout(ctx);
        outer.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        outer.setOnClickListener(v -> handleScrim());
        stage = new FrameLayout(ctx);
        stage.setClickable(false);
        int width = Math.min(Ui.screenWidth(), Ui.dp(480));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, -1);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        stage.setLayoutParams(lp);
        outer.addView(stage);
        alertHost = new FrameLayout(ctx);
        alertHost.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        alertHost.setVisibility(View.GONE);
        outer.addView(alertHost);
        toast = new AccountToast(ctx);
        FrameLayout.LayoutParams tp =
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.bottomMargin = Ui.dp(40);
        toast.setLayoutParams(tp);
        outer.addView(toast);
        outer.setOnApplyWindowInsetsListener((v, insets) -> {
            insetTop = insets.getSystemWindowInsetTop();
            insetBottom = insets.getSystemWindowInsetBottom();
            applyInsets();
            return insets;
        });
        applyInsets();
        return outer;
    }

    private void applyInsets() {
        if (stage == null) return;
        stage.setPadding(0, Ui.dp(24) + insetTop, 0, insetBottom);
        if (alertHost != null) alertHost.setPadding(0, insetTop, 0, insetBottom);
    }

    /** 合并同一帧内的多次刷新请求。 */
    void invalidate() {
        if (renderPosted || root == null) return;
        renderPosted = true;
        root.post(this::renderPass);
    }

    private void renderPass() {
        renderPosted = false;
        if (isDismissing() || stage == null) return;
        boolean danger = deletionConfirmVisible;
        // 删除确认走危险色遮罩，其余走普通遮罩。
        root.setBackgroundColor(danger ? Tokens.SCRIM_DANGER : Tokens.SCRIM_SHEET);
        syncLayers();
        syncAlerts();
    }

    private void syncLayers() {
        String want;
        if (deletionConfirmVisible) want = "deletion";
        else if (guestPromptVisible) want = "guestPrompt";
        else if (bindingVisible) want = "binding";
        else if (actionConfirm != null) want = "action";
        else if (!leaving) want = "sheet";
        else want = "";
        if (!want.equals(activeLayer)) {
            if (activeCard != null) { stage.removeView(activeCard.root); activeCard = null; }
            if (sheet != null && !"sheet".equals(want)) {
                if (sheetView != null) sheetView.onDetach();
                stage.removeView(sheet); sheet = null; sheetView = null;
            }
            activeLayer = want;
            switch (want) {
                case "sheet": viewDirection = ""; buildSheet(); break;
                case "guestPrompt":
                    activeCard = AccountCards.guestPrompt(this, getContext());
                    stage.addView(activeCard.root);
                    Anim.dialogIn(activeCard.root);
                    break;
                case "action":
                    activeCard = AccountCards.actionConfirm(this, getContext());
                    stage.addView(activeCard.root);
                    Anim.dialogIn(activeCard.root);
                    break;
                case "deletion":
                    activeCard = new AccountCancelConfirmCard(this, getContext());
                    stage.addView(activeCard.root);
                    Anim.sheetIn(activeCard.root, null);
                    break;
                case "binding":
                    activeCard = AccountCards.binding(this, getContext());
                    stage.addView(activeCard.root);
                    Anim.dialogIn(activeCard.root);
                    break;
                default: break;
            }
            return;
        }
        // 层级保持不变时原地刷新，避免文本框失焦。
        if (activeCard != null) activeCard.update();
        if ("sheet".equals(want)) {
            boolean needsRebuild = sheetView == null
                    || !sheetView.name().equals(view)
                    || ("hub".equals(view)
                        && (null != sheetView) && (sheetView instanceof GuestHubView) != isGuest());
            if (needsRebuild) buildSheet(); else updateSheet();
        }
    }

    private void buildSheet() {
        Context ctx = getContext();
        if (sheet != null) {
            if (sheetView != null) sheetView.onDetach();
            stage.removeView(sheet);
        }
        sheetView = createView(view);
        sheet = new ScrollView(ctx);
        sheet.setVerticalScrollBarEnabled(false);
        sheet.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 内容较短时让抽屉按内容高度收口。
        sheet.setFillViewport(false);
        // 抽屉自身吃掉点击，避免穿透到遮罩被当成外部点击。
        sheet.setClickable(true);
        sheet.setBackground(Ui.roundedTop(-1, 24));
        sheet.setElevation(Ui.dpf(16));
        sheet.setClipToOutline(true);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        sheet.setLayoutParams(lp);
        sheetColumn = Ui.column(ctx);
        int[] m = sheetView.padding();
        Ui.pad(sheetColumn, m[0], m[1], m[2], m[3]);
        sheet.addView(sheetColumn, new FrameLayout.LayoutParams(-1, -2));
        sheetColumn.addView(buildHeader(ctx));
        topError = AccountWidgets.errorBlock(ctx);
        sheetColumn.addView(topError);
        sheetBody = new FrameLayout(ctx);
        sheetBody.setLayoutParams(Ui.lp(-1, -2));
        sheetBody.addView(sheetView.build(), new FrameLayout.LayoutParams(-1, -2));
        sheetColumn.addView(sheetBody);
        stage.addView(sheet);
        updateSheet();
        if ("forward".equals(viewDirection)) Anim.contentForward(sheet);
        else if ("back".equals(viewDirection)) Anim.contentBack(sheet);
        else Anim.sheetIn(sheet, null);
        viewDirection = "";
    }

    /** 标题栏：返回、标题、关闭。 */
    private View buildHeader(Context ctx) {
        LinearLayout header = Ui.row(ctx);
        header.setMinimumHeight(Ui.dp(28));
        LinearLayout.LayoutParams hp = Ui.lp(-1, -2);
        hp.bottomMargin = Ui.dp(14);
        header.setLayoutParams(hp);
        backButton = AccountWidgets.text(ctx, "\u2039", 26,
                AccountWidgets.BACK_INK, 400);
        backButton.setGravity(Gravity.CENTER);
        backButton.setContentDescription(t("back"));
        LinearLayout.LayoutParams bp = Ui.lp(44, 44);
        bp.leftMargin = -Ui.dp(13);
        bp.rightMargin = -Ui.dp(1);
        backButton.setLayoutParams(bp);
        backButton.setClickable(true);
        backButton.setOnClickListener(v -> back());
        header.addView(backButton);
        headerLead = backButton;
        headerTitle = AccountWidgets.text(ctx, "", 16,
                Tokens.TEXT_PRIMARY, 700);
        headerTitle.setLayoutParams(Ui.lp(0, -2, 1));
        header.addView(headerTitle);
        closeButton = AccountWidgets.text(ctx, "\u2715", 18,
                Tokens.TEXT_TERTIARY, 400);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setContentDescription(t("close"));
        LinearLayout.LayoutParams cp = Ui.lp(44, 44);
        cp.rightMargin = -Ui.dp(13);
        closeButton.setLayoutParams(cp);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(v -> close());
        header.addView(closeButton);
        return header;
    }

    private void updateSheet() {
        if (sheet == null || sheetView == null) return;
        headerTitle.setText(viewTitle());
        boolean hub = "hub".equals(view);
        backButton.setVisibility(hub ? View.GONE : View.VISIBLE);
        closeButton.setVisibility("profile".equals(view) ? View.INVISIBLE : View.VISIBLE);
        boolean inline = sheetView.inlineError();
        boolean showTop = !TextUtils.isEmpty(error) && !inline;
        AccountWidgets.setText(topError, showTop ? error : "");
        sheetBody.setVisibility(showTop ? View.GONE : View.VISIBLE);
        sheetView.update();
        sheet.setVisibility(manualMail == null ? View.VISIBLE : View.GONE);
    }

    private AccountView createView(String v) {
        Context ctx = getContext();
        switch (v) {
            case "devices": return new DevicesView(this, ctx);
            case "password": return new PasswordView(this, ctx);
            case "switch": return new SwitchView(this, ctx);
            case "support": return new SupportView(this, ctx);
            case "guestBind": return new GuestBindView(this, ctx);
            case "guestBindEmail": return new GuestBindEmailView(this, ctx);
            case "bindOtp": return new BindOtpView(this, ctx);
            case "guestDelete": return new GuestDeleteView(this, ctx);
            case "profile": return new ProfileView(this, ctx);
            default:
                return isGuest() ? new GuestHubView(this, ctx) : new HubView(this, ctx);
        }
    }

    private void syncAlerts() {
        Context ctx = getContext();
        boolean manualMode = manualMail != null;
        boolean exceptionMode = !TextUtils.isEmpty(alertMessage);
        if (!manualMode && manualCard != null) {
            alertHost.removeView(manualCard.root);
            manualCard = null;
        }
        if (!exceptionMode && alertCard != null) {
            alertHost.removeView(alertCard.root);
            alertCard = null;
        }
        if (manualMode && manualCard == null) {
            manualCard = AccountCards.manualMail(this, ctx);
            alertHost.addView(manualCard.root);
            Anim.dialogIn(manualCard.card);
        } else if (manualCard != null) {
            manualCard.update();
        }
        if (exceptionMode && alertCard == null) {
            // 弹出异常卡前收起键盘并清除焦点。
            View focused = getCurrentFocus();
            if (focused != null) {
                Ui.hideKeyboard(focused);
                focused.clearFocus();
            }
            alertCard = AccountCards.alert(this, ctx);
            alertHost.addView(alertCard.root);
            Anim.dialogIn(alertCard.card);
        } else if (alertCard != null) {
            alertCard.update();
        }
        // 没有提示卡时隐藏，避免留下不可穿透的透明命中区。
        alertHost.setVisibility(manualMode || exceptionMode ? View.VISIBLE : View.GONE);
        if (sheet != null) sheet.setVisibility(manualMail == null ? View.VISIBLE : View.GONE);
    }

    void setView(String next) {
        if (!next.equals(view)) {
            viewDirection = directionForView(view, next);
            view = next;
        }
        invalidate();
    }

    /** 同一流程内前进/后退决定切换动画方向。 */
    static String directionForView(String from, String to) {
        List<List<String>> ladders = Arrays.asList(
                Arrays.asList("guestBind", "guestBindEmail", "bindOtp"));
        for (List<String> ladder : ladders) {
            int a = ladder.indexOf(from);
            int b = ladder.indexOf(to);
            if (a >= 0 && b >= 0 && a != b) return b > a ? "forward" : "back";
        }
        return "";
    }
    // ── Networking ──────────────────────────────────────────────────────
    private void call(String path, Map<String, Object> body, boolean risk, boolean skipToken,
                      Success ok, Failure fail) {
        ApiClient.Request req = ApiClient.post(path);
        if (body != null) req.params(body);
        if (risk) req.risk(this);
        if (skipToken) req.skipAccessToken();
        req.execute(new ApiCallback() {
            @Override public void onResult(ApiResponse r) {
                if (isDismissing()) return;
                if (r.ok()) ok.run(r); else fail.run(r);
            }
        });
    }

    private void call(String path, Map<String, Object> body, Success ok, Failure fail) {
        call(path, body, false, false, ok, fail);
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    /** 并行拉取资料、身份、会话，全部成功后才落地；任一失败即报错。 */
    void load() {
        final ApiResponse[] out = new ApiResponse[3];
        final boolean[] failed = {false};
        final int[] done = {0};
        final String[] endpoints = {"/user/info", "/user/identity/list", "/user/session/list"};
        for (int i = 0; i < endpoints.length; i++) {
            final int idx = i;
            ApiClient.post(endpoints[i]).execute(r -> {
                if (isDismissing() || failed[0]) return;
                if (!r.ok()) { failed[0] = true; fail(r); return; }
                out[idx] = r;
                done[0]++;
                if (done[0] < endpoints.length) return;
                onLoaded(out[0], out[1], out[2]);
            });
        }
    }

    private static JSONArray arrayOf(ApiResponse r) {
        if (r == null) return null;
        if (r.dataArray != null) return r.dataArray;
        if (r.data != null) {
            for (String k : new String[] {"list", "items", "sessions", "identities"}) {
                JSONArray a = r.data.optJSONArray(k);
                if (a != null) return a;
            }
        }
        return null;
    }

    private void onLoaded(ApiResponse userR, ApiResponse identityR, ApiResponse sessionR) {
        JSONObject user = userR.data;
        JSONArray ids = arrayOf(identityR);
        JSONArray sess = arrayOf(sessionR);
        if (user != null) {
            ServerText.decodeFields(user);
            info = user;
        }
        if (ids != null) identities = ids;
        // 用详情校准会话中的游客标记和身份列表。
        if (user != null && !TextUtils.isEmpty(str(user, "user_id"))) {
            JSONObject patch = new JSONObject();
            try {
                if (user.has("is_guest") && !user.isNull("is_guest")) {
                    patch.put("is_guest", user.opt("is_guest"));
                }
                if (ids != null) patch.put("identities", ids);
            } catch (Exception ignored) { }
            if (patch.length() > 0) session().updateUser(patch);
        }
        nickname = str(info, "nick_name");
        sessions = sess != null ? sess : new JSONArray();
        sessionsLoaded = true;
        invalidate();
    }

    void showHub() {
        error = "";
        notice = "";
        bindProvider = "";
        clearPasswordForm();
        bindPassword = "";
        bindPasswordTouched = false;
        setView("hub");
    }
    void back() {
        if ("switch".equals(view)) ui().switchTarget = null;
        if ("guestBindEmail".equals(view)) {
            error = "";
            bindProvider = "";
            clearBindCountdown();
            bindPassword = "";
            bindPasswordTouched = false;
            // 游客回游客绑定页；正式用户回普通中心。
            if (isGuest()) setView("guestBind");
            else showHub();
            return;
        }
        if ("bindOtp".equals(view) && !TextUtils.isEmpty(bindRegistrationId)) {
            clearBindCountdown();
            clearBindValidCountdown();
            error = "";
            setView("guestBindEmail");
            return;
        }
        showHub();
    }
    /** 只有客服页且没有任何弹层时，点遮罩回到中心。 */
    void handleScrim() {
        if ("support".equals(view) && !deletionConfirmVisible && !bindingVisible
                && actionConfirm == null && manualMail == null && TextUtils.isEmpty(alertMessage)
                && !guestPromptVisible) showHub();
    }

    void openProfile() { error = ""; notice = ""; setView("profile"); }
    void openDevices() { error = ""; notice = ""; setView("devices"); }
    void openPasswordChange() { clearPasswordForm(); error = ""; notice = ""; setView("password"); }
    void openSupport() {
        pendingSupportMail = null;
        error = ""; notice = ""; setView("support");
    }
    void openGuestBind() { error = ""; notice = ""; setView("guestBind"); }
    void openGuestDeletion() {
        error = "";
        notice = "";
        guestDeleteInput = "";
        guestPromptReason = "delete";
        guestPromptVisible = true;
        invalidate();
    }
    void acceptGuestPrompt() {
        if (pending) return;
        guestPromptVisible = false;
        openGuestBind();
    }
    /** 支付前提示被拒时关闭账号中心；删除前提示被拒时进入删除页。 */
    void declineGuestPrompt() {
        if (pending) return;
        String reason = guestPromptReason;
        guestPromptVisible = false;
        if ("payment".equals(reason)) {
            close();
            return;
        }
        error = "";
        guestDeleteInput = "";
        setView("guestDelete");
    }
    void close() {
        // 关闭账号中心即中断支付，清掉待续的支付意图。
        ui().guestBindThenPay = false;
        RechargeMgr.getInstance().clearPendingPayment();
        if (session().hasCallbackHandler()) {
            session().setCallbackHandler(null);
            YxdSdkImpl.getInstance().onLoginFail("canceled");
        }
        dismiss();
    }
    private void leaveForLogin() {
        leaving = true;
        LoginMgr.getInstance().openLoginShell(ui().screen);
        dismiss();
    }

    void showAlert(String message) {
        alertMessage = message == null ? "" : message;
        invalidate();
    }
    void dismissAlert() {
        alertMessage = "";
        invalidate();
    }
    void showToast(String message) { showToast(message, 2000, null, null); }
    void showToast(String message, long duration) { showToast(message, duration, null, null); }
    void showToast(String message, long duration, String actionText, Runnable action) {
        if (toast != null) toast.show(message, duration, actionText, action);
    }

    void toggleAutoLogin() {
        autoLogin = !autoLogin;
        session().setAutoLogin(autoLogin, session().user().userId());
        invalidate();
    }

    // ── Profile ─────────────────────────────────────────────────────────
    void saveNickname() {
        if (pending || !nicknameCanSave()) return;
        String normalized = normalizedNickname();
        if (normalized.equals(str(info, "nick_name").trim())) { showHub(); return; }
        pending = true; invalidate();
        call("/user/nickname/set", params("nickname", normalized), r -> {
            try { info.put("nick_name", normalized); } catch (Exception ignored) { }
            nickname = normalized;
            session().user().put("nick_name", normalized);
            session().save();
            pending = false;
            showHub();
            showToast(t("saved"));
        }, this::handleNicknameFailure);
    }

    /** 50052：改名冷却，提示剩余天数（缺省 90）；50029：昵称已被占用。 */
    private void handleNicknameFailure(ApiResponse r) {
        if (r.status == 50052) {
            pending = false;
            double remainDays = num(r.data == null ? null : r.data.opt("remain_days"));
            if (remainDays <= 0 && r.details != null) remainDays = num(r.details.opt("remain_days"));
            long d = remainDays > 0 ? (long) remainDays : 90L;
            showAlert(t("nicknameCooldown", "n", d));
            return;
        }
        if (r.status == 50029) {
            pending = false;
            error = t("nicknameTaken");
            invalidate();
            return;
        }
        fail(r);
    }

    // ── Password ────────────────────────────────────────────────────────
    void clearPasswordForm() {
        currentPassword = "";
        newPassword = "";
        revealCurrent = false;
        revealNew = false;
        newPasswordTouched = false;
        clearPasswordError();
    }

    void clearPasswordError() {
        error = "";
        errorField = "";
    }

    private void showPasswordError(String field, String key) {
        error = t(key);
        errorField = field;
        invalidate();
        root.post(() -> {
            if (sheetView instanceof PasswordView) ((PasswordView) sheetView).focus(field);
        });
    }

    /** 本地密码规则会先拦截，再进入真实修改请求。 */
    void submitPasswordChange() {
        if (pending || !passwordCanSave()) return;
        String policy = PasswordRules.policyError(newPassword);
        if (!TextUtils.isEmpty(policy)) {
            newPasswordTouched = true;
            // 规则错误由新密码下方的提示条展示，这里只聚焦输入框。
            clearPasswordError();
            invalidate();
            root.post(() -> { if (sheetView instanceof PasswordView) ((PasswordView) sheetView).focus("new"); });
            return;
        }
        if (currentPassword.equals(newPassword)) {
            showPasswordError("new", "passwordSameAsCurrent");
            return;
        }
        pending = true;
        clearPasswordError();
        invalidate();
        call("/user/password/modify", params("old_password", currentPassword,
                "new_password", newPassword), r -> {
            pending = false;
            clearPasswordForm();
            showHub();
            showToast(t("passwordChanged"));
        }, this::handlePasswordFailure);
    }

    /** 可修正的服务端错误也停留在原表单。 */
    private void handlePasswordFailure(ApiResponse r) {
        pending = false;
        if (r.status == 50021) {
            showPasswordError("current", "currentPasswordWrong");
            return;
        }
        if ("PASSWORD_POLICY".equals(r.errorKey)) {
            newPasswordTouched = true;
            showPasswordError("new", "passwordPolicyLength");
            return;
        }
        fail(r);
    }

    /** 用账号邮箱直达忘记密码页，完成重置后回到改密页。 */
    void resetPasswordByEmail() {
        if (pending) return;
        String target = profileEmail();
        if (!TextUtils.isEmpty(target)) EmailRules.saveLastLoginEmail(target);
        leaving = true;
        ui().error = "";
        ui().returnToAccountCenter = "password";
        ui().screen = "email_forgot";
        LoginMgr.getInstance().openLoginShell("email_forgot");
        dismiss();
    }

    // ── Devices ─────────────────────────────────────────────────────────
    /** 下线其他设备；若服务端表示本机会话也被撤销，则回登录页。 */
    void revokeSession(JSONObject item) {
        if (sessionCurrent(item) || !TextUtils.isEmpty(revokingSessionId) || revokingOthers) return;
        String id = str(item, "session_id");
        revokingSessionId = id;
        invalidate();
        call("/user/session/revoke", params("session_id", id), r -> {
            JSONObject d = r.dataOrEmpty();
            boolean self = d.optBoolean("current_session_revoked")
                    || d.optInt("current_session_revoked", 0) == 1;
            if (self) {
                session().logoutLocal(false, false);
                ui().screen = "session_revoked";
                revokingSessionId = "";
                leaveForLogin();
                return;
            }
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject o = sessions.optJSONObject(i);
                if (o != null && !id.equals(str(o, "session_id"))) remaining.put(o);
            }
            sessions = remaining;
            showToast(t("deviceRevoked"));
            revokingSessionId = "";
            invalidate();
        }, f -> { revokingSessionId = ""; fail(f); });
    }

    void revokeOthers() {
        if (revokingOthers || !TextUtils.isEmpty(revokingSessionId)) return;
        revokingOthers = true;
        invalidate();
        call("/user/session/revoke/others", null, r -> {
            JSONArray remaining = new JSONArray();
            for (int i = 0; i < sessions.length(); i++) {
                JSONObject o = sessions.optJSONObject(i);
                if (o != null && sessionCurrent(o)) remaining.put(o);
            }
            sessions = remaining;
            revokingOthers = false;
            showToast(t("otherDevicesRevoked"));
            invalidate();
        }, f -> { revokingOthers = false; fail(f); });
    }

    // ── Support ─────────────────────────────────────────────────────────
    private SupportMail pendingSupportMail;

    private SupportMail currentSupportMail() {
        // 发送邮件和手动草稿共用同一份快照。
        if (pendingSupportMail == null) pendingSupportMail = buildSupportMailNow();
        return pendingSupportMail;
    }

    private SupportMail buildSupportMailNow() {
        String diagnosticTitle = t("supportDiagnosticTitle");
        String appName = Sdk.get().appInfo().appName().trim();
        String mailSubject = t("supportMailSubject");
        Map<String, String> labels = new HashMap<String, String>();
        labels.put("game", t("supportFieldGame"));
        labels.put("serverId", t("supportFieldServerId"));
        labels.put("roleId", t("supportFieldRoleId"));
        labels.put("loginWay", t("supportFieldLoginWay"));
        labels.put("email", t("supportFieldEmail"));
        labels.put("language", t("supportFieldLanguage"));
        labels.put("platform", t("supportFieldPlatform"));
        labels.put("device", t("supportFieldDevice"));
        return SupportMail.build(session().user(), info, session().roleContext(),
                profileEmail(), !TextUtils.isEmpty(appName) ? "[" + appName + "]" : mailSubject, appName,
                t("supportMailIntro"), diagnosticTitle, t("supportDiagnosticKeep"),
                t("supportProblemTitle"), LoginMethods.displayName(
                        session().user().loginMethod(), key -> t(key)), labels);
    }

    /** 没有可用的邮件应用时改为手动复制。 */
    void sendSupportEmail() {
        SupportMail mail = currentSupportMail();
        if (mail.open(activity)) return;
        openManualMail("no-app");
    }

    void openManualMail(String reason) {
        manualMailReason = "no-app".equals(reason) ? "no-app" : "manual";
        manualMail = currentSupportMail();
        invalidate();
    }
    void closeManualMail() { manualMail = null; invalidate(); }
    void copySupportBody() {
        String body = manualMailContent();
        if (TextUtils.isEmpty(body)) return;
        writeClipboard(body, t("supportBodyCopied"), 2500);
    }
    void copySupportEmail() { writeClipboard(supportEmail(), t("supportEmailCopied"), 2000); }
    private void writeClipboard(String text, String successText, long duration) {
        // 只在用户显式点击时写入系统剪贴板。
        AccountWidgets.copy(getContext(), text);
        showToast(successText, duration);
    }

    // ── Identities ──────────────────────────────────────────────────────
    /** 至少保留一个身份，且账号/游客身份不可解绑。 */
    boolean canUnlink(JSONObject identity) {
        if (identity == null || identities == null) return false;
        String p = str(identity, "provider");
        return identities.length() > 1 && !"account".equals(p)
                && !"guest".equals(p) && !"visitor".equals(p);
    }

    void unlink(JSONObject identity) {
        if (!canUnlink(identity)) return;
        String provider = str(identity, "provider");
        IdentityRow found = null;
        for (IdentityRow row : identityRows()) {
            if (row.identity == identity || row.provider.equals(provider)) { found = row; }
        }
        error = "";
        ActionConfirm confirm = new ActionConfirm();
        confirm.type = "unlink";
        confirm.provider = provider;
        confirm.label = found != null ? found.label : provider;
        confirm.icon = found != null ? found.icon : Brand.ball();
        confirm.account = firstNonEmpty(str(identity, "account"), str(identity, "name"));
        actionConfirm = confirm;
        invalidate();
    }

    void logoutAccount() {
        error = "";
        ActionConfirm confirm = new ActionConfirm();
        confirm.type = "logout";
        confirm.provider = currentLoginMethod();
        confirm.label = "";
        confirm.icon = providerIcon(confirm.provider);
        confirm.account = "";
        actionConfirm = confirm;
        invalidate();
    }
    void closeActionConfirm() {
        if (pending) return;
        error = "";
        actionConfirm = null;
        invalidate();
    }

    /** 确认登出或解绑。 */
    void confirmAccountAction() {
        if (actionConfirm == null || pending) return;
        if ("logout".equals(actionConfirm.type)) { leaveAccount("logout"); return; }
        String provider = actionConfirm.provider;
        pending = true;
        invalidate();
        call("/user/identity/unbind", params("provider", provider), r -> {
            pending = false;
            actionConfirm = null;
            invalidate();
            load();
        }, this::fail);
    }

    private void leaveAccount(String reason) {
        if (pending) return;
        pending = true;
        leaving = true;
        invalidate();
        try {
            LoginMgr.getInstance().logout();
        } catch (Exception e) {
            YxdLog.LogErr(TAG, reason + " account exception " + e);
        }
        pending = false;
        ui().screen = "login_methods";
        LoginMgr.getInstance().openLoginShell("login_methods");
        dismiss();
    }

    void switchAccount() {
        // 先登记当前账号再读取列表，保证当前账号在表中。
        DeviceAccounts.rememberCurrent(session().user());
        localDeviceAccounts = DeviceAccounts.listSwitchable();
        error = ""; notice = ""; setView("switch");
    }

    /** 切到本机记录的另一个账号：能恢复会话则直接恢复，否则回登录方式页。 */
    void selectDeviceAccount(DeviceAccount target) {
        if (target == null || target.userId.equals(session().user().userId())) return;
        LoginUiState ui = ui();
        ui.switchTarget = target.copy();
        ui.fromAccountSwitch = true;
        ui.switchFromUserId = session().user().userId();
        ui.error = "";
        ui.screen = "login_methods";
        pending = true;
        leaving = true;
        invalidate();
        session().endSessionForAccountSwitch();
        // 原会话已结束，浮球先隐藏。
        if (ui.floatShow > -1) {
            ui.floatShow = 0;
        }
        if (session().canResumeDeviceSession(target.userId)) {
            resumeSwitchTarget(target);
            return;
        }
        pending = false;
        LoginMgr.getInstance().openLoginShell("login_methods");
        dismiss();
    }

    /** 用本机保存的会话恢复目标账号，失败则回登录方式页。 */
    private void resumeSwitchTarget(DeviceAccount target) {
        LoadingOverlay.showLoading(t("processing", "provider",
                Icons.providerLabel(target.provider)));
        SaveOptions options = new SaveOptions();
        options.deferCallback = true;
        options.method = target.provider;
        options.preserveMethod = true;
        session().resumeDeviceSession(target.userId, options, new LoginResultCallback() {
            @Override public void onSuccess(User user) {
                LoadingOverlay.hideLoading();
                pending = false;
                LoginUiState ui = ui();
                ui.manualLoginConfirmed = true;
                ui.switchTarget = null;
                ui.fromAccountSwitch = false;
                ui.userSessionCheck = true;
                ui.error = "";
                ui.pendingCancellation = null;
                ui.screen = "login_success";
                LoginMgr.getInstance().openLoginShell("login_success");
                session().notifyLoginSuccess(user);
                dismiss();
            }
            @Override public void onFailure(ApiResponse response) {
                LoadingOverlay.hideLoading();
                pending = false;
                LoginMgr.getInstance().openLoginShell("login_methods");
                dismiss();
            }
        });
    }

    /** 仅本地忘记：不触发服务端登出，可撤销。 */
    void removeDeviceAccount(DeviceAccount victim) {
        if (victim == null) return;
        DeviceAccount backup = victim.copy();
        DeviceSessions.Entry sessionBackup = DeviceSessions.get(victim.userId);
        DeviceSessions.forget(victim.userId);
        DeviceAccounts.forget(victim.userId);
        localDeviceAccounts = DeviceAccounts.listSwitchable();
        invalidate();
        showToast(t("removedFromDevice"), 5000, t("undo"), () -> {
            DeviceAccounts.restore(backup);
            DeviceSessions.restore(backup.userId, sessionBackup);
            localDeviceAccounts = DeviceAccounts.listSwitchable();
            invalidate();
        });
    }

    // ── Deletion ────────────────────────────────────────────────────────
    void openDeletionConfirm() { error = ""; deletionConfirmVisible = true; invalidate(); }
    void closeDeletionConfirm() {
        if (pending) return;
        error = ""; deletionConfirmVisible = false; invalidate();
    }

    void requestDeletion() {
        if (pending) return;
        pending = true;
        error = "";
        invalidate();
        call("/user/delete", params("confirmation", "DELETE"), r -> {
            pending = false;
            closingAfterCancellation = true;
            JSONObject patch = new JSONObject();
            try {
                if (info != null) for (String k : new String[] {"nick_name", "account", "email"}) {
                    if (!TextUtils.isEmpty(str(info, k))) patch.put(k, str(info, k));
                }
                if (identities != null && identities.length() > 0) patch.put("identities", identities);
            } catch (Exception ignored) { }
            session().updateUser(patch);
            session().applyAccountDeletion(r.dataOrEmpty());
            finishDeletion();
        }, this::fail);
    }

    void requestGuestDeletion() {
        if (pending || !guestDeleteReady()) return;
        pending = true;
        error = "";
        invalidate();
        call("/user/delete", params("confirmation", "DELETE"), r -> {
            pending = false;
            closingAfterCancellation = true;
            session().logoutLocal(false, false);
            finishDeletion();
        }, this::fail);
    }

    private void finishDeletion() {
        LoginUiState ui = ui();
        ui.pendingCancellation = null;
        ui.error = "";
        ui.failureDetails = new JSONObject();
        ui.traceId = "";
        ui.screen = "login_methods";
        // 账号已删除，浮窗不能继续显示。
        LoginMgr.getInstance().hideFloat();
        YxdSdkImpl.getInstance().onDeleteAccount(100017, "");
        leaveForLogin();
    }

    // ── Binding ─────────────────────────────────────────────────────────
    void startBind(String provider) {
        error = "";
        notice = "";
        bindProvider = provider;
        bindTarget = "";
        bindCode = "";
        if ("email".equals(provider)) {
            clearBindCountdown();
            clearBindValidCountdown();
            Arrays.fill(bindDigits, "");
            bindChallengeId = "";
            bindIdempotencyKey = "";
            bindRegistrationId = "";
            bindShake = false;
            bindPassword = "";
            bindPasswordTouched = false;
            bindRevealPassword = false;
            bindAgreement = true;
            bindEmailCheckState = "";
            bindEmailCheckedValue = "";
            bindEmailTaken = false;
            errorField = "";
            setView("guestBindEmail");
            return;
        }
        ProviderAuth auth = ProviderAuth.of(provider);
        if (auth == null || !auth.isAvailable()) {
            bindProvider = "";
            showToast(t("providerUnavailable"));
            return;
        }
        bindingVisible = true;
        invalidate();
        bindWithProvider(auth, provider);
    }

    private void bindWithProvider(ProviderAuth auth, String provider) {
        auth.authorize(activity, new ProviderAuth.Callback() {
            @Override public void onAuthorized(String access, JSONObject info) {
                if (isDismissing() || !bindingVisible || !provider.equals(bindProvider)) return;
                bindIdentity(ProviderAuth.bindFields(provider, info));
            }
            @Override public void onCanceled(String reason) {
                if (isDismissing() || !provider.equals(bindProvider)) return;
                closeBinding();
            }
            @Override public void onFailed(String reason, String description) {
                if (isDismissing() || !provider.equals(bindProvider)) return;
                YxdLog.LogErr(TAG, "bind " + provider + " failed: " + description);
                closeBinding();
                String message = t("providerUnavailable");
                // 调试包附上原始错误描述。
                if (Sdk.get().config() != null && Sdk.get().config().isDebug()
                        && !TextUtils.isEmpty(description)) {
                    message += "\n" + description;
                }
                showAlert(message);
            }
        });
    }

    void closeBinding() {
        clearBindValidCountdown();
        pending = false; bindingVisible = false; bindProvider = "";
        error = ""; invalidate();
    }
    void cancelBinding() {
        if (pending) return;
        bindingVisible = false; bindProvider = ""; error = ""; invalidate();
    }

    /** 发送邮箱绑定验证码。 */
    void sendBindCode() {
        if (pending || TextUtils.isEmpty(bindTarget)) return;
        if (!EMAIL_LOOSE.matcher(bindTarget).matches()) {
            showBindError(t("emailInvalid"));
            return;
        }
        pending = true;
        error = "";
        invalidate();
        String idempotencyKey = createIdempotencyKey();
        bindIdempotencyKey = idempotencyKey;
        Map<String, Object> body = params("email", bindTarget, "purpose", "link",
                "idempotency_key", idempotencyKey);
        if (!TextUtils.isEmpty(bindRegistrationId)) body.put("registration_id", bindRegistrationId);
        call("/user/login/email/code", body, r -> {
            pending = false;
            JSONObject d = r.dataOrEmpty();
            bindChallengeId = str(d, "challenge_id");
            resetBindOtp();
            setView("bindOtp");
            int resend = (int) num(d.opt("resend_after"));
            startBindCountdown(resend <= 0 ? 60 : resend);
            startBindValidCountdown((int) num(d.opt("expires_in")));
        }, r -> {
            if (r.status == 50050) { showBindRateLimited(r); return; }
            failBind(r);
        });
    }

    private void showBindRateLimited(ApiResponse r) {
        pending = false;
        int retryAfter = retryAfter(r);
        if (retryAfter <= 0) retryAfter = 60;
        error = t("otpRateLimited", "n", retryAfter);
        startBindCountdown(retryAfter);
        invalidate();
    }

    /** 重发冷却倒计时。 */
    void startBindCountdown(int seconds) {
        clearBindCountdown();
        bindCountdown = seconds;
        bindTimerRunning = true;
        root.postDelayed(bindTick, 1000);
        invalidate();
    }

    private void onBindTick() {
        if (!bindTimerRunning) return;
        bindCountdown--;
        if (bindCountdown <= 0) clearBindCountdown(); else root.postDelayed(bindTick, 1000);
        invalidate();
    }
    void clearBindCountdown() {
        bindTimerRunning = false;
        if (root != null) root.removeCallbacks(bindTick);
        bindCountdown = 0;
    }

    /** 验证码有效期倒计时。 */
    void startBindValidCountdown(int seconds) {
        clearBindValidCountdown();
        int safeSeconds = Math.max(0, seconds);
        if (safeSeconds <= 0) return;
        bindValidUntil = System.currentTimeMillis() + safeSeconds * 1000L;
        bindValidSeconds = safeSeconds;
        bindValidTimerRunning = true;
        root.postDelayed(bindValidTick, 1000);
    }

    private void onBindValidTick() {
        if (!bindValidTimerRunning) return;
        // 用真实到期时间取整，后台恢复直接显示剩余时间。
        int sec = (int) Math.ceil((bindValidUntil - System.currentTimeMillis()) / 1000.0);
        if (sec > 0) {
            bindValidSeconds = sec;
            root.postDelayed(bindValidTick, 1000);
            invalidate();
            return;
        }
        clearBindValidCountdown();
        if (!"bindOtp".equals(view)) return;
        Arrays.fill(bindDigits, "");
        bindCode = "";
        // 码已过期，解除重发冷却以便立即重发。
        clearBindCountdown();
        error = t("otpExpired");
        invalidate();
    }
    void clearBindValidCountdown() {
        bindValidTimerRunning = false;
        if (root != null) root.removeCallbacks(bindValidTick);
        bindValidSeconds = 0;
        bindValidUntil = 0;
    }

    private void resetBindOtp() {
        Arrays.fill(bindDigits, "");
        bindCode = "";
        error = "";
        root.post(() -> focusBindOtp(0));
    }

    void focusBindOtp(int index) {
        if (sheetView instanceof BindOtpView) ((BindOtpView) sheetView).focusBox(index);
    }

    /** 单格输入；多位数字按粘贴处理。 */
    void inputBindOtp(int index, String raw) {
        error = "";
        bindShake = false;
        String value = raw == null ? "" : raw.replaceAll("\\D", "");
        if (value.length() > 1) {
            fillBindOtp(value);
            return;
        }
        // 单框只取最后一位。
        String digit = value.isEmpty() ? "" : value.substring(value.length() - 1);
        bindDigits[index] = digit;
        invalidate();
        if (!digit.isEmpty() && index < 5) focusBindOtp(index + 1);
        maybeSubmitBindOtp();
    }

    /** 清掉前一格并把焦点移过去。 */
    void backspaceBindOtp(int index) {
        if (index == 0) return;
        bindDigits[index - 1] = "";
        invalidate();
        focusBindOtp(index - 1);
    }

    /** 粘贴：取前六位数字依次填格。 */
    void fillBindOtp(String raw) {
        String value = raw == null ? "" : raw.replaceAll("\\D", "");
        if (value.length() > 6) value = value.substring(0, 6);
        if (value.isEmpty()) return;
        Arrays.fill(bindDigits, "");
        for (int i = 0; i < value.length(); i++) bindDigits[i] = String.valueOf(value.charAt(i));
        error = "";
        invalidate();
        focusBindOtp(Math.min(value.length(), 5));
        maybeSubmitBindOtp();
    }

    /** 满六位即提交。 */
    void maybeSubmitBindOtp() {
        String otp = TextUtils.join("", bindDigits);
        if (otp.length() != 6 || pending) return;
        bindCode = otp;
        Map<String, Object> body = params("provider", "email", "email", bindTarget, "code", bindCode,
                "challenge_id", bindChallengeId, "idempotency_key", createIdempotencyKey());
        if (!TextUtils.isEmpty(bindRegistrationId)) body.put("registration_id", bindRegistrationId);
        bindIdentity(body);
    }

    /** 输入变化后清旧提示。 */
    void guestBindEmailChanged() {
        error = "";
        errorField = "";
        bindEmailCheckState = "";
        bindEmailTaken = false;
        invalidate();
    }

    private void markGuestEmailTaken(String checkedValue) {
        pending = false;
        error = "";
        bindEmailCheckedValue = TextUtils.isEmpty(checkedValue) ? bindTarget : checkedValue;
        bindEmailCheckState = "";
        bindEmailTaken = true;
        invalidate();
    }

    /** 邮箱框失焦时预校验邮箱是否可注册。 */
    void guestBindEmailBlurred() {
        String email = (bindTarget == null ? "" : bindTarget).trim().toLowerCase(Locale.ROOT);
        // 格式不对或已校验过时不发请求。
        if (!EMAIL_LOOSE.matcher(email).matches()) return;
        if (email.equals(bindEmailCheckedValue)) return;
        final int seq = ++bindEmailCheckSeq;
        bindEmailCheckState = "checking";
        invalidate();
        ApiClient.post("/user/register/email/check")
                .param("email", EmailRules.normalize(email))
                .skipAccessToken()
                .risk(this)
                .timeout(10_000)
                .execute(r -> {
                    // 用户继续改邮箱后旧回包只能失效。
                    if (isDismissing() || seq != bindEmailCheckSeq) return;
                    if (!r.ok()) { bindEmailCheckState = ""; invalidate(); return; }
                    JSONObject d = r.dataOrEmpty();
                    if (d.optBoolean("available") || d.optInt("available", 0) == 1) {
                        bindEmailCheckedValue = email;
                        bindEmailCheckState = "available";
                        invalidate();
                    } else if (d.optBoolean("taken") || d.optInt("taken", 0) == 1) {
                        bindEmailCheckState = "";
                        markGuestEmailTaken(email);
                    } else {
                        bindEmailCheckState = "";
                        invalidate();
                    }
                });
    }

    /** 提交邮箱注册申请，成功后发送验证码进入验证码页。 */
    void beginGuestEmailBind() {
        if (pending || bindEmailTaken || bindCountdown > 0) return;
        error = "";
        errorField = "";
        String email = (bindTarget != null ? bindTarget : "").trim().toLowerCase(Locale.ROOT);
        bindTarget = email;
        if (!EMAIL_LOOSE.matcher(email).matches()) {
            // 错误落在邮箱输入框并聚焦它。
            errorField = "email";
            showBindError(t("emailInvalid"));
            return;
        }
        if (!TextUtils.isEmpty(PasswordRules.policyError(bindPassword))) {
            bindPasswordTouched = true;
            invalidate();
            return;
        }
        if (!bindAgreement) { showBindError(t("agreementRequired")); return; }
        pending = true;
        invalidate();
        call("/user/email/bind/begin", params("email", email, "password", bindPassword,
                "agreement_version", "2026-09"), r -> {
            pending = false;
            bindRegistrationId = str(r.dataOrEmpty(), "registration_id");
            if (TextUtils.isEmpty(bindRegistrationId)) { showBindError(t("failed")); return; }
            sendBindCode();
        }, r -> {
            pending = false;
            String key = r.errorKey == null ? "" : r.errorKey.toUpperCase();
            if ("EMAIL_ALREADY_REGISTERED".equals(key) || r.status == 51007) {
                markGuestEmailTaken(email);
                return;
            }
            if ("PASSWORD_POLICY".equals(key)) {
                bindPasswordTouched = true;
                invalidate();
                return;
            }
            if ("OTP_RATE_LIMITED".equals(key) || r.status == 50050) {
                showBindRateLimited(r);
                return;
            }
            failBind(r);
        });
    }

    private void failBindOtp(String message) {
        error = message;
        Arrays.fill(bindDigits, "");
        bindCode = "";
        bindShake = true;
        root.removeCallbacks(clearShake);
        root.postDelayed(clearShake, 200);
        invalidate();
        root.post(() -> focusBindOtp(0));
    }

    private void bindIdentity(JSONObject first) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("app_type", "app");
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) { String k = keys.next(); body.put(k, first.opt(k)); }
        bindIdentity(body);
    }

    private void bindIdentity(final Map<String, Object> body) {
        if (!body.containsKey("app_type")) body.put("app_type", "app");
        pending = true;
        invalidate();
        call("/user/identity/bind", body, r -> {
            // 记下绑定前是否为游客，决定是否走游客升级收尾。
            boolean wasGuest = isGuest();
            pending = false;
            bindingVisible = false; bindProvider = ""; clearBindCountdown();
            showToast(t("bindSuccess"));
            setView("hub");
            session().user().put("password", "");
            session().save();
            if (wasGuest) finishGuestUpgrade(body);
            bindRegistrationId = "";
            bindPassword = "";
            bindPasswordTouched = false;
            if (!isDismissing()) load();
        }, r -> {
            if ("bindOtp".equals(view) && (r.status == 50026 || r.status == 50027)) {
                pending = false;
                failBindOtp(t("otpInvalid"));
                return;
            }
            // 注册申请已失效：回邮箱页重新开始。
            if ("bindOtp".equals(view) && !TextUtils.isEmpty(bindRegistrationId)
                    && r.status == 51017) {
                pending = false;
                bindRegistrationId = "";
                clearBindCountdown();
                clearBindValidCountdown();
                setView("guestBindEmail");
                showBindError(t("guestBindRestart"));
                return;
            }
            failBind(r);
        });
    }

    /**
     * 游客绑定成功后把本地会话和本机账号记录改为正式账号。
     */
    private void finishGuestUpgrade(Map<String, Object> body) {
        String provider = String.valueOf(body.get("provider") == null ? "" : body.get("provider"));
        String email = "email".equals(provider) && body.get("email") != null
                ? String.valueOf(body.get("email")) : "";
        JSONObject patch = new JSONObject();
        try {
            patch.put("is_guest", 0);
            if (!TextUtils.isEmpty(email)) patch.put("email", email);
        } catch (Exception ignored) { }
        session().updateUser(patch);
        if (info != null) {
            try {
                info.put("is_guest", 0);
                if (!TextUtils.isEmpty(email)) info.put("email", email);
            } catch (Exception ignored) { }
        }
        // 去掉游客身份，加入新绑定的身份。
        JSONArray rebuilt = new JSONArray();
        if (identities != null) for (int i = 0; i < identities.length(); i++) {
            JSONObject id = identities.optJSONObject(i);
            String p = id == null ? "" : str(id, "provider").toLowerCase();
            if (id == null || "guest".equals(p) || "visitor".equals(p)) continue;
            rebuilt.put(id);
        }
        try {
            rebuilt.put(new JSONObject().put("provider", provider).put("account", email));
        } catch (Exception ignored) { }
        JSONObject mutable = session().user().toJson();
        try { mutable.put("identities", rebuilt); } catch (Exception ignored) { }
        SaveOptions memo = new SaveOptions();
        memo.method = provider;
        memo.account = email;
        DeviceAccounts.remember(mutable, session().user(), memo);
        if (!TextUtils.isEmpty(email)) showToast(t("guestUpgradedNotice"), 4000);
        // 绑定由支付拦截触发时，绑定后继续支付。
        if (ui().guestBindThenPay) {
            ui().guestBindThenPay = false;
            ui().accountCenterView = "";
            RechargeMgr.getInstance().resumePendingPayment();
            dismiss();
        }
    }

    private void failBind(ApiResponse response) {
        LoginFailure failure = LoginFailure.normalize(response);
        if (SCREEN_SWITCHING_FAILURES.contains(failure.kind)) { fail(response); return; }
        pending = false;
        if (failure.status != 0 && !TextUtils.isEmpty(failure.message)
                && !response.isNetworkError()) {
            if (inlineErrorView()) showBindError(failure.message);
            else showAlert(failure.message);
            return;
        }
        if (response.riskFailed && !TextUtils.isEmpty(response.message)) {
            if (inlineErrorView()) showBindError(response.message);
            else showAlert(response.message);
            return;
        }
        closeBinding();
    }

    private void showBindError(String message) {
        error = message;
        invalidate();
        root.post(() -> {
            if (sheetView instanceof GuestBindEmailView && "email".equals(errorField)) {
                ((GuestBindEmailView) sheetView).focusEmail();
            }
        });
    }

    // ── Error propagation ───────────────────────────────────────────────
    private void fail(ApiResponse response) {
        if (closingAfterCancellation) return;
        pending = false;
        bindingVisible = false;
        LoginFailure failure = LoginFailure.normalize(response);
        LoginUiState ui = ui();
        if ("identity_conflict".equals(failure.kind)) {
            JSONObject details = new JSONObject();
            try {
                details.put("provider", bindProvider != null ? bindProvider : "");
                Iterator<String> it = failure.details.keys();
                while (it.hasNext()) { String k = it.next(); details.put(k, failure.details.opt(k)); }
            } catch (Exception ignored) { }
            ui.screen = "identity_conflict";
            String account = firstNonEmpty(str(details, "masked_account"), str(details, "account"), str(details, "email"));
            ui.error = !TextUtils.isEmpty(failure.message) ? failure.message
                    : t("identityConflictDescription", "account", TextUtils.isEmpty(account) ? "-" : account);
            ui.failureDetails = details;
            ui.traceId = failure.traceId;
            session().endSessionForAccountSwitch();
            leaveForLogin();
        } else if ("session_revoked".equals(failure.kind)) {
            session().logoutLocal(false, false);
            ui.screen = "session_revoked";
            ui.error = failure.message;
            ui.failureDetails = failure.details;
            ui.traceId = failure.traceId;
            leaveForLogin();
        } else if (response != null && response.riskCanceled) {
            error = ""; // 用户取消不是失败
            invalidate();
        } else {
            String message = response != null && response.isNetworkError()
                    ? t("networkError") : failure.message;
            error = TextUtils.isEmpty(message) ? t("operationFailed") : message;
            invalidate();
        }
    }
}
