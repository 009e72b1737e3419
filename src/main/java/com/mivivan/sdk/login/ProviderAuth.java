package com.mivivan.sdk.login;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Provider authorization hook used before SDK login exchange.
 *
 * Implementations obtain the provider identity material and report it
 * through {@link Callback}.
 */
public interface ProviderAuth {

    String GOOGLE = "google";

    String FACEBOOK = "facebook";

    String provider();

    boolean isAvailable();

    void authorize(Activity activity, Callback callback);

    /** Provider credential callback. */
    interface Callback {
        void onAuthorized(String provider, JSONObject credential);

        void onCanceled(String provider);

        void onFailed(String provider, String message);
    }

    /** Find the authorizer matching a backend login provider. */
    static ProviderAuth of(String provider) {
        // Null becomes the empty string because switching on a null String throws
        // NullPointerException; unknown or missing providers return null.
        String p = provider == null ? "" : provider;
        switch (p) {
            case GOOGLE:
                return GoogleLogin.getInstance();
            case FACEBOOK:
                return FacebookLogin.getInstance();
            default:
                return null;
        }
    }

    /** Build the backend login request body from a provider credential. */
    static JSONObject bindFields(String provider, JSONObject credential) {
        JSONObject fields = new JSONObject();
        try {
            fields.put("provider", provider);
            fields.put("app_type", "app");
            // optString yields "" when the credential has no token, so identity_token is always
            // present in the body.
            fields.put("identity_token", credential.optString("token"));
            // Facebook also sends the token as access_token.
            if (FACEBOOK.equals(provider)) {
                fields.put("access_token", credential.optString("token"));
            }
            // Optional identity fields are copied only when the credential has them, so absent
            // keys stay out of the body rather than being sent empty.
            if (credential.has("uid")) {
                fields.put("uid", credential.optString("uid"));
            }
            if (credential.has("email")) {
                fields.put("email", credential.optString("email"));
            }
            if (credential.has("user_name")) {
                fields.put("user_name", credential.optString("user_name"));
            }
        } catch (Exception ignore) {
            // JSONObject.put does not throw for valid string keys/values.
        }
        return fields;
    }

    /** Backend login path for the given provider. */
    static String loginPath(String provider) {
        // The provider is appended as given, e.g. "google" gives "/user/login/google".
        return "/user/login/" + provider;
    }
}
