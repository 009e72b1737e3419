package com.mivivan.sdk.listeners;

import org.json.JSONObject;

/**
 * Callbacks for retrieving and updating the user's bound identities.
 */
public interface IBindCallback {
    /**
     * Both methods default to no-ops; implementers override only what they use.
     */
    default void onBindBack(JSONObject platInfo) {}

    default void onGetBindListBack(JSONObject result) {}
}
