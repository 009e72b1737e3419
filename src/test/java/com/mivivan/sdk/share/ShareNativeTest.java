/*
 * Calls shareNative with a title, text and link, then checks that the activity started a chooser
 * wrapping an ACTION_SEND intent whose text is the message followed by the link. It also checks
 * that the game's callback was invoked once with code 0.
 */
package com.mivivan.sdk.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivivan.sdk.GWYxdSDK;
import com.veltetra.onegws.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** J56: shareNative opens the system share sheet and reports to the game's callback. */
@RunWith(RobolectricTestRunner.class)
public class ShareNativeTest {

    @Test
    public void shareSheetOpensWithTextAndLinkAndCallbackHearsIt() {
        AppHarness app = new AppHarness(null).boot();
        NativeShareInfo info = new NativeShareInfo();
        info.title = "Share";
        info.text = "Join me";
        info.link = "https://example.com/invite";
        List<Integer> codes = new ArrayList<>();
        // codes::add records every code the SDK reports, in order.
        GWYxdSDK.getInstance().shareNative(app.activity, info, codes::add);
        app.pump(100);

        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Text and link are joined by one space, and the title is not part of the text.
        assertEquals("Join me https://example.com/invite", send.getStringExtra(Intent.EXTRA_TEXT));
        // Exactly one callback, with code 0.
        assertEquals("[0]", codes.toString());
    }
}
