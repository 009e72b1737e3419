/*
 * Runs initialize three times against edited config and checks the first initResult of each run,
 * then the host kept after success. The runs use an empty SDK_HOST, then SDK_HOST on a stopped
 * backend, then a working SDK_SECOND_HOST.
 */
package com.veltetra.onegws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivivan.backend.BackendStub;
import com.mivivan.sdk.GWYxdSDK;
import com.mivivan.sdk.internal.YxdSdkImpl;
import com.mivivan.sdk.model.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J3: initialize answers 10004 with the reason when SDK_HOST is missing or down, then 10005 through the backup host. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initFailsWithoutHostOrServerAndSucceedsOnTheBackupHost() {
        AppHarness app = new AppHarness(0).boot();
        BackendStub gone = BackendStub.start(0);
        // Stopped at once, so its url points at a port with nothing serving and requests fail with
        // a network error.
        gone.stop();
        try {
            SdkConfig config = YxdSdkImpl.getInstance().getSdkConfig();
            config.put("SDK_HOST", "");
            assertEquals("initResult 10004 初始化失败(SDK_HOST is required in assets/appinfo.properties)", init(app));

            config.put("SDK_HOST", gone.url());
            assertEquals("initResult 10004 初始化失败(network error)", init(app));

            // SDK_HOST still names the stopped backend, so success here comes through the backup,
            // which getHost then reports.
            config.put("SDK_SECOND_HOST", app.backend.url());
            assertEquals("initResult 10005 init success (sdk 1.1.3, kernel v1.1)", init(app));
            assertEquals(app.backend.url(), YxdSdkImpl.getInstance().getHost());
        } finally {
            app.close();
        }
    }

    private static String init(AppHarness app) {
        // Cleared first so events.get(0) is this call's initResult.
        app.events.clear();
        GWYxdSDK.getInstance().initialize("10001", "test-app-key", "", false, app.listener);
        assertTrue(app.pumpUntil(() -> app.has("initResult"), 30000));
        return app.events.get(0);
    }
}
