/*
 * Pins the pure rules of the session package through small inputs: password policy errors, e-mail
 * normalisation and validity, how a server response maps to a LoginFailure kind and whether it
 * counts as transient, how AppInfo switches and server lists pick login methods, and how a user is
 * judged a guest. Responses are built with ApiResponse.parse from a status and an error_key, so
 * each case is one JSON body traced through the rules.
 */
package com.mivivan.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.core.AppInfo;
import com.mivivan.sdk.core.User;
import com.mivivan.sdk.net.ApiResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Password and e-mail rules, login failure kinds, login method order and guest detection. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Test
    public void passwordReportsFirstFailingRuleButAsciiWins() {
        // null counts as failing length.
        assertEquals(PasswordRules.RULE_LENGTH, PasswordRules.policyError(null));
        // The four-character string also fails length, upper and digit, yet the ASCII failure
        // caused by the space is reported first.
        assertEquals(PasswordRules.RULE_ASCII, PasswordRules.policyError("ab c"));
        // Eight lower-case letters and a digit pass length, so the missing capital is reported.
        assertEquals(PasswordRules.RULE_UPPER, PasswordRules.policyError("abcdefg1"));
        // 8 + 25 = 33 characters is too long, so the length rule has an upper bound as well as a
        // lower one.
        assertEquals(PasswordRules.RULE_LENGTH, PasswordRules.policyError("Abcdefg1" + "x".repeat(25)));
        assertEquals("", PasswordRules.errorTextKey("Abcdefg1"));
        assertEquals("passwordErrDigit", PasswordRules.errorTextKey("Abcdefgh"));
        // For an empty string, every check in the list is marked not ok; the key labels any
        // assertion failure.
        for (PasswordRules.Check check : PasswordRules.checks("")) assertFalse(check.key, check.ok);
    }

    @Test
    public void emailIsNormalizedThenChecked() {
        // Trims spaces, maps the full-width at sign to '@', and lower-cases the whole address.
        assertEquals("a@b.com", EmailRules.normalize("  A\uFF20B.Com "));
        // Validity is checked after normalising, and a one-letter top-level domain is accepted.
        assertTrue(EmailRules.isValid("A\uFF20b.c"));
        assertFalse(EmailRules.isValid("ann@example"));
        // 4 + 252 = 256 characters, rejected for length alone.
        assertFalse(EmailRules.isValid("a@b." + "c".repeat(252)));
    }

    @Test
    public void failureKindFollowsPrecedence() {
        // Status 51006 decides the kind even when the error key names a disabled account.
        assertEquals(LoginFailure.KIND_SESSION_REVOKED, kind(51006, "ACCOUNT_DISABLED"));
        // The error key matches regardless of case.
        assertEquals(LoginFailure.KIND_CANCEL_PENDING, kind(1, "account_cancel_pending"));
        assertEquals(LoginFailure.KIND_ACCOUNT_DISABLED, kind(1, "ACCOUNT_BANNED"));
        assertEquals(LoginFailure.KIND_IDENTITY_CONFLICT, kind(1, "IDENTITY_ALREADY_LINKED"));
        // Some kinds come from the status alone, with an empty key.
        assertEquals(LoginFailure.KIND_REGISTER_CLOSED, kind(30006, ""));
        assertEquals(LoginFailure.KIND_LOGIN_METHOD_DISABLED, kind(1, "LOGIN_METHOD_DISABLED"));
        // An unmatched status, and a null response, both fall back to provider failure.
        assertEquals(LoginFailure.KIND_PROVIDER_FAILED, kind(50026, ""));
        assertEquals(LoginFailure.KIND_PROVIDER_FAILED, LoginFailure.normalize(null).kind);
        // A network-level response has status 0 and its own kind.
        LoginFailure network = LoginFailure.normalize(ApiResponse.network(null, "u"));
        assertEquals(LoginFailure.KIND_NETWORK_ERROR, network.kind);
        assertEquals(0, network.status);
    }

    @Test
    public void transientFailuresAreRetriedOthersNot() {
        // The REFRESH_RETRY key makes 50026 transient, status 51011 is transient on its own, and
        // so are network failures.
        assertTrue(LoginFailure.isTransient(response(50026, "REFRESH_RETRY")));
        assertTrue(LoginFailure.isTransient(response(51011, "")));
        assertTrue(LoginFailure.isTransient(ApiResponse.network(null, "u")));
        ApiResponse server = response(50026, "");
        assertFalse(LoginFailure.isTransient(server));
        // The same body becomes transient once the HTTP status is 502.
        server.httpStatus = 502;
        assertTrue(LoginFailure.isTransient(server));
        assertFalse(LoginFailure.isTransient(null));
    }

    @Test
    public void localSwitchesSelectMethodsInDeclaredOrder() {
        AppInfo info = new AppInfo();
        // With no switches set, the defaults give email, account and mobile.
        assertEquals("email,account,mobile", names(LoginMethods.order(info)));
        info.put("login_guest", "true");
        info.put("login_google", "0");
        List<LoginMethods.Method> methods = LoginMethods.order(info);
        assertEquals("email,account,guest,mobile", names(methods));
        // Guest is switched on and slots in third with order 3, so order counts from 1; google
        // stays off.
        assertEquals(3, methods.get(2).order);
    }

    @Test
    public void serverListsOverrideSwitchesOrderAndRegistration() {
        AppInfo info = new AppInfo();
        info.put("login_google", "0");
        // A server list overrides the switches: google appears although login_google is "0".
        // Entries are trimmed, and empty ones skipped. facebook_web and facebook_app collapse into
        // one facebook in first place, and apple_login yields nothing.
        info.put("login_methods", " facebook_web, email_login,,google_login,facebook_app,apple_login");
        List<LoginMethods.Method> methods = LoginMethods.order(info);
        assertEquals("facebook,email,google", names(methods));
        // The first listed method is primary with order 1.
        assertTrue(methods.get(0).primary);
        assertEquals(1, methods.get(0).order);
        info.put("login_methods", "");
        // An empty server list means no methods, not a fall back to the switches.
        assertTrue(LoginMethods.order(info).isEmpty());

        // Without register_methods, registration is allowed for any method.
        assertTrue(LoginMethods.registerAllowed(info, "account"));
        info.put("register_methods", "email_login");
        // The name match ignores case, and email_password counts as the email_login entry.
        assertTrue(LoginMethods.registerAllowed(info, "Email_Password"));
        assertFalse(LoginMethods.registerAllowed(info, "account"));
    }

    @Test
    public void guestByFlagElseByEveryIdentity() throws Exception {
        JSONArray guestIds = new JSONArray().put(provider("guest")).put(provider("Visitor"));
        // The is_guest flag decides when present: "1" is a guest, 0 is not, whatever the
        // identities say.
        assertTrue(GuestAccount.isGuest(user("is_guest", "1", guestIds)));
        assertFalse(GuestAccount.isGuest(user("is_guest", 0, guestIds)));
        // Without the flag, a user is a guest only when every identity is a guest or visitor one
        // (case ignored). One e-mail identity, or an empty list, makes the user not a guest.
        assertTrue(GuestAccount.isGuest(user("nick_name", "", guestIds)));
        assertFalse(GuestAccount.isGuest(user("nick_name", "", new JSONArray(guestIds.toString()).put(provider("email")))));
        assertFalse(GuestAccount.isGuest(user("nick_name", "", new JSONArray())));
        assertFalse(GuestAccount.isGuest(null));
    }

    private static String kind(int status, String key) {
        return LoginFailure.normalize(response(status, key)).kind;
    }

    private static ApiResponse response(int status, String key) {
        // Builds the body with string concatenation, so a key containing quotes would break the
        // JSON; "u" fills the URL argument.
        return ApiResponse.parse("{\"status\":" + status + ",\"data\":{\"error_key\":\"" + key + "\"}}", "u");
    }

    private static JSONObject provider(String name) throws Exception {
        return new JSONObject().put("provider", name);
    }

    private static User user(String key, Object value, JSONArray identities) throws Exception {
        return User.fromJson(new JSONObject().put("user_id", "u12ab34cd").put(key, value).put("identities", identities));
    }

    private static String names(List<LoginMethods.Method> methods) {
        List<String> out = new ArrayList<>();
        for (LoginMethods.Method m : methods) out.add(m.name);
        return String.join(",", out);
    }
}
