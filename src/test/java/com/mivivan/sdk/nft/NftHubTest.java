/*
 * Runs the NFT Hub flow end to end on AppHarness's backend, which also serves as the kernel CDN,
 * with init values for the CDN base, version and token name. After a guest login and a role event,
 * openNft shows NftHubDialog, whose WebView loads the embed page and exposes a YxdNative bridge.
 * Emitting "launch" through the bridge opens the exchange in HostedCheckoutDialog. Backing out
 * returns to the hub, whose bridge init then carries the launch id as resultLaunchId. call invokes
 * bridge methods by reflection, as the page's script would.
 */
package com.mivivan.sdk.nft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.pay.HostedCheckoutDialog;
import com.veltetra.onegws.AppHarness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** J52 getNftInfo, J53 openNft: the Hub page, its bridge's launch, the exchange on the backend's URL, the return. */
@RunWith(RobolectricTestRunner.class)
public class NftHubTest {

    @Test
    public void hubLaunchesTheExchangeAndTheResultComesBackToTheGame() throws Exception {
        AppHarness app = new AppHarness(0).boot();
        try {
            app.backend.setInit("kernel_cdn_base", app.backend.url());
            app.backend.setInit("kernel_default_version", "1");
            app.backend.setInit("nft_token_name", "GEM");
            assertTrue(app.initAndLoginAsGuest());
            // getNftInfo reports available with the token name from nft_token_name and an empty
            // icon, since none was set.
            assertEquals(new JSONObject().put("available", true).put("tokenName", "GEM").put("tokenIcon", "").toString(),
                    GWYxdSDK.getInstance().getNftInfo());
            // The role upload's server and role ids are what the hub bridge's init later reports
            // as roleId.
            GWYxdSDK.getInstance().uploadEvent("{\"event_type\":3,\"server_id\":\"7\",\"role_id\":\"r1\"}");

            GWYxdSDK.getInstance().openNft(app.activity);
            app.pumpUntil(() -> AppHarness.window() instanceof NftHubDialog, 5000);
            ShadowWebView hub = shadowOf(AppHarness.viewOf(WebView.class));
            // The page URL is the CDN base from kernel_cdn_base with a path holding version "1"
            // from kernel_default_version, followed by the embed query.
            assertTrue(hub.getLastLoadedUrl().startsWith(app.backend.url() + "/sdk/h5/prod/1/embed.html?yxd_embed=nft"));
            Object bridge = hub.getJavascriptInterface("YxdNative");
            assertTrue(call(bridge, "init").toString().contains("\"roleId\":\"r1\""));

            call(bridge, "emit", "launch", "{}");   // the page's "launch" button
            assertTrue(app.pumpUntil(() -> app.has("nftEvent nft.opened"), 20000));
            // The last event reads "nftEvent nft.opened {json}". Splitting on spaces with limit 3
            // leaves the JSON whole as the third part, and launch_id is read from it.
            String launchId = new JSONObject(app.events.get(app.events.size() - 1).split(" ", 3)[2]).getString("launch_id");
            assertTrue(AppHarness.window() instanceof HostedCheckoutDialog);
            // The exchange page is the backend's /nft/open/ path for that same launch id.
            assertEquals(app.backend.url() + "/nft/open/" + launchId,
                    shadowOf(AppHarness.viewOf(WebView.class)).getLastLoadedUrl());

            // Backing out of the exchange dialog is enough for the SDK to report nft.returned and
            // show the hub again.
            AppHarness.window().onBackPressed();      // the player leaves the exchange
            assertTrue(app.pumpUntil(() -> app.has("nftEvent nft.returned"), 5000));
            app.pumpUntil(() -> AppHarness.window() instanceof NftHubDialog, 5000);
            Object again = shadowOf(AppHarness.viewOf(WebView.class)).getJavascriptInterface("YxdNative");
            assertTrue(call(again, "init").toString().contains("\"resultLaunchId\":\"" + launchId + "\""));
        } finally {
            app.close();
        }
    }

    /**
     * Looks up a declared method with one String parameter per argument and calls it after
     * setAccessible, so non-public bridge methods can be reached too.
     */
    private static Object call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }
}
