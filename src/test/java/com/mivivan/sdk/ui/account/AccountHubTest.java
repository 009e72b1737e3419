/*
 * Signs in as a guest, then opens the account center's link page twice: once through showBindView
 * and, after closing it, once through bindAccount. The second time, the test also waits for the
 * IBindCallback to fire and checks that it echoes the platform id passed in.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.listeners.IBindCallback;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountHubTest {

    /** J33: for a guest, showBindView and bindAccount open the account center on its link page. */
    @Test
    public void showBindViewAndBindAccountOpenGuestLinkPage() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.initAndLoginAsGuest());
            GWYxdSDK.getInstance().showBindView(app.activity);
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Link email"), 30000));
            // Closes the center so that the wait below sees the page reopened by bindAccount, not
            // the one still showing.
            app.tap("✕");
            app.pump(500);

            List<JSONObject> backs = new ArrayList<>();
            // Platform id 10 is passed in and expected back as platId in the first callback
            // object.
            GWYxdSDK.getInstance().bindAccount(app.activity, 10, new IBindCallback() {
                @Override public void onBindBack(JSONObject platInfo) { backs.add(platInfo); }
            });
            // Both the page and the callback must arrive within the same wait; either alone keeps
            // pumping.
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Link email") && !backs.isEmpty(), 30000));
            assertEquals(10, backs.get(0).optInt("platId"));
        } finally {
            app.close();
        }
    }
}
