package com.mivivan.sdk.pay;

/**
 * 应用内支付的回调。
 *
 * <p>交易进入终态之一时触发：成功、失败或用户关闭。
 */
public interface CheckoutListener {
    /** 支付成功。 */
    void onSuccess(String orderId);

    /** 支付失败。 */
    void onFail(String reason);

    /** 用户未支付就关闭了收银台。 */
    void onClosed();
}
