/*
 * User profile stored via ORMLite: identity and contact fields, session token values, running
 * totals, money amounts, WeChat binding, login type, login flag and body measurements.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class User extends EntityBase {


    /**
     * Stored in the loginType column below; a row can only hold one of these three constants or
     * null.
     */
    public static enum LoginType {
        WEIXIN,
        PHONE,
        TOURIST
    }


    @DatabaseField
    public long id;

    @DatabaseField
    public String nickname;

    @DatabaseField
    public String figure;


    @DatabaseField
    public String phone;

    @DatabaseField
    public String city;

    @DatabaseField
    public String province;

    @DatabaseField
    public String token;

    @DatabaseField
    public String tokenKey;


    @DatabaseField
    public Date lastRunTime;

    @DatabaseField
    public double lastRunMileage;

    @DatabaseField
    public int packetCount;

    @DatabaseField
    public double mileage;

    @DatabaseField
    public double calorie;

    @DatabaseField
    public int duration;

    @DatabaseField
    public int days;


    @DatabaseField
    public double amount;

    @DatabaseField
    public double balance;


    @DatabaseField
    public boolean hasBindWx;

    @DatabaseField
    public int sex;

    @DatabaseField
    public Date activeTime;

    @DatabaseField
    public LoginType loginType;

    @DatabaseField
    public boolean isLogin;

    /**
     * Boxed types, so weight, age and height can stay null when not provided, unlike the primitive
     * totals above, which default to zero.
     */
    @DatabaseField
    public Double weight;

    @DatabaseField
    public Integer age;

    @DatabaseField
    public Integer height;


}
