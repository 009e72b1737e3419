/*
 * Runs Facebook sign-in through the Facebook SDK's LoginManager and delivers a token, uid, name
 * and email to a ProviderAuth callback. init must run first: it registers the login callback and
 * attaches an Activity callback, and without them isAvailable stays false and authorize fails at
 * once. authorize stores the caller's callback in pending and starts the login screen. The
 * Facebook result returns as an Activity result, is forwarded to the callback manager, and on
 * success triggers a /me graph request. Every outcome takes and clears pending before posting to
 * the main thread, so each authorize call gets at most one result.
 */
package com.mivivan.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.listeners.IActivityCallback;
import com.mivivan.sdk.utils.YxdLog;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Facebook authorization.
 *
 * <p>Successful authorization yields access token + uid, then {@code GET /me} is fetched
 * to collect user_name/email.
 */
public final class FacebookLogin implements ProviderAuth {

    private static final String CLASS_NAME = "FacebookLogin";
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * instance.
     */
    private static FacebookLogin instance;

    /**
     * Created once in init. A non-null value also means the login callback is registered, which
     * isAvailable depends on.
     */
    private CallbackManager callbackManager;
    /**
     * Callback of the authorize call in progress. It is replaced by a later authorize and cleared
     * by whichever outcome arrives first.
     */
    private Callback pending;

    public static synchronized FacebookLogin getInstance() {
        if (instance == null) instance = new FacebookLogin();
        return instance;
    }

    private FacebookLogin() {}

    /**
     * Registers the Facebook login callback once the Facebook SDK is initialized.
     * When the SDK is not initialized, this returns early and isAvailable stays false.
     */
    public void init(Context context) {
        // The app id check runs and logs even when the SDK is not initialized, before this early
        // return.
        checkAppId();
        if (!FacebookSdk.isInitialized()) return;

        // Register only once.
        if (callbackManager != null) {
            return;
        }
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken at = result.getAccessToken();
                // A missing or expired token is treated as a failure, and no graph request is
                // made.
                if (at == null || at.isExpired()) {
                    fail("facebook token expired");
                    return;
                }
                // If the graph user is null, name and email fall back to empty strings, but token
                // and uid are still delivered.
                GraphRequest request = GraphRequest.newMeRequest(at, (user, response) -> {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("token", at.getToken());
                        data.put("uid", at.getUserId());
                        data.put("user_name", user != null ? user.optString("name", "") : "");
                        data.put("email", user != null ? user.optString("email", "") : "");
                    } catch (Exception ignore) {}
                    // Clear pending before posting, so a repeated or late response cannot deliver
                    // a second result.
                    Callback cb = pending;
                    pending = null;
                    if (cb != null) {
                        Sdk.get().runOnMain(() -> cb.onAuthorized("facebook", data));
                    }
                });
                Bundle params = new Bundle();
                // Limits the /me response to the fields read in the callback above.
                params.putString("fields", "id,name,email");
                request.setParameters(params);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Callback cb = pending;
                pending = null;
                if (cb != null) Sdk.get().runOnMain(() -> cb.onCanceled("facebook"));
            }

            @Override
            public void onError(FacebookException e) {
                YxdLog.LogInfo(CLASS_NAME, "facebook error: " + e);
                fail(String.valueOf(e.getMessage()));
            }
        });

        // Catch the Activity result and forward it.
        YxdSdkImpl.getInstance().attachActivityCallback(new IActivityCallback() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Without this forwarding, the callback registered on LoginManager would never
                // receive the login result.
                if (callbackManager != null) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }
        });
    }

    /**
     * Verifies that the Facebook SDK uses the same app id as the server config.
     */
    private void checkAppId() {
        // Read before the init check so the id can be included in the not-initialized error
        // message.
        String serverAppId = Sdk.get().appInfo().get("facebook_client_id");

        if (!FacebookSdk.isInitialized()) {
            YxdLog.LogErr(CLASS_NAME, "Facebook SDK not initialized: set facebook_app_id / facebook_client_token in strings"
                    + (TextUtils.isEmpty(serverAppId) ? "" : " (server App ID " + serverAppId + ")"));
            return;
        }

        // The app id the Facebook SDK actually loaded.
        String currentAppId = FacebookSdk.getApplicationId();

        // Either value may be missing: skip to avoid a false mismatch.
        if (TextUtils.isEmpty(serverAppId) || TextUtils.isEmpty(currentAppId)) {
            return;
        }

        // A mismatch is only logged; init and login still continue.
        if (!serverAppId.equals(currentAppId)) {
            YxdLog.LogErr(CLASS_NAME, "facebook_app_id " + currentAppId
                    + " differs from server Facebook login App ID " + serverAppId + ", Facebook login will fail");
        }
    }

    /**
     * Shared failure path for expired tokens and SDK errors. It delivers onFailed once, on the
     * main thread, and only if an authorize call is pending.
     */
    private void fail(String message) {
        Callback cb = pending;
        pending = null;
        if (cb != null) Sdk.get().runOnMain(() -> cb.onFailed("facebook", message));
    }

    @Override public String provider() { return "facebook"; }

    @Override
    public boolean isAvailable() {
        // Not supported unless the SDK is initialized and the callback is registered.
        return FacebookSdk.isInitialized() && callbackManager != null;
    }

    @Override
    public void authorize(Activity activity, Callback callback) {
        // This failure is delivered synchronously on the caller's thread, unlike the other
        // outcomes, which are posted to the main thread.
        if (!isAvailable()) {
            callback.onFailed("facebook", "facebook sdk not initialized");
            return;
        }
        // Set before launching login so the registered callback can find it when the result
        // returns.
        this.pending = callback;
        // Request public_profile and email.
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "email"));
    }
}
