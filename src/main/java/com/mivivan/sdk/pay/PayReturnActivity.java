/*
 * Landing activity for returns from an external payment page. It reads status and orderId from the
 * incoming URI and passes them to CheckoutSheetDialog only when the URI host is "pay". It then
 * brings the game activity back to the front and finishes itself. onCreate and onNewIntent run the
 * same handle-then-finish sequence, so a reused instance forwards the result too.
 */
package com.mivivan.sdk.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mivivan.sdk.core.Sdk;
import com.mivivan.sdk.ui.pay.CheckoutSheetDialog;
import com.mivivan.sdk.utils.YxdLog;

/**
 * 外部付款页的回跳落点。只做桥：host 为 pay 时取 status/orderId → 转交
 * [CheckoutSheetDialog.onExternalReturn]，然后把游戏拉回前台。
 */
public final class PayReturnActivity extends Activity {

    private static final String TAG = "PayReturn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null) {
            String status = uri.getQueryParameter("status");
            String orderId = uri.getQueryParameter("orderId");
            YxdLog.LogInfo(TAG, "return " + uri.getHost() + "/" + uri.getPath()
                    + " status=" + status + " order=" + orderId);
            if ("pay".equals(uri.getHost())) {
                // Missing query parameters are passed on as "", so the dialog never receives null.
                CheckoutSheetDialog.onExternalReturn(
                        status == null ? "" : status, orderId == null ? "" : orderId);
            }
        }
        // Runs even with no data or another host, so every return brings the game back.
        bringGameToFront();
    }

    /** 用 SDK 当前已知的游戏 Activity（[Sdk.activity]）重新把游戏顶到前台。 */
    private void bringGameToFront() {
        Activity game = Sdk.get().activity();
        if (game == null || game.isFinishing()) return;
        try {
            Intent bring = new Intent(this, game.getClass());
            // CLEAR_TOP together with SINGLE_TOP removes activities above an existing game
            // instance and delivers the intent to it instead of creating a new one.
            bring.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(bring);
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "bring game to front failed: " + e);
        }
    }
}
