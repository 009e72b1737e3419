/*
 * Plain public holder of login result fields with no logic of its own; every field is a String
 * except the int areaSwitch.
 */
package com.mivivan.sdk.model;

public class LoginUserInfo {
    public String uid;
    public String yxdToken;
    public String yxdCoinSwitch;
    public int areaSwitch;
    public String areaList;
    public String lastAreaCode;
    public String createdTime;
    public String isNewUser;
    public String messageToken;
}
