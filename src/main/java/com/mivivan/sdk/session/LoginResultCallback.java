package com.mivivan.sdk.session;

import com.mivivan.sdk.core.User;
import com.mivivan.sdk.net.ApiResponse;

/**
 * Result callback for login/register entry points: the signed-in User on
 * success, the failing ApiResponse otherwise.
 */
public interface LoginResultCallback {
    void onSuccess(User user);
    /**
     * Failures arrive as an ApiResponse, not as a thrown exception.
     */
    void onFailure(ApiResponse response);
}
