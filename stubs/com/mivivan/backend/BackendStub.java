// Stand-in for the SDK's own backend server (sign-in, sessions, orders), which cannot be had here:
// a plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver only) for tests and the start command.
// It answers every path the SDK posts to with the {status, message, data} envelope, computed from the
// requests and kept in memory. Nothing is checked against a real provider: Google/Facebook tokens are
// taken as sent, sign is not verified, codes are only readable through lastCode(), and no order is
// ever paid unless a test calls markPaid().
package com.mivivan.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.mivivan.backend.Http.obj;

public final class BackendStub {
    public static final int DEFAULT_PORT = 18321;

    private static final long ACCESS_TTL = 2 * 3600;         // seconds
    private static final long REFRESH_TTL = 30 * 86400;
    private static final long CODE_TTL = 600;
    private static final int CODE_ATTEMPTS = 5;
    private static final long CANCEL_COOLING = 15 * 86400;
    /** Pay channels of every account: stripe, paypal, payermax, google, G Store (PayProviders codes). */
    private static final String ZFMODE = "38,34,39,22,2";
    private static final Pattern RECEIPT_ORDER = Pattern.compile("order_id[\\\\\"]*\\s*:\\s*[\\\\\"]*([A-Za-z0-9_]+)");

    private static final class Account {
        String id, account = "", password, guestSecret, email = "", mobile = "", nick = "";
        boolean guest;
        long created;
        int logins;
        int cancel;                 // 0 none, 1 pending, 2 completed
        long cancelTime, cancelDue;
        String recovery;
        final List<String[]> ids = new ArrayList<>();   // provider, account, name, uid
    }

    private static final class Session {
        String id, userId, access, refresh, device, platform, model;
        long accessExp, refreshExp, lastSeen;
        boolean revoked;
    }

    /** An e-mail / SMS code, an e-mail registration or a password reset waiting for its next step. */
    private static final class Pending {
        String id, target, purpose, code, registration, password, nickname, userId;
        long expires;
        int attempts = CODE_ATTEMPTS;
        boolean used;
    }

    private static final class Order {
        String id, userId, provider, productId, productName, cp, amount, currency, appReturn;
    }

    private static final class Launch {
        String id, userId, serverId, roleId;
        long expires;
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> init = new LinkedHashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> tokens = new HashMap<>();
    private final Map<String, Pending> challenges = new HashMap<>();
    private final Map<String, Pending> registrations = new HashMap<>();
    private final Map<String, Pending> resets = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> smsChallenges = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    private final Map<String, Launch> launches = new LinkedHashMap<>();
    private final Set<String> riskPaths = new HashSet<>();
    private final Map<String, String> riskChallenges = new HashMap<>();
    private final Map<String, String> idempotent = new HashMap<>();
    private final List<Map<String, Object>> events = new ArrayList<>();
    private String payModes = ZFMODE;
    private int seq;
    private boolean verbose;

    private BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        String[] defaults = {
            "brand", "onegws", "app_name", "Onegws",
            "login_methods", "google_login,email_login,facebook_app,guest_login,account_login,mobile_login",
            "login_google", "1", "login_facebook", "1", "login_guest", "1",
            "float_bar", "1", "account_notice", "0", "support_enabled", "1", "support_email", "support@example.com",
            "real_name_switch", "0", "yxdcoin_switch", "1", "nft_enabled", "1",
            // Cloudflare's documented always-passing test site key.
            "turnstile_enabled", "1", "turnstile_mode", "managed", "turnstile_site_key", "1x00000000000000000000AA",
            "terms_url", url() + "/terms", "privacy_url", url() + "/privacy",
        };
        for (int i = 0; i < defaults.length; i += 2) init.put(defaults[i], defaults[i + 1]);
    }

    // ---- Hooks for tests and the start command ----------------------------------------------

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static BackendStub start(int port) {
        try {
            BackendStub stub = new BackendStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("backend stub cannot listen on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    /** The last code sent to this e-mail address or phone number, or null. */
    public synchronized String lastCode(String emailOrPhone) {
        return lastCodes.get(emailOrPhone == null ? "" : emailOrPhone.trim().toLowerCase());
    }

    /** Marks an order paid, by the stub's order_id or by the game's cp_order_id (also before the order exists). */
    public synchronized void markPaid(String orderId) { paid.add(orderId); }

    /** The next call of this path answers 20008 with a challenge until /security/risk/turnstile/verify clears it. */
    public synchronized void requireRisk(String path) { riskPaths.add(path); }

    /** Overrides one /game/init field; null removes it. */
    public synchronized void setInit(String key, String value) {
        if (value == null) init.remove(key); else init.put(key, value);
    }

    /** The legacy event posts received so far (event name, user_id and the role fields), oldest first. */
    public synchronized List<Map<String, Object>> events() { return new ArrayList<>(events); }

    /** Every access token expires now: the next call answers 50019 until the session is refreshed. */
    public synchronized void expireAccessTokens() {
        for (Session s : sessions.values()) s.accessExp = now() - 1;
    }

    /** Pay channels (zfmode, PayProviders codes) handed to accounts at their next sign-in. */
    public synchronized void setPayModes(String zfmode) { payModes = zfmode; }

    /** An e-mail account with a password that was signed up before; returns its user id. */
    public synchronized String addEmailAccount(String email, String password) {
        Account a = newAccount();
        a.email = email(email);
        a.password = password;
        a.logins = 1;
        a.ids.add(new String[] {"email", a.email, "", a.email});
        return a.id;
    }

    /** Every session is revoked: the next call answers 51006. */
    public synchronized void revokeSessions() {
        for (Session s : sessions.values()) s.revoked = true;
    }

    public static void main(String[] args) {
        BackendStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        stub.verbose = true;
        System.out.println("backend stub listening on " + stub.url());
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int http = 200;
        String type = "application/json; charset=utf-8";
        String body;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                type = "text/html; charset=utf-8";
                synchronized (this) { body = page(path); }
                if (body == null) {
                    http = 404;
                    body = Http.page("Not found", "<p>Nothing here.</p>");
                }
            } else {
                // Form body whatever the content type (HttpPostUtil labels it JSON when encrypting).
                Map<String, String> form = new HashMap<>();
                Http.parseForm(ex.getRequestURI().getRawQuery(), form);
                Http.parseForm(read(ex.getRequestBody()), form);
                String token = ex.getRequestHeaders().getFirst("yxdtoken");
                if (token == null || token.isEmpty()) token = form.get("yxdtoken");
                synchronized (this) { body = dispatch(path, form, token == null ? "" : token); }
            }
        } catch (Fail f) {
            http = f.http;
            body = f.envelope();
        } catch (Exception e) {
            e.printStackTrace();
            http = 500;
            body = Http.json(obj("status", 500, "message", String.valueOf(e), "data", obj()));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + path + " -> " + http + " " + body);
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(http, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /** A business failure: answered as {status, message, data:{error_key, details}}. */
    static final class Fail extends RuntimeException {
        final int http, status;
        final String key;
        final Map<String, Object> details;

        Fail(int status, String key, String message, Map<String, Object> details) {
            this(200, status, key, message, details);
        }

        Fail(int http, int status, String key, String message, Map<String, Object> details) {
            super(message);
            this.http = http;
            this.status = status;
            this.key = key;
            this.details = details;
        }

        String envelope() {
            Map<String, Object> data = obj("error_key", key);
            if (details != null) data.put("details", details);
            return Http.json(obj("status", status, "message", getMessage(), "error_key", key, "data", data));
        }
    }

    private static Fail fail(int status, String key, String message) { return new Fail(status, key, message, null); }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private String id(String prefix) { return prefix + "_" + (++seq); }

    private String secret(String prefix) { return prefix + "_" + (++seq) + Long.toHexString(random.nextLong()); }

    // ---- Dispatch -----------------------------------------------------------------------------

    /** The request: form fields ("" when absent) and the token it carried. */
    private static final class Req {
        final String path, token;
        final Map<String, String> form;

        Req(String path, Map<String, String> form, String token) {
            this.path = path;
            this.form = form;
            this.token = token;
        }

        String p(String key) {
            String v = form.get(key);
            return v == null ? "" : v;
        }
    }

    private String dispatch(String path, Map<String, String> form, String token) {
        Req r = new Req(path, form, token);
        // A repeated idempotency key gets the answer of its first success.
        String key = r.p("idempotency_key").isEmpty() ? null : path + " " + r.p("idempotency_key");
        if (key != null && idempotent.containsKey(key)) return idempotent.get(key);
        if (riskPaths.contains(path)) {
            String challenge = secret("ch");
            riskChallenges.put(challenge, path);
            Pending code = challenges.get(r.p("challenge_id"));
            String scene = "/user/login/email".equals(path) && code != null && code.registration != null
                    ? "register_email" : path.substring(1).replace('/', '_');
            return Http.json(obj("status", 20008, "message", "human verification required",
                    "data", obj("challenge_id", challenge, "scene", scene)));
        }
        String body = Http.json(obj("status", 0, "message", "ok", "data", route(r)));
        if (key != null) idempotent.put(key, body);
        return body;
    }

    private Object route(Req r) {
        switch (r.path) {
            case "/game/init": {
                Map<String, Object> data = obj("app_id", r.p("app_id"), "device_id", r.p("device_id"));
                data.putAll(init);
                return data;
            }
            case "/customer/info": {
                String mail = init.containsKey("support_email") ? init.get("support_email") : "";
                return obj("Email", obj("msg", mail, "url", "mailto:" + mail, "status", mail.isEmpty() ? 0 : 1),
                        "HelpUrl", obj("msg", "Help", "url", url() + "/help", "status", 1));
            }
            case "/security/risk/turnstile/verify": {
                String path = riskChallenges.get(r.p("challenge_id"));
                if (path == null || r.p("turnstile_token").isEmpty()) {
                    throw fail(20009, "TURNSTILE_INVALID", "human verification failed");
                }
                riskChallenges.remove(r.p("challenge_id"));
                riskPaths.remove(path);
                return obj("human_clearance", secret("hc"));
            }

            // Guest, account and provider logins.
            case "/user/register/generate": {
                methodEnabled("guest_login");
                Account a = newAccount();
                a.account = "guest_" + Integer.toHexString(random.nextInt()) + seq;
                a.guestSecret = Long.toHexString(random.nextLong());
                a.guest = true;
                a.ids.add(new String[] {"guest", a.account, "", a.account});
                return obj("account", a.account, "password", a.guestSecret);
            }
            case "/user/login/visitor": {
                methodEnabled("guest_login");
                Account a = find("account", r.p("account"));
                if (a == null || a.guestSecret == null || !a.guestSecret.equals(r.p("password"))) throw badCredentials();
                return login(a, r, "guest");
            }
            case "/user/login/account": {
                methodEnabled("account_login");
                Account a = find("account", r.p("account"));
                if (a == null || a.password == null || !a.password.equals(r.p("password"))) throw badCredentials();
                return login(a, r, "account");
            }
            case "/user/register/account": {
                methodEnabled("account_login");
                if (r.p("account").trim().isEmpty() || r.p("password").isEmpty()) {
                    throw fail(40001, "INVALID_PARAMS", "account and password are required");
                }
                if (find("account", r.p("account").trim()) != null) {
                    throw fail(51020, "ACCOUNT_ALREADY_REGISTERED", "this account name is taken");
                }
                Account a = newAccount();
                a.account = r.p("account").trim();
                a.password = r.p("password");
                a.ids.add(new String[] {"account", a.account, "", a.account});
                return login(a, r, "account");
            }
            case "/user/login/google":
            case "/user/login/facebook": {
                String provider = r.path.substring("/user/login/".length());
                if ("google".equals(provider)) methodEnabled("google_login");
                else methodEnabled("facebook_app", "facebook_web");
                if (r.p("token").isEmpty()) throw fail(40002, "PROVIDER_TOKEN_INVALID", provider + " token missing");
                String uid = r.p("uid").isEmpty() ? r.p("token") : r.p("uid");
                Account a = byIdentity(provider, uid);
                if (a == null) {
                    a = newAccount();
                    a.nick = r.p("user_name");
                    a.ids.add(new String[] {provider, r.p("email").isEmpty() ? uid : r.p("email"), r.p("user_name"), uid});
                }
                return login(a, r, provider);
            }

            // Mobile number with an SMS code.
            case "/security/code": {
                methodEnabled("mobile_login");
                if (r.p("target").trim().isEmpty()) throw fail(40001, "INVALID_PARAMS", "target is required");
                Pending c = newCode(r.p("target"), r.p("scene"), null);
                smsChallenges.put(c.target, c.id);
                return obj("resend_after", 60, "expires_in", CODE_TTL);
            }
            case "/user/login/yxdsmsmobile": {
                methodEnabled("mobile_login");
                String mobile = r.p("mobile").trim().toLowerCase();
                take(smsChallenges.get(mobile), r.p("code"), null);
                Account a = find("mobile", mobile);
                if (a == null) {
                    a = newAccount();
                    a.mobile = mobile;
                    a.ids.add(new String[] {"mobile", mobile, "", mobile});
                }
                return login(a, r, "mobile");
            }

            // E-mail: password login, registration, codes, reset.
            case "/user/login/email/password": {
                methodEnabled("email_login");
                String email = email(r.p("email"));
                Account a = find("email", email);
                if (a == null) {
                    for (Map.Entry<String, Pending> e : registrations.entrySet()) {
                        Pending reg = e.getValue();
                        if (reg.userId == null && reg.target.equals(email) && reg.expires > now()
                                && reg.password.equals(r.p("password"))) {
                            throw new Fail(51016, "EMAIL_PENDING_VERIFY", "e-mail not verified yet",
                                    obj("registration_id", e.getKey()));
                        }
                    }
                }
                if (a == null || a.password == null || !a.password.equals(r.p("password"))) throw badCredentials();
                return login(a, r, "email");
            }
            case "/user/register/email/check": {
                boolean taken = find("email", email(r.p("email"))) != null;
                return obj("available", !taken, "taken", taken);
            }
            case "/user/register/email/begin":
                return obj("registration_id", register(r, null));
            case "/user/email/bind/begin":
                return obj("registration_id", register(r, user(auth(r))));
            case "/user/login/email/code": {
                String purpose = r.p("purpose");
                if ("link".equals(purpose)) auth(r);
                String email = email(r.p("email"));
                if (!email.contains("@")) throw fail(40001, "EMAIL_INVALID", "invalid e-mail address");
                String registration = r.p("registration_id");
                if (!registration.isEmpty()) registration(registration, email);
                Pending c = newCode(email, purpose, registration.isEmpty() ? null : registration);
                return obj("challenge_id", c.id, "resend_after", 60, "expires_in", CODE_TTL);
            }
            case "/user/login/email": {
                methodEnabled("email_login");
                Pending c = take(r.p("challenge_id"), r.p("code"), "sign_in");
                Pending reg = c.registration != null ? registration(c.registration, c.target) : null;
                Account a = find("email", c.target);
                if (a == null) {
                    a = newAccount();
                    a.email = c.target;
                    a.ids.add(new String[] {"email", c.target, "", c.target});
                    if (reg != null) {
                        a.password = reg.password;
                        a.nick = reg.nickname;
                    }
                }
                if (reg != null) registrations.remove(c.registration);
                return login(a, r, "email");
            }
            case "/user/password/email/verify": {
                Pending c = take(r.p("challenge_id"), r.p("code"), "reset_password");
                if (find("email", c.target) == null) throw fail(51001, "OTP_CHALLENGE_INVALID", "no account with this e-mail");
                Pending reset = new Pending();
                reset.target = c.target;
                reset.expires = now() + CODE_TTL;
                String token = secret("rt");
                resets.put(token, reset);
                return obj("reset_token", token);
            }
            case "/user/password/email/reset": {
                Pending reset = resets.get(r.p("reset_token"));
                if (reset == null || reset.expires < now()) throw fail(51001, "OTP_EXPIRED", "reset link expired");
                checkPolicy(r.p("password"));
                find("email", reset.target).password = r.p("password");
                resets.remove(r.p("reset_token"));
                return obj();
            }

            // Sessions.
            case "/user/login/quick": {
                Session s = auth(r);
                if (!s.id.equals(r.p("session_id"))) throw fail(51012, "LOGIN_REQUIRED", "unknown session");
                Account a = user(s);
                checkUsable(a);
                if (!r.p("device_id").isEmpty()) s.device = r.p("device_id");
                return loginData(a, s, "quick");
            }
            case "/user/login/refresh": {
                Session s = sessions.get(r.p("session_id"));
                if (s == null || !s.refresh.equals(r.p("refresh_token")) || s.refreshExp < now()) {
                    throw fail(51013, "REFRESH_INVALID", "refresh token invalid or expired");
                }
                if (s.revoked) throw fail(51006, "SESSION_REVOKED", "session revoked");
                Account a = user(s);
                checkUsable(a);
                issue(s);
                return loginData(a, s, "refresh");
            }
            case "/user/logout": {
                // Revoked by session id alone (the caller may carry another user's token).
                Session s = sessions.get(r.p("session_id"));
                if (s == null) s = tokens.get(r.token);
                if (s != null) s.revoked = true;
                return obj();
            }
            case "/user/session/list": {
                Session me = auth(r);
                List<Object> list = new ArrayList<>();
                for (Session s : sessions.values()) {
                    if (s.userId.equals(me.userId) && !s.revoked && s.refreshExp >= now()) {
                        list.add(obj("session_id", s.id, "current", s == me, "platform", s.platform,
                                "device_model", s.model, "last_seen_at", s.lastSeen));
                    }
                }
                return list;
            }
            case "/user/session/revoke": {
                Session me = auth(r);
                Session s = sessions.get(r.p("session_id"));
                if (s == null || !s.userId.equals(me.userId)) throw fail(40004, "SESSION_NOT_FOUND", "no such session");
                s.revoked = true;
                return obj("current_session_revoked", s == me);
            }
            case "/user/session/revoke/others": {
                Session me = auth(r);
                int n = 0;
                for (Session s : sessions.values()) {
                    if (s.userId.equals(me.userId) && s != me && !s.revoked) {
                        s.revoked = true;
                        n++;
                    }
                }
                return obj("revoked", n);
            }

            // Profile, identities, deletion.
            case "/user/info":
                return info(user(auth(r)));
            case "/user/identity/list":
                return identities(user(auth(r)));
            case "/user/nickname/set": {
                Account a = user(auth(r));
                String name = r.p("nickname").trim();
                if (name.isEmpty()) throw fail(40001, "INVALID_PARAMS", "nickname is required");
                for (Account other : accounts) {
                    if (other != a && other.nick.equalsIgnoreCase(name)) throw fail(50029, "NICKNAME_TAKEN", "nickname taken");
                }
                a.nick = name;
                return obj("nick_name", name);
            }
            case "/user/password/modify": {
                Account a = user(auth(r));
                if (a.password == null || !a.password.equals(r.p("old_password"))) {
                    throw fail(50021, "PASSWORD_INCORRECT", "current password is wrong");
                }
                checkPolicy(r.p("new_password"));
                a.password = r.p("new_password");
                return obj();
            }
            case "/user/identity/bind":
                return bind(r, user(auth(r)));
            case "/user/identity/unbind": {
                Account a = user(auth(r));
                String provider = r.p("provider");
                List<String[]> left = new ArrayList<>();
                for (String[] i : a.ids) if (!i[0].equals(provider)) left.add(i);
                if (left.size() == a.ids.size()) throw fail(40004, "IDENTITY_NOT_FOUND", provider + " is not bound");
                if (left.isEmpty()) throw fail(40003, "LAST_IDENTITY", "the last sign-in method cannot be unbound");
                a.ids.retainAll(left);
                if ("email".equals(provider)) a.email = "";
                if ("mobile".equals(provider)) a.mobile = "";
                return obj();
            }
            case "/user/delete": {
                Session s = auth(r);
                Account a = user(s);
                if (!"DELETE".equals(r.p("confirmation"))) throw fail(40001, "INVALID_PARAMS", "confirmation must be DELETE");
                // Guests have no cooling period.
                a.cancel = a.guest ? 2 : 1;
                a.cancelTime = now();
                a.cancelDue = a.guest ? a.cancelTime : a.cancelTime + CANCEL_COOLING;
                for (Session other : sessions.values()) if (other.userId.equals(a.id)) other.revoked = true;
                return obj("account_cancel_time", a.cancelTime, "account_cancel_due_time", a.cancelDue);
            }
            case "/user/delete/cancel": {
                Account a = null;
                for (Account x : accounts) if (x.cancel == 1 && r.p("cancel_recovery_token").equals(x.recovery)) a = x;
                if (a == null || a.cancelDue <= now()) throw fail(51014, "ACCOUNT_CANCEL_COMPLETED", "account already deleted");
                a.cancel = 0;
                a.recovery = null;
                return login(a, r, r.p("login_method").isEmpty() ? "account" : r.p("login_method"));
            }

            // Payments.
            case "/pfuzhi/order/create": {
                Account a = user(auth(r));
                if ("22".equals(r.p("pay_mode"))) {
                    Order o = order(r, a, "google");
                    return obj("order_id", o.id, "product_id", o.productId, "channel_product_id", o.productId,
                            "subscribe", "1".equals(r.p("subscribe")) ? "1" : "0");
                }
                if ("2".equals(r.p("pay_mode"))) {
                    Order o = order(r, a, "yxdcoin");
                    if (!isPaid(o)) throw fail(40020, "INSUFFICIENT_BALANCE", "not enough G coins");
                    return obj("order_id", o.id, "pay_status", "1");
                }
                throw fail(40001, "INVALID_PARAMS", "unknown pay_mode");
            }
            case "/pfuzhi/stripe": case "/pfuzhi/paypal": case "/pfuzhi/xla": case "/pfuzhi/pmax":
            case "/pfuzhi/alip": case "/pfuzhi/wxp": case "/pfuzhi/codap": case "/pfuzhi/payssion": {
                Order o = order(r, user(auth(r)), r.path.substring("/pfuzhi/".length()));
                Map<String, Object> data = obj("order_id", o.id, "type", "url", "url", url() + "/pay/" + o.id);
                if ("alip".equals(o.provider) || "wxp".equals(o.provider)) {
                    // Alipay / WeChat Pay answer a code to scan; the stand-in draws none and names the order's pay page.
                    data = obj("order_id", o.id, "type", "qr_code", "qr_code", url() + "/pay/" + o.id);
                }
                if ("stripe".equals(o.provider)) {
                    data.put("session_id", "cs_" + o.id);
                    data.put("expires_at", now() + 1800);
                }
                return data;
            }
            case "/pfuzhi/google": {
                auth(r);
                Matcher m = RECEIPT_ORDER.matcher(r.p("receipt"));
                Order o = m.find() ? orders.get(m.group(1)) : null;
                if (o == null) throw fail(40004, "ORDER_NOT_FOUND", "no order in the receipt");
                if (!isPaid(o)) throw fail(40030, "PURCHASE_INVALID", "purchase could not be verified");
                return obj("order_id", o.id, "pay_status", "1");
            }
            case "/pfuzhi/order/paystatus":
                return obj("order_id", r.p("order_id"), "pay_status", isPaid(myOrder(r)) ? "1" : "0");
            case "/pfuzhi/stripe/checkout/probe":
            case "/pfuzhi/pmax/probe":
                return obj("confirmed", true, "channel_paid", isPaid(myOrder(r)));
            case "/pfuzhi/strpeelts/product": {
                auth(r);
                String name = "";
                for (Order o : orders.values()) if (o.productId.equals(r.p("product_id"))) name = o.productName;
                return obj("product_id", r.p("product_id"), "name", name, "catalog", false);
            }
            case "/gstore/ticket": {
                auth(r);
                return obj("open_url", url() + "/store/ticket#ticket=" + secret("tk"), "expires_at", now() + 300);
            }

            // NFT exchange.
            case "/nft/launch": {
                Account a = user(auth(r));
                String launchId = r.p("launch_id");
                if (launchId.isEmpty()) throw nft("INVALID_REQUEST", 400, "launch_id is required");
                if (r.p("server_id").isEmpty() || r.p("role_id").isEmpty()) throw nft("ROLE_NOT_OWNED", 403, "no role");
                Launch l = launches.get(launchId);
                if (l == null) {
                    l = new Launch();
                    l.id = launchId;
                    l.userId = a.id;
                    l.serverId = r.p("server_id");
                    l.roleId = r.p("role_id");
                    l.expires = now() + 600;
                    launches.put(launchId, l);
                }
                if (!l.userId.equals(a.id)) throw nft("ROLE_NOT_OWNED", 403, "launch belongs to another account");
                if (l.expires <= now()) throw nft("LAUNCH_EXPIRED", 410, "launch expired");
                return obj("status", "ready", "launch_id", l.id, "open_url", url() + "/nft/open/" + l.id,
                        "expires_at", l.expires);
            }
            case "/nft/hub": {
                Account a = user(auth(r));
                List<Object> list = new ArrayList<>();
                for (Launch l : launches.values()) if (l.userId.equals(a.id)) list.add(launch(l));
                return obj("nft_enabled", true, "launches", list);
            }
            case "/nft/result": {
                Account a = user(auth(r));
                Launch l = launches.get(r.p("launch_id"));
                if (l == null || !l.userId.equals(a.id)) throw nft("LAUNCH_NOT_FOUND", 404, "no such launch");
                return launch(l);
            }

            // Legacy event posts (HttpConfig URLs), echoed; the token is optional there.
            case "/event/role/register":
            case "/event/role/login":
            case "/event/role/info":
            case "/event/user/device": {
                Session s = tokens.get(r.token);
                Map<String, Object> event = obj("event", r.path.substring("/event/".length()),
                        "user_id", s == null ? "" : s.userId);
                for (String k : new String[] {"server_id", "server_name", "role_id", "role_name", "role_level",
                        "role_vip", "create_time", "area_code", "device", "uuid"}) {
                    if (!r.p(k).isEmpty()) event.put(k, r.p(k));
                }
                events.add(event);
                return event;
            }
            default:
                throw new Fail(404, 404, "NOT_FOUND", "unknown path " + r.path, null);
        }
    }

    // ---- Accounts and sessions -----------------------------------------------------------------

    private Account newAccount() {
        Account a = new Account();
        a.id = "u_" + (10000 + (++seq));
        a.created = now();
        accounts.add(a);
        return a;
    }

    /** The account whose account / email / mobile field equals value. */
    private Account find(String field, String value) {
        if (value == null || value.isEmpty()) return null;
        for (Account a : accounts) {
            String v = "account".equals(field) ? a.account : "email".equals(field) ? a.email : a.mobile;
            if (value.equals(v)) return a;
        }
        return null;
    }

    private Account byIdentity(String provider, String uid) {
        for (Account a : accounts) for (String[] i : a.ids) if (i[0].equals(provider) && i[3].equals(uid)) return a;
        return null;
    }

    private Account user(Session s) {
        for (Account a : accounts) if (a.id.equals(s.userId)) return a;
        throw fail(51012, "LOGIN_REQUIRED", "account not found");
    }

    private static String email(String raw) { return raw == null ? "" : raw.trim().toLowerCase(); }

    private static Fail badCredentials() {
        return fail(51015, "EMAIL_CREDENTIAL_INVALID", "wrong account or password");
    }

    /** LOGIN_METHOD_DISABLED when init advertises login_methods without any of these keys. */
    private void methodEnabled(String... keys) {
        String methods = init.get("login_methods");
        if (methods == null) return;
        for (String k : methods.split(",")) for (String key : keys) if (k.trim().equals(key)) return;
        throw fail(40005, "LOGIN_METHOD_DISABLED", "this sign-in method is disabled");
    }

    private static void checkPolicy(String p) {
        if (p.length() < 8 || p.length() > 32 || !p.matches("[\\x21-\\x7E]+") || !p.matches(".*[A-Z].*")
                || !p.matches(".*[a-z].*") || !p.matches(".*[0-9].*")) {
            throw fail(40006, "PASSWORD_POLICY", "password does not meet the rules");
        }
    }

    /** Pending or completed deletion stops every login. */
    private void checkUsable(Account a) {
        if (a.cancel == 1 && a.cancelDue <= now()) a.cancel = 2;
        if (a.cancel == 2) throw fail(51014, "ACCOUNT_CANCEL_COMPLETED", "account deleted");
        if (a.cancel == 1) {
            a.recovery = secret("cr");
            throw new Fail(51010, "ACCOUNT_CANCEL_PENDING", "account deletion pending",
                    obj("cancel_recovery_token", a.recovery, "account_cancel_due_time", a.cancelDue,
                            "display_name", display(a), "nick_name", a.nick));
        }
    }

    /** A new session for a fresh login. */
    private Map<String, Object> login(Account a, Req r, String method) {
        checkUsable(a);
        Session s = new Session();
        s.id = id("s");
        s.userId = a.id;
        s.device = r.p("device_id");
        s.platform = r.p("platform").isEmpty() ? "android" : r.p("platform");
        s.model = r.p("device_model");
        sessions.put(s.id, s);
        issue(s);
        return loginData(a, s, method);
    }

    private void issue(Session s) {
        s.access = secret("t");
        s.refresh = secret("r");
        s.lastSeen = now();
        s.accessExp = s.lastSeen + ACCESS_TTL;
        s.refreshExp = s.lastSeen + REFRESH_TTL;
        tokens.put(s.access, s);
    }

    /** The session behind the request's token: 51012 unknown, 51006 revoked, 50019 expired. */
    private Session auth(Req r) {
        Session s = tokens.get(r.token);
        if (s == null) throw fail(51012, "LOGIN_REQUIRED", "login required");
        if (s.revoked) throw fail(51006, "SESSION_REVOKED", "session revoked");
        if (!r.token.equals(s.access) || s.accessExp < now()) throw fail(50019, "TOKEN_EXPIRED", "access token expired");
        s.lastSeen = now();
        return s;
    }

    private Map<String, Object> loginData(Account a, Session s, String method) {
        boolean first = a.logins++ == 0;
        Map<String, Object> d = info(a);
        d.put("yxdtoken", s.access);
        d.put("session_id", s.id);
        d.put("refresh_token", s.refresh);
        d.put("expire_in", s.accessExp);
        d.put("refresh_expire_in", s.refreshExp);
        d.put("device_id", s.device);
        d.put("login_method", method);
        d.put("zfmode", payModes);
        d.put("currency", "USD");
        d.put("new_user", first ? 1 : 0);
        d.put("is_new_account", first);
        return d;
    }

    private Map<String, Object> info(Account a) {
        return obj("user_id", a.id, "account", a.account, "nick_name", a.nick, "display_name", display(a),
                "email", a.email, "mobile", a.mobile, "is_guest", a.guest ? 1 : 0, "identities", identities(a),
                "created_time", a.created);
    }

    private static List<Object> identities(Account a) {
        List<Object> list = new ArrayList<>();
        for (String[] i : a.ids) list.add(obj("provider", i[0], "account", i[1], "name", i[2]));
        return list;
    }

    private static String display(Account a) {
        return !a.nick.isEmpty() ? a.nick : !a.account.isEmpty() ? a.account : !a.email.isEmpty() ? a.email : a.id;
    }

    // ---- Codes, registrations, binding ---------------------------------------------------------

    private Pending newCode(String target, String purpose, String registration) {
        Pending c = new Pending();
        c.target = target.trim().toLowerCase();
        c.purpose = purpose;
        c.registration = registration;
        c.code = String.format("%06d", random.nextInt(1000000));
        c.expires = now() + CODE_TTL;
        c.id = secret("otp");
        challenges.put(c.id, c);
        lastCodes.put(c.target, c.code);
        // Manual runs have no mailbox: the code goes to the console.
        if (verbose) System.out.println("code for " + c.target + ": " + c.code);
        return c;
    }

    /** Checks a code against its challenge and uses it up; purpose null accepts any. */
    private Pending take(String challengeId, String code, String purpose) {
        Pending c = challengeId == null ? null : challenges.get(challengeId);
        if (c == null || (purpose != null && !purpose.equals(c.purpose))) {
            throw fail(51001, "OTP_CHALLENGE_INVALID", "no code was sent, request a new one");
        }
        if (c.used || c.expires < now()) throw fail(51001, "OTP_EXPIRED", "the code has expired");
        if (c.attempts <= 0) throw fail(51002, "OTP_ATTEMPTS_EXCEEDED", "too many wrong codes");
        if (!c.code.equals(code)) {
            if (--c.attempts <= 0) throw fail(51002, "OTP_ATTEMPTS_EXCEEDED", "too many wrong codes");
            throw new Fail(50026, "OTP_INVALID", "wrong code", obj("attempts_remaining", c.attempts));
        }
        c.used = true;
        return c;
    }

    /** Stores e-mail, password and nickname until the code arrives; owner set for a bind. */
    private String register(Req r, Account owner) {
        if (owner == null) methodEnabled("email_login");
        String email = email(r.p("email"));
        if (!email.matches("[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+")) throw fail(40001, "EMAIL_INVALID", "invalid e-mail address");
        Account holder = find("email", email);
        if (holder != null) {
            List<Object> methods = new ArrayList<>();
            for (String[] i : holder.ids) methods.add(i[0]);
            throw new Fail(51007, "EMAIL_ALREADY_REGISTERED", "e-mail already registered", obj("bound_methods", methods));
        }
        checkPolicy(r.p("password"));
        Pending reg = new Pending();
        reg.target = email;
        reg.password = r.p("password");
        reg.nickname = r.p("nickname").trim();
        reg.userId = owner == null ? null : owner.id;
        reg.expires = now() + 1800;
        String id = secret("reg");
        registrations.put(id, reg);
        return id;
    }

    private Pending registration(String id, String email) {
        Pending reg = registrations.get(id);
        if (reg == null || reg.expires < now() || !reg.target.equals(email)) {
            throw fail(51017, "EMAIL_PENDING_INVALID", "registration expired, start again");
        }
        return reg;
    }

    private Object bind(Req r, Account a) {
        String provider = r.p("provider");
        if ("email".equals(provider)) {
            Pending c = challenges.get(r.p("challenge_id"));
            String email = c == null ? email(r.p("email")) : c.target;
            Pending reg = r.p("registration_id").isEmpty() ? null : registration(r.p("registration_id"), email);
            take(r.p("challenge_id"), r.p("code"), "link");
            Account holder = find("email", email);
            if (holder != null && holder != a) {
                throw new Fail(51007, "EMAIL_ALREADY_REGISTERED", "e-mail already registered", obj("bound_methods", new ArrayList<>()));
            }
            a.email = email;
            if (reg != null) a.password = reg.password;
            registrations.remove(r.p("registration_id"));
            link(a, new String[] {"email", email, "", email});
        } else if ("google".equals(provider) || "facebook".equals(provider)) {
            if (r.p("identity_token").isEmpty()) throw fail(40002, "PROVIDER_TOKEN_INVALID", provider + " token missing");
            String uid = r.p("uid").isEmpty() ? r.p("identity_token") : r.p("uid");
            Account holder = byIdentity(provider, uid);
            if (holder != null && holder != a) {
                String shown = display(holder);
                throw new Fail(51008, "IDENTITY_CONFLICT", "this " + provider + " account belongs to another user",
                        obj("provider", provider, "masked_account", shown.charAt(0) + "***" + shown.charAt(shown.length() - 1)));
            }
            link(a, new String[] {provider, r.p("email").isEmpty() ? uid : r.p("email"), r.p("user_name"), uid});
        } else {
            throw fail(40001, "INVALID_PARAMS", "unsupported provider " + provider);
        }
        return obj();
    }

    /** Adds (or replaces) the identity; a bound guest becomes a regular account. */
    private static void link(Account a, String[] identity) {
        for (Iterator<String[]> it = a.ids.iterator(); it.hasNext(); ) {
            String p = it.next()[0];
            if (p.equals(identity[0]) || "guest".equals(p)) it.remove();
        }
        a.ids.add(identity);
        a.guest = false;
    }

    // ---- Orders and launches -------------------------------------------------------------------

    private Order order(Req r, Account a, String provider) {
        if (r.p("product_id").isEmpty()) throw fail(40001, "INVALID_PARAMS", "product_id is required");
        Order o = new Order();
        o.id = id("o");
        o.userId = a.id;
        o.provider = provider;
        o.productId = r.p("product_id");
        o.productName = r.p("product_name");
        o.cp = r.p("cp_order_id");
        o.amount = r.p("amount");
        o.currency = r.p("currency");
        o.appReturn = r.p("app_return");
        orders.put(o.id, o);
        return o;
    }

    private Order myOrder(Req r) {
        Session s = auth(r);
        Order o = orders.get(r.p("order_id"));
        if (o == null || !o.userId.equals(s.userId)) throw fail(40004, "ORDER_NOT_FOUND", "order not found");
        return o;
    }

    private boolean isPaid(Order o) { return paid.contains(o.id) || (!o.cp.isEmpty() && paid.contains(o.cp)); }

    private static Fail nft(String key, int httpStatus, String message) {
        return new Fail(51018, key, message, obj("http_status", httpStatus));
    }

    private static Map<String, Object> launch(Launch l) {
        return obj("launch_id", l.id, "status", l.expires > now() ? "ready" : "expired", "server_id", l.serverId,
                "role_id", l.roleId, "expires_at", l.expires);
    }

    // ---- Pages opened in the SDK's web views ----------------------------------------------------

    /** The HTML page for a GET, or null for 404. */
    private String page(String path) {
        if ("/terms".equals(path)) return Http.page("Terms of Service", "<p>Terms of the test backend.</p>");
        if ("/privacy".equals(path)) return Http.page("Privacy Policy", "<p>The test backend keeps everything in memory.</p>");
        if ("/help".equals(path)) return Http.page("Help", "<p>Write to " + Http.esc(init.get("support_email")) + ".</p>");
        if (path.startsWith("/pay/")) {
            Order o = orders.get(path.substring("/pay/".length()));
            if (o == null) return null;
            // PayPal in a Custom Tab returns through the app's scheme; the others through /api/pay/return/.
            String back = o.appReturn.isEmpty() ? "/api/pay/return/" + o.id : o.appReturn + "://pay?status=0&orderId=" + o.id;
            return Http.page("Pay " + o.provider, "<p>" + Http.esc(o.productName + " " + o.amount + " " + o.currency)
                    + "</p><p>Order " + o.id + ": " + (isPaid(o) ? "paid" : "unpaid") + "</p>"
                    + "<p><a href=\"" + Http.esc(back) + "\">Back to the game</a> · "
                    + "<a href=\"/api/pay/cancel/" + o.id + "\">Cancel</a></p>");
        }
        if (path.startsWith("/api/pay/return/") || path.startsWith("/api/pay/cancel/")) {
            return Http.page("Payment", "<p>You can return to the game.</p>");
        }
        if (path.startsWith("/store/")) return Http.page("G Store", "<p>G Store of the test backend.</p>");
        if (path.startsWith("/nft/open/")) {
            Launch l = launches.get(path.substring("/nft/open/".length()));
            if (l == null) return null;
            return Http.page("NFT exchange", "<p>Role " + Http.esc(l.roleId) + " on server " + Http.esc(l.serverId) + "</p>");
        }
        return null;
    }
}
