package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.Executor;

/** J14: "Continue with Google" through Credential Manager, first on a device without a provider, then with a Google ID token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInTest.CredentialService.class)
public class GoogleSignInTest {
    /** The system credential service: keeps the request's receiver until the player picks an account. */
    @Implements(value = android.credentials.CredentialManager.class, minSdk = 34)
    public static class CredentialService {
        static Executor executor;
        static OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver;

        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
                Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
            CredentialService.executor = executor;
            CredentialService.receiver = receiver;
        }
    }

    /** The player picks a Google account: the service answers with its Google ID token credential. */
    static void pickGoogleAccount(AppHarness app, String sub, String email) {
        assertTrue(app.pumpUntil(() -> CredentialService.receiver != null, 5000));
        String claims = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}";
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(email).setIdToken(idToken).setDisplayName("Pat").build();
        GetCredentialResponse answer = new GetCredentialResponse(new Credential(google.getType(), google.getData()));
        OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver = CredentialService.receiver;
        CredentialService.receiver = null;
        CredentialService.executor.execute(() -> receiver.onResult(answer));
    }

    @Test
    public void noProviderFailsThenAGoogleIdTokenSignsIn() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with Google"), 15000));

            // A device without a credential provider (as under Robolectric without the service).
            ShadowContextImpl context = Shadow.extract(app.activity.getBaseContext());
            context.removeSystemService("credential");
            assertTrue(app.tap("Continue with Google"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("This sign-in method is not available"), 5000));

            // Retry with the service back: the player picks an account and the backend signs it in.
            ReflectionHelpers.<Set<String>>getField(context, "removedSystemServices").clear();
            assertTrue(app.tap("Retry"));
            pickGoogleAccount(app, "g-1001", "pat@gmail.com");
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
        } finally {
            app.close();
        }
    }
}
