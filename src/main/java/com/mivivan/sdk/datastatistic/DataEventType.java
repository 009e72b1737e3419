/*
 * Integer codes for analytics event kinds. The numbers skip values, so compare against these
 * constants rather than assuming a continuous range.
 */
package com.mivivan.sdk.datastatistic;

public class DataEventType {
    public static final int  ACCOUNT_REGISTER = 1; // 注册
    public static final int  ROLE_REGISTER    = 2; // 创角
    public static final int  ROLE_LOGIN       = 3; // 登录
    public static final int  LEVEL            = 4; // 账号等级
    public static final int  VIPLEVEL         = 5; // vip 等级
    public static final int  PURCHASE         = 6; // 充值
    public static final int  COMPLETED_TUTORIAL = 8; // 完成新手任务
    public static final int  JOIN_GROUP = 13; // 加群
    public static final int  SHARE = 14; // 分享
}
