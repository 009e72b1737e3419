/*
 * Every method here is an empty default, so an implementation overrides only the lifecycle events
 * it needs. For example, the Facebook login overrides just onActivityResult, to forward login
 * results to its callback manager.
 */
package com.mivivan.sdk.listeners;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Dispatches Activity lifecycle callbacks from the host Activity to SDK components.
 */
public interface IActivityCallback {
    default void onNewIntent(Intent intent) {}

    default void onCreate() {}

    default void onStart() {}

    default void onResume() {}

    default void onPause() {}

    default void onStop() {}

    default void onDestroy() {}

    default void onRestart() {}

    default void onBackPressed() {}

    default void onConfigurationChanged(Configuration newConfig) {}

    default void onActivityResult(int requestCode, int resultCode, Intent data) {}

    default void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
