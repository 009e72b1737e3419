package com.mivivan.sdk.net;

/**
 * Receives the result of an API request.
 */
public interface ApiCallback {
    /**
     * A response with status NETWORK_ERROR may come from a transport failure, an empty body or
     * unparseable JSON, as well as from the server.
     */
    void onResult(ApiResponse response);
}
