/*
 * Contract every analytics channel implements. init and upLoadEvent are required, while lifecycle,
 * registration, login and purchase hooks default to no-ops, so a channel overrides only what it
 * reports.
 */
package com.mivivan.sdk.datastatistic;

import android.app.Application;
import android.content.Context;

public interface IDataStatistic {
    void init(Context context);

    default void applicationOnCreate(Application application) {};

    void upLoadEvent(Context context, String msg);

    default void onCreate(Context context) {};

    default void onStart(Context context) {};

    default void onPause(Context context) {};

    default void onResume(Context context) {};

    default void onStop(Context context) {};

    default void onDestroy(Context context) {};

    default void registerAccount(Context context, String str) {};

    default void accountLogin(Context context, String str) {};

    default void purchase(Context context, String jsonStr) {};
}
