package com.mivivan.sdk.datastatistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.config.SDKConstant;
import com.mivivan.sdk.session.SessionManager;
import com.tiktok.TikTokBusinessSdk;
import com.tiktok.appevents.base.TTBaseEvent;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * J57: uploadEvent reaches the ad channel the game picked (Facebook App Events), TikTok, the SDK's own role-event
 * URL on the backend, and sets the role context. Offline there is no Firebase app, so that channel stays off.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadEventTest {

    @Test
    public void roleLoginEventGoesToEveryChannelAndSetsTheRoleContext() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            GWYxdSDK.getInstance().setAdType(SDKConstant.AD_TYPE_FB);
            assertTrue(app.initAndLoginAsGuest());
            // Facebook's own log of each event it was handed (what SDKGlobal.DEBUG turns on in a debug build).
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

            GWYxdSDK.getInstance().uploadEvent(new JSONObject().put("event_type", 3).put("event_name", "role_login")
                    .put("event_value", "lv5").put("server_id", "7").put("role_id", "r1").put("role_name", "Hero")
                    .toString());
            assertTrue(app.pumpUntil(() -> !app.backend.events().isEmpty(), 10000));

            Map<String, Object> posted = app.backend.events().get(0);
            assertEquals("role/login", posted.get("event"));
            assertEquals(app.user.uid, posted.get("user_id"));
            assertEquals("r1", posted.get("role_id"));
            assertEquals("Hero", posted.get("role_name"));
            TTBaseEvent tt = TikTokBusinessSdk.TRACKED.get(TikTokBusinessSdk.TRACKED.size() - 1);
            assertEquals("role_login", tt.eventName);
            assertEquals("lv5", tt.properties.get(TiktokEvent.DESCRIPTION));
            assertTrue(app.pumpUntil(() -> ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream()
                    .anyMatch(l -> l.msg.contains("role_login") && l.msg.contains("lv5")), 5000));
            JSONObject role = SessionManager.get().roleContext();
            assertEquals("7", role.getString("serverId"));
            assertEquals("r1", role.getString("roleId"));
        } finally {
            app.close();
        }
    }
}
