package com.mivivan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.Function;

/** J15: "Continue with Facebook" starts Facebook's login activity; its answer comes back through onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {
    @Test
    public void offlineFailsThenAFacebookTokenSignsIn() {
        // No network: Facebook's hosts do not resolve, so its Graph /me request fails.
        FacebookSdk.setFacebookDomain("invalid");
        AppHarness app = new AppHarness(0).boot();
        try {
            app.initAndLogin();
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Continue with Facebook"), 15000));
            assertTrue(app.tap("Continue with Facebook"));

            // Facebook's login page cannot load offline: its activity answers an error result.
            finishFacebookActivity(app, request -> LoginClient.Result.createErrorResult(request, null,
                    "net::ERR_INTERNET_DISCONNECTED"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("This sign-in method is not available"), 5000));

            // Retry: the player signs in to Facebook, which hands back an access token.
            assertTrue(app.tap("Retry"));
            finishFacebookActivity(app, request -> LoginClient.Result.createTokenResult(request, new AccessToken(
                    "fb-token-1", FacebookSdk.getApplicationId(), "fb-2002", Arrays.asList("public_profile", "email"),
                    Collections.emptyList(), Collections.emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                    new Date(System.currentTimeMillis() + 3600000L), new Date(), null)));
            assertTrue(app.pumpUntil(() -> app.has("onLoginSuccess"), 15000));
        } finally {
            app.close();
        }
    }

    /** Hands FacebookActivity's result to the game's activity as the system does when it finishes. */
    private static void finishFacebookActivity(AppHarness app, Function<LoginClient.Request, LoginClient.Result> answer) {
        assertTrue(app.pumpUntil(() -> shadowOf(app.activity).peekNextStartedActivityForResult() != null, 5000));
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        Bundle extras = started.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        LoginClient.Request request = extras.getParcelable("request");
        Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result", answer.apply(request));
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
    }
}
