package com.mivivan.sdk.listeners;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Core SDK callback contract for lifecycle and session events.
 */
public interface ISDKListener {
    /**
     * Called once initialization completes or fails.
     *
     * @param code    Result code.
     * @param message Human-readable detail.
     */
    void initResult(int code, String message);

    /**
     * Session ended after a logout.
     *
     * @param code    Result code.
     * @param message Logout detail.
     */
    void logoutResult(int code, String message);

    /** Account deletion result. Optional. */
    default void deleteAccount(int code, String message) {}

    /** Raw product info JSON. Optional. */
    default void nativeProductInfo(JSONObject productInfo) {}

    /** NFT event result. Optional. */
    default void nftEvent(String action, String payloadJson) {}

    /** Google Install Referrer parameters. Optional. */
    default void googleIRResult(TreeMap<String, String> params) {}

    /** Google Install UTM parameters. Optional. */
    default void googleUTMResult(TreeMap<String, String> params) {}

    /** Facebook deferred deep link parameters. Optional. */
    default void fbDdlResult(TreeMap<String, String> params) {}
}
