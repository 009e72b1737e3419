/*
 * Only onReward has to be implemented; the load, show, failure and close notifications default to
 * empty bodies.
 */
package com.mivivan.sdk.listeners;

/**
 * Callback for reward advertisements.
 */
public interface IAdvertisementCallBack {
    default void onLoadSuccess() {}

    default void onShowAd() {}

    default void onLoadFail(String errorCode, String errorMsg) {}

    void onReward();

    default void onCloseAd() {}
}
