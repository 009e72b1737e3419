package com.mivivan.sdk.listeners;

/**
 * Callback for native share results.
 */
public interface INativeShareCallBack {
    /**
     * The single abstract method, so a lambda can implement this callback.
     */
    void onShareComplete(int code);
}
