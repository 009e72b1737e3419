package com.mivivan.sdk.net;

import android.text.TextUtils;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.model.RequestTree;
import com.mivivan.sdk.risk.RiskGate;
import com.mivivan.sdk.risk.RiskHost;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form-encoded POST client for the SDK API. Paths are relative to the SDK host, which is read on
 * every attempt, so the backup host applies as soon as InitMgr switches to it.
 */
public final class ApiClient {
    private static final String CLASS_NAME = "ApiClient";
    /**
     * Expired access token: on a request that carried the token, refreshed once, then sent again
     * with the new token. 51006 (revoked session) is final and never refreshed.
     */
    private static final int STATUS_TOKEN_EXPIRED = 50019;
    private static final int DEFAULT_TIMEOUT = 30000;

    private ApiClient() {
    }

    public static Request post(String path) {
        return new Request(path);
    }

    /** Mutating builder: every setter changes this request and returns it. */
    public static final class Request {
        private final String path;
        private final Map<String, String> params = new HashMap<>();
        private Auth auth;
        private boolean skipToken;
        private boolean skipRefresh;
        private boolean quiet;
        private int retries = -1;
        private int timeout = DEFAULT_TIMEOUT;
        private RiskHost riskHost;

        private Request(String path) {
            this.path = path;
        }

        public Request param(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Request params(Map<String, ?> values) {
            if (values != null) {
                for (Map.Entry<String, ?> entry : values.entrySet()) {
                    if (entry.getValue() != null) params.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return this;
        }

        public Request auth(Auth auth) {
            this.auth = auth;
            return this;
        }

        public Request skipAccessToken() {
            skipToken = true;
            return this;
        }

        public Request skipRefreshRetry() {
            skipRefresh = true;
            return this;
        }

        /** Extra attempts after a transport failure; replaces RetryPolicy's count. */
        public Request retryOnNetworkError(int times) {
            retries = times;
            return this;
        }

        public Request timeout(int millis) {
            timeout = millis;
            return this;
        }

        /** Keeps URL and body out of the log (tickets, launch ids). */
        public Request quiet() {
            quiet = true;
            return this;
        }

        public Request risk(RiskHost host) {
            riskHost = host;
            return this;
        }

        /** Runs on a worker thread and delivers exactly one response on the main thread. */
        public void execute(ApiCallback callback) {
            // Sdk.io() grows as needed, so a worker may block on refreshOnce or a risk challenge.
            Sdk.get().runOnIo(() -> {
                ApiResponse response = executeSync();
                Sdk.get().runOnMain(() -> callback.onResult(response));
            });
        }

        /** Blocks the calling thread, which must not be the main thread. Never returns null. */
        public ApiResponse executeSync() {
            Auth current = auth != null ? auth : SessionManager.get().captureAuth();
            ApiResponse response = send(current);
            SessionManager session = SessionManager.get();
            if (response.status == STATUS_TOKEN_EXPIRED && !skipRefresh && !skipToken
                    && session.refreshOnce(session.user().refreshToken())) {
                current = current.withToken(session.user().token());
                response = send(current);
            }
            if (riskHost != null && response.isRiskChallenge()) {
                RiskGate.Result result = RiskGate.challengeBlocking(riskHost,
                        response.str("challenge_id"), response.str("scene"));
                if (result.clearance != null) {
                    // Same params again; RetryPolicy gives such requests no network retries.
                    params.put("human_clearance", result.clearance);
                    return send(current);
                }
                response.riskCanceled = result.canceled;
                response.riskFailed = !result.canceled;
                if (TextUtils.isEmpty(response.message) && result.failure != null) response.message = result.failure;
            }
            return response;
        }

        private ApiResponse send(Auth current) {
            int extra = retries >= 0 ? retries : RetryPolicy.retriesFor(path, params);
            ApiResponse response = attempt(current);
            // Only transport failures (no HTTP reply) are retried.
            for (int i = 0; i < extra && response.httpStatus == 0; i++) {
                response = attempt(current);
            }
            return response;
        }

        private ApiResponse attempt(Auth current) {
            String host = YxdSdkImpl.getInstance().getHost();
            String url = (host.endsWith("/") ? host.substring(0, host.length() - 1) : host) + path;
            HttpURLConnection conn = null;
            try {
                // Common fields under the caller's, signed again on every attempt.
                RequestTree tree = new RequestTree();
                for (Map.Entry<String, String> entry : params.entrySet()) tree.put(entry.getKey(), entry.getValue());
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> entry : tree.signMap().entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                if (!quiet) YxdLog.LogInfo(CLASS_NAME, "post " + url + " " + form);
                // Encrypted mode as HttpPostUtil: whole form encrypted, JSON content type, x-appid.
                boolean encrypt = YxdSdkImpl.getInstance().isEncrypt();
                String key = YxdSdkImpl.getInstance().getSdkConfig().getEncryptKey();
                byte[] body = (encrypt ? SdkUtil.encrypt(key, form.toString()) : form.toString()).getBytes("UTF-8");
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                // Fixed length also stops the JDK from silently re-sending a failed POST.
                conn.setFixedLengthStreamingMode(body.length);
                conn.setRequestProperty("Content-Type", encrypt ? "application/json" : "application/x-www-form-urlencoded");
                if (encrypt) conn.setRequestProperty("x-appid", current.appId);
                if (!skipToken && !TextUtils.isEmpty(current.token)) conn.setRequestProperty("yxdtoken", current.token);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
                int code = conn.getResponseCode();
                String text = read(code < 400 ? conn.getInputStream() : conn.getErrorStream());
                if (encrypt && !TextUtils.isEmpty(text)) text = SdkUtil.decrypt(key, text);
                if (!quiet) YxdLog.LogInfo(CLASS_NAME, "http " + code + " " + url + " " + text);
                ApiResponse response = ApiResponse.parse(text, url);
                response.httpStatus = code;
                return response;
            } catch (Exception e) {
                if (!quiet) YxdLog.LogErr(CLASS_NAME, "post " + url + " failed: " + e);
                return ApiResponse.network(e, url);
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        private static String read(InputStream in) throws IOException {
            if (in == null) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        }
    }
}
