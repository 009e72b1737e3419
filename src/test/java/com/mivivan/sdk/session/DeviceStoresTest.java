/*
 * Exercises the on-device stores of the session package: remembered accounts (DeviceAccounts),
 * saved sessions (DeviceSessions), pending account deletions (AccountCancellations), and the last
 * login e-mail (EmailRules). Each test builds login payloads with the small JSON helpers at the
 * bottom, stores them, and reads back what a later login or switch screen would see. All stores
 * share the app scope set in attach, and one test shows that an app group id moves them to a
 * separate scope.
 */
package com.mivivan.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.core.Prefs;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.core.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the device remembers across logins: accounts, sessions, pending deletions, last e-mail. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStoresTest {

    @Before
    public void attach() {
        // Runs before each test. It sets app id "app1", which also appears in the session pref key
        // checked later. It removes any group id so every store starts in the per-app scope.
        Sdk.get().attachApplication(RuntimeEnvironment.getApplication(), null);
        Sdk.get().setApp("app1", "k");
        Sdk.get().appInfo().remove("app_group_id");
    }

    @Test
    public void rememberedProviderIsTheAttemptedBoundOneElseTheBestBound() throws Exception {
        // The attempted method email_password selects the e-mail provider, which is bound here
        // through the "mail" identity. So the provider is "email" and the address keeps its case
        // as stored.
        JSONArray ids = new JSONArray().put(identity("account", "acc1")).put(identity("mail", "Ann@x.com"));
        DeviceAccounts.remember(login("u1", ids).put("login_method", "email_password"), null, null);
        DeviceAccount email = DeviceAccounts.find("u1");
        assertEquals("email", email.provider);
        assertEquals("Ann@x.com", email.email);

        JSONArray guestAndGoogle = new JSONArray().put(identity("visitor", "g1")).put(identity("google", "gg"));
        // "refresh" names no provider, so the best bound identity is chosen: google wins over
        // visitor.
        DeviceAccounts.remember(login("u2", guestAndGoogle).put("login_method", "refresh"), null, null);
        assertEquals("google", DeviceAccounts.find("u2").provider);
        assertEquals("gg", DeviceAccounts.find("u2").account);

        // Three accounts are remembered, but only two are switchable: u3, whose only identity is a
        // guest one, is left out.
        DeviceAccounts.remember(login("u3", new JSONArray().put(identity("guest", "g3"))), null, null);
        assertEquals(2, DeviceAccounts.listSwitchable().size());
        // A provider the store does not know falls back to "account".
        assertEquals("account", DeviceAccounts.normalizeProvider("twitter"));
    }

    @Test
    public void rememberingAgainKeepsOneEntryAndForgetDropsIt() throws Exception {
        DeviceAccounts.remember(login("u1", new JSONArray()).put("nick_name", "Old"), null, null);
        DeviceAccounts.remember(login("u2", new JSONArray()), null, null);
        // Remembering u1 again replaces its entry in place, leaving two entries, and the newer
        // nick_name becomes the display name.
        DeviceAccounts.remember(login("u1", new JSONArray()).put("nick_name", "New"), null, null);
        assertEquals(2, DeviceAccounts.list().size());
        assertEquals("New", DeviceAccounts.find("u1").displayName);
        DeviceAccounts.forget("u1");
        assertNull(DeviceAccounts.find("u1"));
        assertNotNull(DeviceAccounts.find("u2"));
    }

    @Test
    public void storesAreScopedByAppGroup() throws Exception {
        DeviceAccounts.remember(login("u1", new JSONArray()), null, null);
        // With a group id set, the scope becomes the group, and accounts remembered under the app
        // scope are not visible.
        Sdk.get().appInfo().put("app_group_id", "grp");
        assertEquals("grp", DeviceAccounts.storageScope());
        assertTrue(DeviceAccounts.list().isEmpty());
        // Removing the group id brings back the app-scoped list untouched.
        Sdk.get().appInfo().remove("app_group_id");
        assertEquals(1, DeviceAccounts.list().size());
    }

    @Test
    public void sessionIsUsableUntilRefreshExpiryAndDroppedAfter() throws Exception {
        long now = System.currentTimeMillis();
        DeviceSessions.remember(User.fromJson(session("u1", "r1", now + 3_600_000)));
        // A later save with an empty refresh token keeps the earlier token "r1" rather than
        // overwriting it.
        DeviceSessions.remember(User.fromJson(session("u1", "", now + 3_600_000)));
        assertEquals("r1", DeviceSessions.get("u1").refreshToken);

        DeviceSessions.Entry expired = new DeviceSessions.Entry();
        expired.sessionId = "s";
        expired.refreshToken = "r2";
        expired.refreshExpireIn = now - 1;
        // restore ignores an entry whose refresh expiry (now minus 1 ms) has passed, so r1
        // survives.
        DeviceSessions.restore("u1", expired);
        assertEquals("r1", DeviceSessions.get("u1").refreshToken);

        // Saving a session that has already expired drops the user's entry. With no entries left,
        // the whole pref key is removed, not stored as empty.
        DeviceSessions.remember(User.fromJson(session("u1", "r3", now - 1)));
        assertNull(DeviceSessions.get("u1"));
        assertNull(Prefs.get("gwpass.deviceSessions.v1.app1"));
    }

    @Test
    public void pendingDeletionIsRememberedUntilDueAndCleared() throws Exception {
        // Due one day ahead, in seconds: 86,400 s.
        long dueSeconds = System.currentTimeMillis() / 1000 + 86_400;
        User ann = User.fromJson(login("u1", new JSONArray().put(identity("email", "Ann@X.com")))
                .put("login_method", "mail").put("email", "ann@x.com"));
        // The entry keeps the user's identities: one here.
        JSONObject entry = AccountCancellations.remember(new JSONObject().put("account_cancel_due_time", dueSeconds), ann);
        assertEquals(1, entry.getJSONArray("identities").length());
        // dueTimeMillis turns seconds into milliseconds, so the due time times 1000.
        assertEquals(dueSeconds * 1000, AccountCancellations.dueTimeMillis(entry.getLong("account_cancel_due_time")));
        assertEquals(1, AccountCancellations.list().size());
        long cancelSeconds = System.currentTimeMillis() / 1000;   // a cancel time in seconds and no due time
        // With only a cancel time, the due time is derived as the cancel time plus 15 days. For
        // example, cancelSeconds*1000 + 15*86,400,000 = cancelSeconds*1000 + 1,296,000,000 ms.
        // Remembering u1 again replaces its entry.
        entry = AccountCancellations.remember(new JSONObject().put("account_cancel_time", cancelSeconds), ann);
        assertEquals(cancelSeconds * 1000 + 15 * 86_400_000L, entry.getLong("account_cancel_due_time"));

        User bob = User.fromJson(login("u2", new JSONArray()).put("account", "bob"));
        // A null server answer still records a user who has an account name.
        assertNotNull(AccountCancellations.remember(null, bob));
        // A due time of 1000 seconds, long past, is not recorded, and null is returned.
        assertNull(AccountCancellations.remember(new JSONObject().put("account_cancel_due_time", 1000), bob));
        // A user with no identities and no account gives nothing to record.
        assertNull(AccountCancellations.remember(null, User.fromJson(login("u3", new JSONArray()))));
        // u1 (stored twice, kept once) and bob.
        assertEquals(2, AccountCancellations.list().size());

        AccountCancellations.clear("u1");
        assertEquals("u2", AccountCancellations.list().get(0).getString("user_id"));
        // A negative due time maps to 0.
        assertEquals(0, AccountCancellations.dueTimeMillis(-5));
    }

    @Test
    public void lastLoginEmailIsNormalizedAndKeptOnInvalidSave() {
        // Saving trims and lower-cases the address. The invalid save after it returns false and
        // leaves the stored value as it was.
        assertTrue(EmailRules.saveLastLoginEmail(" Ann@Example.COM "));
        assertFalse(EmailRules.saveLastLoginEmail("not-an-email"));
        assertEquals("ann@example.com", EmailRules.readLastLoginEmail());
    }

    /**
     * Minimal login payload: a user id and an identities array, which callers extend with put.
     */
    private static JSONObject login(String userId, JSONArray identities) throws Exception {
        return new JSONObject().put("user_id", userId).put("identities", identities);
    }

    private static JSONObject identity(String provider, String account) throws Exception {
        return new JSONObject().put("provider", provider).put("account", account);
    }

    /**
     * Builds a session payload whose session id is derived from the user id and whose refresh
     * expiry is an absolute time in milliseconds.
     */
    private static JSONObject session(String userId, String refreshToken, long refreshExpireIn) throws Exception {
        return new JSONObject().put("user_id", userId).put("session_id", "s_" + userId)
                .put("refresh_token", refreshToken).put("refresh_expire_in", refreshExpireIn);
    }
}
