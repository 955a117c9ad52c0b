/*
 * Account details and totals that UserManager.fetchUserInfo reads from /account/info and copies
 * into the cached User.
 */
package com.ixmenia.snake.ApiResult;

import java.util.Date;

public class UserInfoResult {
    public long id;
    public String phone;
    public String nickname;
    public String figure;
    public int sex;
    /**
     * Boxed so a missing value stays null; the same applies to weight and age.
     */
    public Integer height;
    public Double weight;
    public Integer age;
    public String city;
    public String province;
    public int days;

    public double amount;
    public double mileage;
    public double calorie;
    public int duration;

    public double lastRunMileage;
    public Date lastRunTime;
    public double balance;
    public int packetCount;
    /**
     * UserManager counts the account as bound only when this is 1.
     */
    public int hasBindWx;
}
