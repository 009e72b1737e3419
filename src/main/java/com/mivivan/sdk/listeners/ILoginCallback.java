/*
 * Receives either the signed-in user, or an integer error code with a message.
 */
package com.mivivan.sdk.listeners;

import com.mivivan.sdk.model.LoginUserInfo;

/**
 * Callback for sign-in attempts.
 */
public interface ILoginCallback {
    void onLoginSuccess(LoginUserInfo user);

    void onLoginFail(int errorCode, String message);
}
