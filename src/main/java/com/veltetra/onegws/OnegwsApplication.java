/*
 * Application subclass that, at process start, reads whether the installed package is flagged
 * debuggable and passes that flag to the SDK singleton before handing it the application.
 */
package com.veltetra.onegws;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.mivivan.sdk.GWYxdSDK;

/**
 * Acts as a custom {@link Application} class for <code>onegws</code>.
 */
public final class OnegwsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The flag comes from the installed manifest's debuggable attribute, not from a
        // BuildConfig constant.
        boolean isDebuggableFlag = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=
            0;

        // The debug flag is set before applicationOnCreate runs.
        GWYxdSDK.getInstance().setDebug(isDebuggableFlag);
        GWYxdSDK.getInstance().applicationOnCreate(this);
    }
}
