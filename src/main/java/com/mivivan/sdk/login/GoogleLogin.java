/*
 * Runs Google sign-in through the androidx Credential Manager, requesting a Google ID token for
 * the configured OAuth client id. init resolves the client id from the app info or, failing that,
 * the googleOAuthClientId meta-data. isAvailable reruns init while the id is still empty.
 * authorize builds a credential request and posts its result to the main thread. There
 * handleSignIn reads the uid from the token's payload and hands token, uid, email and display name
 * to the callback. The CredentialManager created by authorize is kept so signOut can clear cached
 * credential state afterwards.
 */
package com.mivivan.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.utils.SdkUtil;
import com.mivivan.sdk.utils.YxdLog;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

/**
 * Google authorization.
 *
 * <p>CredentialManager requests a Google IdToken through a {@link GetSignInWithGoogleOption};
 * the token, uid, email and display name are then handed to the callback.
 */
public final class GoogleLogin implements ProviderAuth {
    private static final String CLASS_NAME = "GoogleLogin";
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * instance.
     */
    private static GoogleLogin instance;

    /**
     * Created anew on each authorize from that call's Activity. It stays null until the first
     * authorize, so signOut does nothing before then.
     */
    private CredentialManager credentialManager;
    /**
     * After init this is never null: it holds a value from one of the two sources, or an empty
     * string.
     */
    private String clientId;

    public static synchronized GoogleLogin getInstance() {
        if (instance == null) instance = new GoogleLogin();
        return instance;
    }

    private GoogleLogin() {}

    public void init(Context context) {
        // The client id comes from the app info; the googleOAuthClientId meta-data is the fallback.
        clientId = Sdk.get().appInfo().googleClientId();
        // Falls back to meta-data only when the app info gives a null or empty id.
        if (TextUtils.isEmpty(clientId)) {
            Object raw = SdkUtil.readMetaDataFromApplication(context, "googleOAuthClientId");
            // String.valueOf lets a non-string meta-data value, such as a number, still be used as
            // text.
            clientId = raw == null ? "" : String.valueOf(raw);
        }
        YxdLog.LogInfo(CLASS_NAME, "google client id: " + clientId);
    }

    @Override public String provider() { return "google"; }

    @Override
    public boolean isAvailable() {
        // An empty id is looked up again on each check, so a value that becomes available later is
        // picked up.
        if (TextUtils.isEmpty(clientId)) {
            init(Sdk.get().context());
        }
        return !TextUtils.isEmpty(clientId);
    }

    @Override
    public void authorize(Activity activity, Callback callback) {
        if (!isAvailable()) {
            // Reported synchronously on the caller's thread, before any Credential Manager work.
            callback.onFailed("google", "google client id missing");
            return;
        }
        credentialManager = CredentialManager.create(activity);

        // The option carries the client id as the server client id for the requested token.
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option).build();

        // Results arrive on the thread that delivers them, with no executor of our own; both
        // outcomes are posted to the main thread before the callback runs.
        credentialManager.getCredentialAsync(activity, request, new CancellationSignal(),
                Runnable::run,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    // Posting to the main thread means handleSignIn, and so every callback method,
                    // runs on the main thread.
                    @Override public void onResult(GetCredentialResponse response) {
                        Sdk.get().runOnMain(() -> handleSignIn(response, callback));
                    }
                    @Override public void onError(GetCredentialException e) {
                        // Use YxdLog.LogErr so failures can be traced.
                        YxdLog.LogErr(CLASS_NAME, "google auth failed: " + e.getType() + ": " + e.getMessage()
                                + " (client id " + clientId + ")");
                        // User cancellation is reported through onCanceled rather than onFailed.
                        final boolean cancelled = e instanceof GetCredentialCancellationException;
                        // Type and message are captured here so the posted runnable only needs
                        // these final values.
                        final String msg = e.getType() + ": " + e.getMessage();
                        Sdk.get().runOnMain(() -> {
                            if (cancelled) callback.onCanceled("google");
                            else callback.onFailed("google", msg);
                        });
                    }
                });
    }

    /**
     * Accepts only a CustomCredential whose type is the Google ID token type; any other credential
     * is reported as a failure.
     */
    private void handleSignIn(GetCredentialResponse response, Callback callback) {
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential
                && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            GoogleIdTokenCredential googleIdCredential =
                    GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());

            // Extract the uid ("sub") from the id token JWT payload.
            String idToken = googleIdCredential.getIdToken();
            // Stays empty if the token is malformed or the payload fails to parse; the sign-in is
            // still delivered, with an empty uid.
            String uid = "";
            try {
                // A JWT has the form header.payload.signature, so with at least two segments
                // parts[1] is the claims payload.
                String[] parts = idToken.split("\\.");
                if (parts.length >= 2) {
                    // URL_SAFE with NO_WRAP decodes the base64url alphabet the JWT segments use.
                    String payload = new String(Base64.decode(parts[1],
                            Base64.URL_SAFE | Base64.NO_WRAP));
                    JSONObject claims = new JSONObject(payload);
                    // A payload without a sub claim leaves uid as an empty string.
                    uid = claims.optString("sub", "");
                }
            } catch (Exception e) { YxdLog.LogErr(CLASS_NAME, "id token parse: " + e); }

            JSONObject payloadData = new JSONObject();
            try {
                payloadData.put("token", idToken);
                payloadData.put("uid", uid);
                // The credential id is delivered as the email.
                payloadData.put("email", googleIdCredential.getId());
                // A null display name becomes an empty string, so the key is always present.
                payloadData.put("user_name", googleIdCredential.getDisplayName() != null ? googleIdCredential.getDisplayName() : "");
            } catch (Exception ignore) {}
            callback.onAuthorized("google", payloadData);
        } else {
            callback.onFailed("google", "unexpected credential type");
        }
    }

    /** Clear Google cached credentials so GetSignInWithGoogleOption can present the account picker again. */
    public void signOut() {
        // Nothing to clear when authorize has never created a manager.
        if (credentialManager == null) return;
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        // Runnable::run delivers the result on whatever thread produces it; success and error are
        // both ignored.
        credentialManager.clearCredentialStateAsync(request, new CancellationSignal(),
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override public void onResult(Void result) { /* no-op */ }
                    @Override public void onError(ClearCredentialException e) { /* no-op */ }
                });
    }
}
