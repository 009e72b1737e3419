package com.mivivan.sdk.risk;

import android.app.Activity;
import android.text.TextUtils;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.net.ApiCallback;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.utils.YxdLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Anti-fraud Turnstile challenge coordinator: shows the challenge widget for a backend-issued challenge and
 * verifies the minted token against the backend, which answers with a {@code human_clearance}.
 */
public final class RiskGate {
    private static final String TAG = "RiskGate";

    // Upper bound for the user to solve the challenge.
    private static final long CHALLENGE_TIMEOUT_MS = 5 * 60_000L;
    private static final String VERIFY_URL = "/security/risk/turnstile/verify";

    /** At most ONE challenge at a time. */
    private static volatile String pendingChallengeId;
    /** Result sink of the pending challenge. */
    private static volatile Result pendingResult;

    private RiskGate() {}

    /** Whether Turnstile challenges are enabled in the app info. */
    public static boolean enabled() {
        return Sdk.get().appInfo().turnstileEnabled();
    }

    /** The configured Turnstile mode. */
    public static String mode() {
        return Sdk.get().appInfo().turnstileMode();
    }

    /** Whether the given challenge is the one currently pending. */
    public static boolean hasChallenge(String challengeId) {
        // A null id never matches, even when nothing is pending.
        return challengeId != null && challengeId.equals(pendingChallengeId);
    }

    /**
     * BLOCKING challenge exchange: shows the widget on the main thread (embedded by the host if it can,
     * otherwise in a {@link TurnstileCardDialog}) and waits for its outcome, at most
     * {@link #CHALLENGE_TIMEOUT_MS}. Must be called off the main thread. Returns a {@link Result} - check
     * {@code clearance != null} before retrying.
     */
    public static Result challengeBlocking(RiskHost host, String challengeId, String scene) {
        // The listener fills this on the main thread before countDown. await returning makes those
        // writes visible here.
        Result result = new Result();
        if (TextUtils.isEmpty(challengeId) || host == null) {
            result.failure = "challenge_id missing";
            return result;
        }
        // A second challenge while one is pending fails at once rather than queuing.
        synchronized (RiskGate.class) {
            if (pendingChallengeId != null) {
                result.failure = "challenge in progress";
                return result;
            }
            pendingChallengeId = challengeId;
            pendingResult = result;
        }
        // One count, so whichever listener callback fires first releases the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        final Listener listener = new Listener() {
            @Override public void onComplete(String tt) {
                result.clearance = tt;
                finish();
            }
            @Override public void onCanceled() {
                result.canceled = true;
                finish();
            }
            @Override public void onFailed(String reason) {
                result.failure = reason;
                finish();
            }
            // Only the owning challenge clears the pending state.
            private void finish() {
                // After a timeout the pending id is null or belongs to a newer challenge, so a
                // late callback leaves it alone. countDown on a released latch does nothing.
                if (challengeId.equals(pendingChallengeId)) {
                    pendingChallengeId = null;
                    pendingResult = null;
                }
                latch.countDown();
            }
        };
        // mode() is read on the calling thread before switching to main.
        final RiskChallenge card = new RiskChallenge(challengeId, scene, mode());
        Sdk.get().runOnMain(() -> {
            Activity activity = host.activity();
            if (activity == null || activity.isFinishing()) {
                // Failing through the listener clears the pending state and releases the wait
                // immediately.
                listener.onFailed("activity unavailable");
                return;
            }
            boolean embedded = false;
            try {
                // A host that throws is treated as not embedded and gets the SDK dialog.
                embedded = host.showEmbeddedChallenge(card, listener);
            } catch (Exception e) {
                YxdLog.LogErr(TAG, "embedded challenge failed: " + e);
            }
            if (!embedded) {
                new TurnstileCardDialog(activity, card, listener).show();
            }
        });
        try {
            // On timeout the pending state is cleared here so a new challenge can start.
            if (!latch.await(CHALLENGE_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                result.failure = "challenge timeout";
                pendingChallengeId = null;
                pendingResult = null;
            }
        } catch (InterruptedException ie) {
            result.failure = "interrupted";
        }
        return result;
    }

    /**
     * Posts the minted Turnstile token to the verify endpoint, without access token or refresh retry;
     * reports the returned {@code human_clearance} or the failure message.
     */
    public static void verify(String challengeId, String tt, String scene, VerifyCallback callback) {
        ApiClient.post(VERIFY_URL)
                .param("challenge_id", challengeId)
                .param("turnstile_token", tt)
                .param("scene", scene == null ? "" : scene)
                .skipAccessToken().skipRefreshRetry()
                .retryOnNetworkError(1)
                .execute(new ApiCallback() {
                    @Override public void onResult(ApiResponse resp) {
                        // A clearance is taken only from an ok response, and an empty one counts
                        // as failure.
                        String clearance = resp.ok() ? resp.str("human_clearance") : "";
                        if (!TextUtils.isEmpty(clearance)) {
                            callback.onVerified(clearance);
                        } else {
                            // A fixed message is used when the server sends none.
                            callback.onFailed(TextUtils.isEmpty(resp.message) ? "turnstile verify failed" : resp.message);
                        }
                    }
                });
    }

    public interface VerifyCallback {
        void onFailed(String reason);
        void onVerified(String clearance);
    }

    /**
     * Outcome of {@link #challengeBlocking}: {@link #clearance} on success, {@link #canceled} when the user
     * closed the widget, {@link #failure} otherwise.
     */
    public static final class Result {
        public String clearance;
        public String failure;
        public boolean canceled;
    }

    /** Challenge result sink. */
    public interface Listener {
        void onComplete(String clearance);
        void onCanceled();
        void onFailed(String reason);
    }
}
