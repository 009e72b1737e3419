/*
 * Checks getBindList before and after sign-in. A Google identity is bound to the account directly
 * on the backend, using a token from a backend login, so the SDK only reads the bind state. Before
 * the SDK has a session, the callback gets an empty list. After signing in, it gets one entry per
 * platform, bound or not.
 */
package com.mivivan.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.listeners.IBindCallback;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BindListTest {

    /** J34: getBindList reports Google (platId 10) and Facebook (12) with their bind state; before sign-in an empty list. */
    @Test
    public void reportsBoundIdentities() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        List<String> lists = new CopyOnWriteArrayList<>();
        IBindCallback game = new IBindCallback() {
            @Override public void onGetBindListBack(JSONObject result) { lists.add(result.toString()); }
        };
        try {
            app.backend.addEmailAccount("ann@example.com", "Secret123");
            String other = app.backendPost("/user/login/email/password", null, "email", "ann@example.com",
                    "password", "Secret123").getJSONObject("data").getString("yxdtoken");
            app.backendPost("/user/identity/bind", other, "provider", "google", "identity_token", "g-1", "uid", "g-1",
                    "email", "ann@gmail.com", "user_name", "Ann G");
            GWYxdSDK.getInstance().getBindList(app.activity, game);
            // The wait is on the list size because each getBindList call adds exactly one result
            // to the list.
            assertTrue(app.pumpUntil(() -> lists.size() == 1, 10000));
            assertEquals("{\"list\":[]}", lists.get(0));

            assertTrue(app.initAndLoginWithEmail("ann@example.com", "Secret123"));
            GWYxdSDK.getInstance().getBindList(app.activity, game);
            assertTrue(app.pumpUntil(() -> lists.size() == 2, 10000));
            // Google (platId 10) is bound and shows the user_name given at bind time as nickName.
            // Facebook (12) is listed as unbound with an empty name.
            assertEquals("{\"list\":[{\"platId\":10,\"isBind\":1,\"nickName\":\"Ann G\"},"
                    + "{\"platId\":12,\"isBind\":0,\"nickName\":\"\"}]}", lists.get(1));
        } finally {
            app.close();
        }
    }
}
