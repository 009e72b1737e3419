package com.mivivan.sdk.listeners;

/**
 * Callback for payment operations.
 */
public interface IPayCallback {
    void onPaySuccess(String orderId);

    /**
     * Failure carries only the order id, with no error code or message.
     */
    void onPayFail(String orderId);
}
