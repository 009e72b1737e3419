/*
 * Runs ApiClient against a local JDK HttpServer. The server records each form-encoded request and
 * answers with whatever the current reply function returns. setUp points SDK_HOST at this server,
 * so every ApiClient call in the tests goes there. The tests cover retry counts on dropped
 * connections, parsing of non-2xx bodies, a single token refresh on expiry, and a risk challenge
 * that either resends with a clearance or reports a cancel. await drives the asynchronous execute
 * by idling Robolectric's main looper, which only runs posted work when idled.
 */
package com.mivivan.sdk.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.risk.RiskChallenge;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.SaveOptions;
import com.mivivan.sdk.session.SessionManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * A success envelope with status 0, written in the "CODE BODY" form that the handler splits.
     */
    private static final String OK = "200 {\"status\":0,\"message\":\"ok\",\"data\":{}}";

    private HttpServer server;
    /** Every request: its form fields plus ":path" and ":token" (the yxdtoken header). */
    private final List<Map<String, String>> calls = Collections.synchronizedList(new ArrayList<>());
    /** Answers "CODE BODY", or null to drop the connection without a reply. */
    private volatile Function<Map<String, String>, String> reply;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The actual port is read back from getAddress
        // when building SDK_HOST and checking URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            // Splits the body on "&" and then on the first "=". Limit 2 keeps any further "="
            // inside the value, and pairs without a value are skipped.
            for (String pair : read(exchange.getRequestBody()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            form.put(":path", exchange.getRequestURI().getPath());
            // String.valueOf turns a missing header into the text "null", so the tests can compare
            // tokens without null checks.
            form.put(":token", String.valueOf(exchange.getRequestHeaders().getFirst("yxdtoken")));
            calls.add(form);
            String answer = reply.apply(form);
            // A null answer closes the exchange without sending headers, which the client sees as
            // a network error.
            if (answer == null) {
                exchange.close();
                return;
            }
            // The first three characters are the HTTP status and the fourth is a space, so the
            // body starts at index 4. For example, "500 {...}" gives status 500 with the JSON as
            // the body.
            byte[] body = answer.substring(4).getBytes("UTF-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        YxdSdkImpl sdk = YxdSdkImpl.getInstance();
        sdk.applicationOnCreate(RuntimeEnvironment.getApplication());
        // The host ends in "/" and the paths start with "/". The URL check in the non-2xx test
        // expects the joined URL to end with port + "/user/info".
        sdk.getSdkConfig().put("SDK_HOST", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void networkErrorsRetryOnlyTheExtraAttempts() {
        reply = form -> null;
        // retryOnNetworkError(2) adds two extra attempts, so a dropped connection gives 1 + 2 = 3
        // calls. Without it, /user/info gets RetryPolicy's one extra attempt, so 2 calls.
        ApiResponse explicit = ApiClient.post("/pfuzhi/google").retryOnNetworkError(2).executeSync();
        assertTrue(explicit.isNetworkError());
        assertEquals(3, calls.size());
        calls.clear();
        // RetryPolicy: a read path gets one extra attempt.
        ApiClient.post("/user/info").executeSync();
        assertEquals(2, calls.size());
    }

    @Test
    public void non2xxBodyIsParsedWithHttpStatusAndNotRetried() {
        // A 500 reply carrying a JSON envelope is parsed as a business response that keeps both
        // the envelope status and the HTTP status. Unlike a dropped connection, it is sent only
        // once.
        reply = form -> "500 {\"status\":20003,\"message\":\"busy\"}";
        ApiResponse response = ApiClient.post("/user/info").executeSync();
        assertEquals(20003, response.status);
        assertEquals(500, response.httpStatus);
        assertTrue(response.url.endsWith("127.0.0.1:" + server.getAddress().getPort() + "/user/info"));
        assertEquals(1, calls.size());
    }

    @Test
    public void expiredTokenRefreshesOnceAndRetriesWithTheNewToken() throws Exception {
        // Stores a session whose access token is t_old, so the first request goes out with that
        // token.
        SessionManager.get().saveLoginResult(login("t_old"), new SaveOptions().defer());
        String refreshed = "200 {\"status\":0,\"data\":" + login("t_new") + "}";
        // Only t_new is accepted, and any other token gets status 50019. The first call with t_old
        // therefore fails, the client calls /user/login/refresh, and it resends the original
        // request with t_new and the same params. That makes three calls in total.
        reply = form -> {
            if ("/user/login/refresh".equals(form.get(":path"))) return refreshed;
            return "t_new".equals(form.get(":token")) ? OK : "200 {\"status\":50019,\"message\":\"expired\"}";
        };
        ApiResponse response = await(ApiClient.post("/user/nickname/set").param("nickname", "n"));
        assertTrue(response.ok());
        assertEquals(3, calls.size());
        assertEquals("/user/login/refresh", calls.get(1).get(":path"));
        assertEquals("t_new", calls.get(2).get(":token"));
        assertEquals("n", calls.get(2).get("nickname"));
    }

    @Test
    public void riskChallengeResendsWithClearanceOrReportsCancel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean solve = new AtomicBoolean();
        RiskHost host = new RiskHost() {
            @Override public Activity activity() { return activity; }
            @Override public boolean showEmbeddedChallenge(RiskChallenge card, RiskGate.Listener listener) {
                if (solve.get() && "register_email".equals(card.scene)) listener.onComplete("hc_1");
                else listener.onCanceled();
                return true;
            }
        };
        // A request without human_clearance gets status 20008 with a challenge id and scene
        // register_email. The host cancels unless solve is set. So the first run ends canceled
        // after one call, and the second resends once with clearance hc_1 and its original email.
        reply = form -> form.containsKey("human_clearance") ? OK
                : "200 {\"status\":20008,\"data\":{\"challenge_id\":\"ch_1\",\"scene\":\"register_email\"}}";

        ApiResponse canceled = await(ApiClient.post("/user/register/email/begin").skipAccessToken().risk(host));
        assertTrue(canceled.riskCanceled);
        assertEquals(1, calls.size());

        calls.clear();
        solve.set(true);
        ApiResponse cleared = await(ApiClient.post("/user/register/email/begin")
                .param("email", "a@b.c").skipAccessToken().risk(host));
        assertTrue(cleared.ok());
        assertEquals(2, calls.size());
        assertEquals("hc_1", calls.get(1).get("human_clearance"));
        assertEquals("a@b.c", calls.get(1).get("email"));
    }

    /** Runs execute(), idling the main looper until the callback came; asserts it came on main. */
    private static ApiResponse await(ApiClient.Request request) throws InterruptedException {
        // Blocks only this test thread. The callback stores the response and records whether it
        // ran on the main looper.
        AtomicReference<ApiResponse> result = new AtomicReference<>();
        AtomicBoolean onMain = new AtomicBoolean();
        request.execute(response -> {
            onMain.set(Looper.myLooper() == Looper.getMainLooper());
            result.set(response);
        });
        // Polls for up to 20 seconds, idling the main looper each round so callbacks posted to it
        // run, with a 5 ms sleep for the server and worker threads. If time runs out, onMain is
        // still false and the assertion fails with its message.
        long deadline = System.currentTimeMillis() + 20_000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("callback on the main thread", onMain.get());
        return result.get();
    }

    private static JSONObject login(String token) throws Exception {
        // expire_in and refresh_expire_in are absolute Unix seconds an hour ahead; for example,
        // 1,000,000 now gives 1,003,600. The saved token is therefore not expired by time, and
        // only the server's 50019 reply marks it stale.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        return new JSONObject().put("user_id", "u_1").put("session_id", "s_1").put("yxdtoken", token)
                .put("refresh_token", "r_1").put("expire_in", inAnHour).put("refresh_expire_in", inAnHour);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4 KB chunks until read returns -1 at end of stream. Since the test is n > 0, a
        // zero-byte read would also end the loop.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
