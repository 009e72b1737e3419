package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** J14: "Continue with Google" through Credential Manager, offline first, then with a Google ID token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInTest.CredentialService.class)
public class GoogleSignInTest {
    /** The framework credential service: keeps the request's receiver, as the system would until the user picks. */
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

    @Test
    public void offlineFailsThenAGoogleIdTokenSignsIn() {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with Google"), 15000));

            // A device without a credential provider: the SDK shows the provider failure.
            ShadowContextImpl context = Shadow.extract(app.activity.getBaseContext());
            context.removeSystemService("credential");
            assertTrue(app.tap("Continue with Google"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("This sign-in method is not available"), 5000));

            // Retry with the credential service back: the player picks a Google account.
            ReflectionHelpers.<Set<String>>getField(context, "removedSystemServices").clear();
            org.robolectric.shadows.ShadowLog.stream = System.out;
            assertTrue(app.tap("Retry"));
            app.pump(2000);
            System.out.println("AFTER " + AppHarness.screenTexts());
            assertTrue(app.pumpUntil(() -> CredentialService.receiver != null, 5000));
            String claims = "{\"sub\":\"g-1001\",\"email\":\"pat@gmail.com\"}";
            String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
            GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                    .setId("pat@gmail.com").setIdToken(idToken).setDisplayName("Pat").build();
            GetCredentialResponse answer = new GetCredentialResponse(new Credential(google.getType(), google.getData()));
            CredentialService.executor.execute(() -> CredentialService.receiver.onResult(answer));

            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
            assertNotNull(app.user.yxdToken);
            System.out.println("EVENTS " + app.events + " " + AppHarness.screenTexts());
        } finally {
            app.close();
        }
    }
}
