/*
 * Unity player activity that forwards each lifecycle callback, every activity result and every
 * permission result to the GWYxdSDK singleton. Each override calls super first, so Unity handles
 * the event before the SDK receives it. Only onCreate passes the activity itself, and the other
 * lifecycle hooks take no arguments.
 */
package com.veltetra.onegws;

import android.content.Intent;
import android.os.Bundle;

import com.mivivan.sdk.GWYxdSDK;
import com.unity3d.player.UnityPlayerActivity;

public final class OnegwsUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is given a reference to this activity here and nowhere else.
        GWYxdSDK.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GWYxdSDK.getInstance().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GWYxdSDK.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GWYxdSDK.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GWYxdSDK.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GWYxdSDK.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIn) {
        super.onActivityResult(requestCode, resultCode, dataIn);
        // All request codes are forwarded unfiltered, including those started by other components.
        GWYxdSDK.getInstance().onActivityResult(requestCode, resultCode, dataIn);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission arrays are passed through unchanged, so the SDK sees the same order and
        // lengths as the system result.
        GWYxdSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
