/*
 * Profile as the server returns it; sex is a boxed Integer, so it may be null.
 */
package com.evrirel.takeouthorseman.model;

public class UserInfoModel {
    public String img;
    public String name;
    public String telephone;
    public String wxOpenid;
    public String zfbUserId;
    public Integer sex;
}
