/*
 * Runs the SDK's NFT flow. openHub and start post to the main Handler, check that NFT is enabled
 * and that the logged-in user matches the role context, then either show the Hub page or POST
 * /nft/launch with a launch_id. onResult classifies each response through NftRules and then
 * retries after a delay, opens the exchange container when the launch is ready, or shows a
 * localized alert through fail. One shared instance holds the launch context (launch_id, identity
 * snapshot, creation time) plus the running, exchangeOpen and returnArmed flags and a generation
 * counter; clear bumps the counter so pending callbacks from older attempts stop. When the
 * exchange closes or the host resumes, handleReturn emits a return event and may reopen the Hub
 * with that launch's result.
 */
package com.mivivan.sdk.nft;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mivivan.sdk.core.AppInfo;
import com.mivivan.sdk.core.Locales;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.i18n.I18n;
import com.mivivan.sdk.listeners.ISDKListener;
import com.mivivan.sdk.net.ApiClient;
import com.mivivan.sdk.net.ApiResponse;
import com.mivivan.sdk.pay.HostedCheckoutDialog;
import com.mivivan.sdk.session.SessionManager;
import com.mivivan.sdk.ui.LoadingOverlay;
import com.mivivan.sdk.ui.account.NftAlertDialog;
import com.mivivan.sdk.utils.YxdLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SDK-owned NFT entry. {@link #openHub} shows the NFT Hub page and falls back to
 * {@link #start} when the Hub URL can't be resolved; {@link #start} runs one launch
 * attempt at a time and opens the exchange once the server reports it ready.
 */
public final class NftLauncher
{
    private static final String TAG = "NftLauncher";
    /**
     * The single shared instance holds all launch state, so every caller of get() sees the same
     * context and flags.
     */
    private static final NftLauncher INSTANCE = new NftLauncher();

    public static final String EV_OPENING = "nft.opening";
    public static final String EV_OPENED = "nft.opened";
    public static final String EV_OPEN_FAILED = "nft.open_failed";
    public static final String EV_RETURNED = "nft.returned";
    public static final String EV_EARN_CLICK = "nft.earn_click";

    /**
     * Bound to the main looper; openHub, start, exchange-close callbacks and delayed retries all
     * run through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ISDKListener listener;

    /**
     * Null means there is no launch context: sameIdentity and contextAlive both return false, and
     * emit leaves out the launch fields.
     */
    private String launchId;
    private String appId;
    private String userId;
    private String serverId;
    private String roleId;
    /**
     * Taken from elapsedRealtime so wall-clock changes don't matter; contextAlive drops the
     * context once it is older than RETURN_CONTEXT_TTL_MS (30 minutes).
     */
    private long createdAt;
    /**
     * Set whenever a launch starts. A retry keeps the same launch_id only while this is set and
     * the identity is unchanged. It is cleared on NEW_ID errors, on expiry and once a ready
     * response has been served.
     */
    private boolean reuseLaunchId;

    /**
     * Guards against overlapping launches: openHubOnMain and startOnMain both return early while
     * it is set.
     */
    private boolean running;
    /**
     * While set, onHostResumed ignores resumes, because the close callback handles the return.
     */
    private boolean exchangeOpen;
    /**
     * Set only after the exchange actually opened; handleReturn does nothing while it is false.
     */
    private boolean returnArmed;
    /**
     * Each attempt captures this value. A mismatch in onResult or in a delayed retry means clear()
     * ran since then, so that result is dropped.
     */
    private int generation;

    // launch_ids the Hub reported as settled; these don't reopen the Hub on return.
    private final Set<String> settledLaunches = new HashSet<>();

    private NftLauncher() {}

    public static NftLauncher get()
    {
        return INSTANCE;
    }

    public void setListener(ISDKListener listener)
    {
        this.listener = listener;
    }

    /**
     * NFT availability and token identity, always serialized as a JSON object (never throws).
     */
    public String info()
    {
        AppInfo app = Sdk.get().appInfo();
        JSONObject json = new JSONObject();
        try
        {
            // available is true exactly when availability() returns null. If a put throws, the
            // fields added so far are still returned.
            json.put("available", availability() == null)
                .put("tokenName", app == null ? "" : app.get("nft_token_name"))
                .put("tokenIcon", app == null ? "" : app.get("nft_token_icon"));
        }
        catch (Exception ignored)
        {
        }
        return json.toString();
    }

    /** The entry label from the configured token name — no network call here. */
    private String label()
    {
        AppInfo app = Sdk.get().appInfo();
        String token = app == null ? "" : app.get("nft_token_name");
        // Falls back to the generic entry text when no token name is configured.
        return TextUtils.isEmpty(token)
            ? I18n.t("floatNft")
            : I18n.t("floatNftToken", "token", token);
    }

    /**
     * Cheap config/environment classifier; null when NFT is usable, otherwise
     * {@code NFT_DISABLED} (config off or no logged-in user).
     */
    private String availability()
    {
        AppInfo app = Sdk.get().appInfo();
        // Both a disabled config and a missing login map to the same NFT_DISABLED code.
        if (app == null || !app.isEnabled("nft_enabled"))
        {
            return "NFT_DISABLED";
        }
        if (SessionManager.get().user().isEmpty())
        {
            return "NFT_DISABLED";
        }
        return null;
    }

    /** The identity snapshot, or null when any part is missing or doesn't match the role context. */
    private String[] identity()
    {
        SessionManager session = SessionManager.get();
        JSONObject role = session.roleContext();
        AppInfo app = Sdk.get().appInfo();
        // app_id comes from app info and falls back to the role context's appId when it is empty.
        String appId = app == null ? "" : Sdk.get().appInfo().get("app_id");
        if (TextUtils.isEmpty(appId))
        {
            appId = role.optString("appId");
        }
        String userId = session.user().isEmpty() ? "" : session.user().userId();
        // The app info and the session must agree with the role context. For example, app_id "a1"
        // with a role appId of "a2" yields null, and the caller shows nftErrRole.
        boolean complete = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(userId)
            && appId.equals(role.optString("appId")) && userId.equals(role.optString("userId"))
            && !TextUtils.isEmpty(role.optString("serverId"))
            && !TextUtils.isEmpty(role.optString("roleId"));
        // The order appId, userId, serverId, roleId is the one sameIdentity and showHub index
        // into.
        return complete
            ? new String[] {appId, userId, role.optString("serverId"), role.optString("roleId")}
            : null;
    }

    /** The current return context is bound to the exact identity it started with. */
    private boolean sameIdentity(String[] ids)
    {
        // Returns false when there is no launch context, so after clear() onResult treats any
        // result as an identity change.
        return ids != null && launchId != null
            && ids[0].equals(appId) && ids[1].equals(userId)
            && ids[2].equals(serverId) && ids[3].equals(roleId);
    }

    /** Drop any pending return context and stale callbacks. */
    public void clear()
    {
        launchId = null;
        reuseLaunchId = false;
        returnArmed = false;
        // Incrementing invalidates every callback that captured the old value.
        generation++;
    }

    private boolean contextAlive()
    {
        if (launchId == null)
        {
            return false;
        }
        // An expired TTL or a changed identity drops the whole context through clear(), so a later
        // return is ignored.
        if (SystemClock.elapsedRealtime() - createdAt > NftRules.RETURN_CONTEXT_TTL_MS
            || !sameIdentity(identity()))
        {
            clear();
            return false;
        }
        return true;
    }

    private void emit(String event, String errorCode)
    {
        // Reads the listener once, so the null check and the call use the same object.
        ISDKListener target = listener;
        if (target == null)
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject();
            // Launch fields are added only while a context exists; after clear() only error_code
            // is sent.
            if (launchId != null)
            {
                json.put("launch_id", launchId)
                    .put("server_id", serverId)
                    .put("role_id", roleId);
            }
            if (errorCode != null)
            {
                json.put("error_code", errorCode);
            }
            target.nftEvent(event, json.toString());
        }
        catch (Exception e)
        {
            // Listener exceptions are logged and swallowed so the launch flow continues.
            YxdLog.LogErr(TAG, "host nftEvent failed: " + e);
        }
    }

    /**
     * Open the NFT Hub page on the host activity — the floating panel's entry.
     */
    public void openHub(final Activity activity)
    {
        main.post(() -> openHubOnMain(activity));
    }

    private void openHubOnMain(Activity activity)
    {
        if (running || activity == null)
        {
            return;
        }
        String[] ids = identity();
        if (ids == null)
        {
            NftAlertDialog.show(activity, I18n.t("nftErrRole"), null, null);
            return;
        }
        // When the Hub URL can't be resolved, this goes straight to a fresh launch with
        // reuse=false.
        if (!showHub(activity, ids, null))
        {
            startOnMain(activity, false);
        }
    }

    /** Build + show the Hub page; returns false when the URL can't be resolved. */
    private boolean showHub(final Activity activity, String[] ids, String resultLaunchId)
    {
        String locale = Locales.loginLocale(Sdk.get().context());
        String url = NftHubDialog.pageUrl(locale);
        if (TextUtils.isEmpty(url))
        {
            return false;
        }
        JSONObject identity = new JSONObject();
        try
        {
            AppInfo app = Sdk.get().appInfo();
            identity.put("appId", ids[0]).put("userId", ids[1])
                .put("serverId", ids[2]).put("roleId", ids[3])
                .put("locale", locale)
                .put("brand", app == null ? "" : app.get("brand"));
            // Present only when the Hub is reopened after a return, so the page can show that
            // launch's result.
            if (!TextUtils.isEmpty(resultLaunchId))
            {
                identity.put("resultLaunchId", resultLaunchId);
            }
        }
        catch (Exception ignored)
        {
        }
        NftHubDialog.show(activity, url, identity, new NftHubDialog.Listener()
        {
            @Override
            public void onLaunch()
            {
                // A launch from the Hub passes reuse=false, which always mints a new launch_id.
                start(activity, false);
            }

            @Override
            public void onEarn(JSONObject detail)
            {
                emitRaw(EV_EARN_CLICK, detail);
            }

            @Override
            public void onSettled(String settledLaunchId)
            {
                if (!TextUtils.isEmpty(settledLaunchId))
                {
                    // Recorded so handleReturn won't reopen the Hub for this launch. Entries are
                    // never removed.
                    settledLaunches.add(settledLaunchId);
                }
            }
        });
        return true;
    }

    private void emitRaw(String event, JSONObject json)
    {
        ISDKListener target = listener;
        if (target == null)
        {
            return;
        }
        try
        {
            // A null detail is sent as "{}".
            target.nftEvent(event, json == null ? "{}" : json.toString());
        }
        catch (Exception e)
        {
            YxdLog.LogErr(TAG, "host nftEvent failed: " + e);
        }
    }

    /**
     * Begin (or retry, when {@code reuse}) an NFT launch. A second call while one runs is a
     * no-op. On ready, the exchange opens in a host container; failures surface a localized
     * alert, with a retry where the error allows one.
     */
    public void start(final Activity activity, final boolean reuse)
    {
        main.post(() -> startOnMain(activity, reuse));
    }

    private void startOnMain(final Activity activity, final boolean reuse)
    {
        if (running || activity == null)
        {
            return;
        }
        String env = availability();
        if (env != null)
        {
            // An unavailable environment gets no retry button.
            fail(activity, env, false);
            return;
        }
        final String[] ids = identity();
        if (ids == null)
        {
            NftAlertDialog.show(activity, I18n.t("nftErrRole"), null, null);
            return;
        }
        // A new launch_id is made unless this is a retry, the previous launch allows reuse and the
        // identity is unchanged. For example, a retry after RATE_LIMITED keeps the id, but after
        // LAUNCH_EXPIRED reuseLaunchId is false and a new id is made.
        if (!reuse || !reuseLaunchId || !sameIdentity(ids))
        {
            launchId = NftRules.uuidV4();
            this.appId = ids[0];
            this.userId = ids[1];
            this.serverId = ids[2];
            this.roleId = ids[3];
            createdAt = SystemClock.elapsedRealtime();
        }
        // Arms reuse for a possible retry. returnArmed stays false until the exchange really
        // opens.
        reuseLaunchId = true;
        returnArmed = false;
        running = true;
        emit(EV_OPENING, null);
        LoadingOverlay.showLoading(I18n.t("nftConnecting"));
        final long startedAt = SystemClock.elapsedRealtime();
        final int gen = generation;
        // attemptNo 0 is the first request; nextDelay uses it to index RETRY_DELAYS_MS.
        attempt(activity, 0, startedAt, gen);
    }

    /** One launch POST; recurses on retryable outcomes within the 60 s window. */
    private void attempt(final Activity activity, final int attemptNo, final long startedAt,
        final int gen)
    {
        Map<String, String> params = new HashMap<>();
        params.put("protocol_version", "1");
        params.put("launch_id", launchId);
        params.put("server_id", serverId);
        params.put("role_id", roleId);
        params.put("locale", NftRules.normalizeLocale(Locales.loginLocale(Sdk.get().context())));
        params.put("client_kind", "android");

        // Client-level network retries are turned off; retries come only from NftRules.nextDelay
        // inside the 60 s budget.
        ApiClient.post("/nft/launch")
            .params(params)
            .timeout(NftRules.REQUEST_TIMEOUT_MS)
            .retryOnNetworkError(0)
            .quiet()
            .execute(resp -> onResult(activity, resp, attemptNo, startedAt, gen));
    }

    private void onResult(Activity activity, ApiResponse resp, int attemptNo, long startedAt, int gen)
    {
        // A newer attempt owns the flow, or the identity changed: go quiet.
        if (gen != generation || !sameIdentity(identity()))
        {
            // Also drops the launch context, so a stale launch_id is never reused.
            running = false;
            LoadingOverlay.hideLoading();
            clear();
            return;
        }
        JSONObject data = resp.data;
        String status = data == null ? null : data.optString("status", null);
        boolean openUrl = data != null && !TextUtils.isEmpty(data.optString("open_url"));
        String errKey = resp.errorKey;
        int httpStatus = resp.details == null ? 0 : resp.details.optInt("http_status", 0);
        long retryAfterMs = resp.details == null ? 0L : resp.details.optLong("retry_after_ms", 0L);
        // For example, status 0 with "ready" and an open_url is ready. Status 51018 with error key
        // "rate_limited" becomes RATE_LIMITED after upper-casing, and is retryable.
        NftRules.Outcome outcome = NftRules.classify(resp.isNetworkError(), resp.status, status,
            openUrl, errKey, httpStatus, retryAfterMs);
        if (outcome.ready())
        {
            running = false;
            LoadingOverlay.hideLoading();
            openReady(activity, data);
            return;
        }
        // Worked values: attemptNo 0 with no hint gives 2000 ms. attemptNo 2 with 55000 ms elapsed
        // gives -1, because 55000+8000 exceeds 60000. attemptNo 5 always gives -1.
        long delay = NftRules.nextDelay(outcome, attemptNo,
            SystemClock.elapsedRealtime() - startedAt);
        if (delay >= 0)
        {
            main.postDelayed(() -> {
                // If clear() ran during the wait, the chain is abandoned and the running flag and
                // overlay are released.
                if (gen == generation)
                {
                    attempt(activity, attemptNo + 1, startedAt, gen);
                }
                else
                {
                    running = false;
                    LoadingOverlay.hideLoading();
                }
            }, delay);
            return;
        }
        running = false;
        LoadingOverlay.hideLoading();
        // Codes outside NEW_ID (LAUNCH_EXPIRED, IDEMPOTENCY_CONFLICT, CONFIG_MISMATCH,
        // LOGIN_REQUIRED) keep the id, so the alert's retry reuses it.
        if (!outcome.keepsLaunchId())
        {
            reuseLaunchId = false;
        }
        // PREVIOUS_LAUNCH_PENDING is not retryable in classify but still gets a retry button.
        fail(activity, outcome.code,
            outcome.retryable || "PREVIOUS_LAUNCH_PENDING".equals(outcome.code));
    }

    /** Hand a ready response to the exchange container, unless it already expired. */
    private void openReady(Activity activity, JSONObject data)
    {
        // expires_at is in seconds and compared against the current time in seconds; a missing
        // value reads as 0 and takes the expired path.
        if (data.optLong("expires_at", 0) > System.currentTimeMillis() / 1000L)
        {
            // openExchange returns true in both of its branches and reports container failure
            // itself, so the expired path runs only when the time check fails.
            if (openExchange(activity, data))
            {
                return;
            }
        }
        reuseLaunchId = false;
        fail(activity, "LAUNCH_EXPIRED", false);
    }

    private boolean openExchange(Activity activity, JSONObject data)
    {
        HostedCheckoutDialog dialog = HostedCheckoutDialog.open(activity,
            data.optString("open_url"), label(), true,
            (event, detail) -> main.post(this::onExchangeClosed));
        if (dialog == null || !dialog.isShowing())
        {
            fail(activity, "CONTAINER_UNAVAILABLE", false);
            return true;
        }
        exchangeOpen = true;
        reuseLaunchId = false; // this launch_id served a ready response
        returnArmed = true;
        emit(EV_OPENED, null);
        return true;
    }

    private void onExchangeClosed()
    {
        exchangeOpen = false;
        // handleReturn runs before disarming, so the close counts as exactly one return.
        handleReturn();
        returnArmed = false; // closing the exchange consumes the return context
    }

    /**
     * Host activity resumed.
     */
    public void onHostResumed()
    {
        if (exchangeOpen)
        {
            return; // the exchange container is still in front
        }
        handleReturn();
    }

    private void handleReturn()
    {
        // A return counts only after an opened exchange, within the TTL, and with the same
        // identity.
        if (!returnArmed || !contextAlive())
        {
            return;
        }
        emit(EV_RETURNED, null);
        final String pendingLaunch = launchId;
        // Reopen the Hub with this launch's result, unless the Hub already settled it.
        final Activity activity = Sdk.get().activity();
        // The Hub reopens only for an unsettled launch on a live activity with no Hub showing. The
        // posted check repeats isOpen because a Hub may open in the meantime.
        if (pendingLaunch != null && !settledLaunches.contains(pendingLaunch)
            && activity != null && !activity.isFinishing() && !NftHubDialog.isOpen())
        {
            String[] ids = identity();
            if (ids != null && availability() == null)
            {
                main.post(() -> {
                    if (!NftHubDialog.isOpen())
                    {
                        showHub(activity, ids, pendingLaunch);
                    }
                });
            }
        }
    }

    private void fail(Activity activity, final String errorCode, boolean recoverable)
    {
        emit(EV_OPEN_FAILED, errorCode);
        Runnable onRetry = recoverable
            ? () -> start(activity, true)
            : null;
        NftAlertDialog.show(activity, I18n.t(messageKey(errorCode)),
            onRetry == null ? null : I18n.t("nftRetry"), onRetry);
    }

    static String messageKey(String errorCode)
    {
        // Null and unlisted codes such as UNKNOWN or INVALID_REQUEST fall back to nftErrConfig.
        if (errorCode == null)
        {
            return "nftErrConfig";
        }
        switch (errorCode)
        {
            case "LOGIN_REQUIRED":
                return "nftErrLogin";
            case "ROLE_REQUIRED":
            case "ROLE_NOT_OWNED":
                return "nftErrRole";
            case "NETWORK_ERROR":
                return "nftErrNetwork";
            // The four codes NftRules marks retryable share the busy message.
            case "LAUNCH_PENDING":
            case "GAME_UNAVAILABLE":
            case "GAME_TIMEOUT":
            case "RATE_LIMITED":
                return "nftErrBusy";
            case "PREVIOUS_LAUNCH_PENDING":
                return "nftErrPrevious";
            case "LAUNCH_EXPIRED":
                return "nftErrExpired";
            case "EXCHANGE_NOT_ALLOWED":
                return "nftErrNotAllowed";
            case "SDK_UPGRADE_REQUIRED":
                return "nftErrUpgrade";
            case "NFT_DISABLED":
                return "nftErrDisabled";
            default:
                return "nftErrConfig";
        }
    }
}
