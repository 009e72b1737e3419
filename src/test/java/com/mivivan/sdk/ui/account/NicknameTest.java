/*
 * Changes the nickname through Edit profile and checks the result in two places: the hub's screen
 * and the nick_name field the backend returns for the signed-in user's token.
 */
package com.mivivan.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NicknameTest {

    /** J26: Edit profile saves the new nickname on the backend and shows it on the hub. */
    @Test
    public void editProfileChangesNickname() {
        AppHarness app = new AppHarness(0).boot();
        try {
            assertTrue(app.openAccountCenterAs("ann@example.com", "Secret123"));
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Edit profile"), 30000));
            app.tap("Edit profile");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Save"), 5000));
            // Index 0 is the first text field on the form, the nickname box.
            assertTrue(AppHarness.typeAt(0, "Annie"));
            app.tap("Save");
            assertTrue(app.pumpUntil(() -> AppHarness.showing("Saved."), 30000));
            // Checked only after "Saved." appears, so the hub has had its chance to redraw with
            // the new name.
            assertTrue(AppHarness.showing("Annie"));
            assertEquals("Annie", app.backendPost("/user/info", app.user.yxdToken)
                    .optJSONObject("data").optString("nick_name"));
        } finally {
            app.close();
        }
    }
}
