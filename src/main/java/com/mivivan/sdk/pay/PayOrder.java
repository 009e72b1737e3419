/*
 * Snapshot of one payment request, copied from SDKPayInfo once in the constructor. Every string
 * field becomes "" instead of null, and the product name and CP order id are trimmed. The type
 * code is folded into a 0/1 subscribe flag. orderId and channelProductId start empty and are
 * filled later from the order-create response. payInfo keeps the source object for the fields that
 * are not copied here.
 */
package com.mivivan.sdk.pay;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 一个支付请求的派生字段，在构造时从 {@link SDKPayInfo} 取值一次（null 统一为 ""）。
 */
public final class PayOrder {

    public final SDKPayInfo payInfo;

    public String productId            = "";
    public String productName          = "";
    public int    amount;
    public String currency             = "";
    public int    subscribe;            // 1 = 订阅 / 0 = 一次性
    public String cpOrderId            = "";
    public String ext                  = "";

    public int    serverId;
    public String roleId               = "";
    public String roleName             = "";
    public String notifyUrl            = "";

    /** create 接口返回的订单号 */
    public String orderId              = "";
    /** create 接口返回的渠道端 productId（Google 下单用） */
    public String channelProductId     = "";

    public PayOrder(SDKPayInfo payInfo) {
        this.payInfo = payInfo;
        // With a null payInfo every field keeps its default ("" or 0), so readers never see a null
        // string from this object.
        if (payInfo == null) return;
        this.productId   = nz(payInfo.getProductId());
        this.productName = nz(payInfo.getProductName()).trim();
        this.amount      = payInfo.getAmount();
        this.currency    = nz(payInfo.getCurrency());
        this.subscribe   = isSubscribeType(payInfo.getType()) ? 1 : 0;
        this.cpOrderId   = nz(payInfo.getCpOrderId()).trim();
        this.ext         = nz(payInfo.getExtraInfo());
        this.serverId    = payInfo.getServerId();
        this.roleId      = nz(payInfo.getRoleId());
        this.roleName    = nz(payInfo.getRoleName());
        this.notifyUrl   = nz(payInfo.getNotifyUrl());
        // Falls back to a notify_url key inside ext when payInfo has none; for example ext
        // '{"notify_url":"x"}' yields "x". This must come after ext is assigned, because extJson
        // reads that field.
        if (TextUtils.isEmpty(notifyUrl)) notifyUrl = extJson().optString("notify_url", "");
    }

    /** SDKPayInfo.type: 12/1= 订阅，其它都是一次性。 */
    private static boolean isSubscribeType(String type) {
        return "12".equals(type) || "1".equals(type);
    }

    public boolean isSubscription() { return subscribe == 1; }
    /** 金额换算为元（amount 以分为单位）。 */
    public double amountUnits() { return (double) amount / 100d; }

    /** 解析 ext 字段（可能是 JSON 对象串）。永不抛异常。 */
    public JSONObject extJson() {
        if (TextUtils.isEmpty(ext)) return new JSONObject();
        // Text that is malformed or not a JSON object yields an empty object, so optString lookups
        // just return their defaults.
        try { return new JSONObject(ext); } catch (Exception e) { return new JSONObject(); }
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
