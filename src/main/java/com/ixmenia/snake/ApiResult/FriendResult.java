package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one friend's profile, last run and totals; FriendDetailsResult extends it and
 * FriendListResult decodes lists of it.
 */
public class FriendResult {
    public long id;
    public String nickname;
    public String figure;
    public int sex;
    public double lastRunMileage;
    public Date lastRunTime;
    public int flag;
    public double mileage;
    public double amount;
}
