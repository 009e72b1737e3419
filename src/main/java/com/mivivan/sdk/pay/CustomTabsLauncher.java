/*
 * Static helpers for showing a URL in a Custom Tab. available reports whether the device has a
 * browser offering the Custom Tabs service. launch builds a styled tab intent, pins it to that
 * browser and opens the URL. returnScheme derives a per-app URL scheme from the package name. None
 * of them keeps state, and launch repeats the browser lookup itself, so callers need not call
 * available first; any exception becomes a false result instead of being thrown.
 */
package com.mivivan.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.mivivan.sdk.utils.YxdLog;

import java.util.Locale;

/**
 * Chrome Custom Tab 启动器 —— 用于在应用内打开 PayPal 页面。
 */
public final class CustomTabsLauncher {

    private static final String TAG = "CustomTabs";
    private static final String RETURN_SCHEME_SUFFIX = ".yxdpay";

    private CustomTabsLauncher() {}

    /** Custom Tab 返回 URL 的 scheme：{@code <包名>.yxdpay}。 */
    public static String returnScheme(Context context) {
        // Lower-cases with Locale.US so the scheme does not vary with the device language; for
        // example, package com.Example.Game gives com.example.game.yxdpay.
        return context.getPackageName().toLowerCase(Locale.US) + RETURN_SCHEME_SUFFIX;
    }

    /** 设备上是否有支持 Custom Tab 的浏览器。 */
    public static boolean available(Context context) {
        try {
            // Passing null as the package list lets the library pick the default provider; a null
            // or empty answer means no Custom Tabs browser, reported as false.
            return !TextUtils.isEmpty(CustomTabsClient.getPackageName(context, null));
        } catch (Exception e) {
            return false;
        }
    }

    /** 打开 Custom Tab。成功时返回 true；不可用或异常时返回 false。 */
    public static boolean launch(Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            String browser = CustomTabsClient.getPackageName(activity, null);
            if (TextUtils.isEmpty(browser)) {
                return false;
            }
            // 白色工具栏、不显示标题、滚动时隐藏地址栏、关闭分享。
            CustomTabColorSchemeParams scheme =
                    new CustomTabColorSchemeParams.Builder()
                            .setToolbarColor(Color.WHITE)
                            .build();
            CustomTabsIntent intent =
                    new CustomTabsIntent.Builder()
                            .setDefaultColorSchemeParams(scheme)
                            .setShowTitle(false)
                            .setUrlBarHidingEnabled(true)
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .build();
            // Pins the intent to the browser found above, so the URL opens in that Custom Tabs
            // provider.
            intent.intent.setPackage(browser);
            intent.launchUrl(activity, Uri.parse(url));
            return true;
        } catch (Exception e) {
            YxdLog.LogErr(TAG, "launch failed: " + e);
            return false;
        }
    }
}
