/*
 * Holds one pay request as plain mutable fields that the setters store unchecked. checkParam gates
 * the minimum a request needs, toPayEventJson turns it into the purchase event, and toString gives
 * a one-line dump for logs.
 */
package com.mivivan.sdk.pay;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's pay request, passed in through GWYxdSDK.recharge. Amount is in cents.
 * orderId and devEnv are filled by the SDK once the order is created.
 */
public class SDKPayInfo {
    private String productId;
    private String productName;
    private String productDetail;
    private int amount;            // 分
    private String currency;
    private String type;           // "12"/"1" = 订阅，其它一次性
    private String cpOrderId;
    private String extraInfo;      // may be a JSON object text carrying notify_url
    private int serverId;
    private String serverName;
    private String roleId;
    private String roleName;
    /**
     * Kept apart from any notify_url inside extraInfo; nothing in this class copies one into the
     * other.
     */
    private String notifyUrl;
    private int auditStatus;       // 1 = store review: straight to Google Play
    private String orderId;
    private String devEnv;

    /**
     * A request needs a product, the game's order id and a positive amount; currency may be empty
     * (the user's currency is used then).
     */
    public boolean checkParam() {
        // TextUtils.isEmpty treats null and "" alike, so an unset productId or cpOrderId fails, as
        // does an amount of 0 or below; currency, role, server and type are never checked.
        return !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(cpOrderId) && amount > 0;
    }

    /** Purchase event for the analytics channels: price stays an integer string in cents. */
    public String toPayEventJson() {
        // All values put are strings, so no number can be rejected; if put ever threw, the keys
        // written before it would still be returned.
        JSONObject json = new JSONObject();
        try {
            // Null fields become "", so all four keys are present in every event.
            json.put("role_id", roleId == null ? "" : roleId);
            // No scaling or decimal point: an amount of 499 is sent as "499", not 4.99 and not a
            // JSON number.
            json.put("price", String.valueOf(amount));
            json.put("product_id", productId == null ? "" : productId);
            json.put("currency", currency == null ? "" : currency);
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Prints all sixteen fields, so a field added to the class has to be added here too to
        // show up in logs.
        return "SDKPayInfo{productId=" + productId + ", productName=" + productName
                + ", amount=" + amount + ", currency=" + currency + ", type=" + type
                + ", cpOrderId=" + cpOrderId + ", serverId=" + serverId + ", serverName=" + serverName
                + ", roleId=" + roleId + ", roleName=" + roleName + ", notifyUrl=" + notifyUrl
                + ", extraInfo=" + extraInfo + ", productDetail=" + productDetail
                + ", auditStatus=" + auditStatus + ", orderId=" + orderId + ", devEnv=" + devEnv + "}";
    }

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }

    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }

    public String getProductDetail() { return productDetail; }
    public void setProductDetail(String productDetail) { this.productDetail = productDetail; }

    public int getAmount() { return amount; }
    /**
     * Any int is accepted here; a zero or negative amount is only caught later by checkParam.
     */
    public void setAmount(int amount) { this.amount = amount; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getCpOrderId() { return cpOrderId; }
    public void setCpOrderId(String cpOrderId) { this.cpOrderId = cpOrderId; }

    public String getExtraInfo() { return extraInfo; }
    public void setExtraInfo(String extraInfo) { this.extraInfo = extraInfo; }

    public int getServerId() { return serverId; }
    public void setServerId(int serverId) { this.serverId = serverId; }

    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }

    public String getRoleId() { return roleId; }
    public void setRoleId(String roleId) { this.roleId = roleId; }

    public String getRoleName() { return roleName; }
    public void setRoleName(String roleName) { this.roleName = roleName; }

    public String getNotifyUrl() { return notifyUrl; }
    public void setNotifyUrl(String notifyUrl) { this.notifyUrl = notifyUrl; }

    public int getAuditStatus() { return auditStatus; }
    public void setAuditStatus(int auditStatus) { this.auditStatus = auditStatus; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getDevEnv() { return devEnv; }
    public void setDevEnv(String devEnv) { this.devEnv = devEnv; }
}
