package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one coupon record; PacketCreationResult.getCoupons decodes its coupons JSON into a list of
 * these.
 */
public class CouponResult {
    public long id;
    public String from;
    public String description;
    public int type;
    public int scene;
    public Date receiveTime;
    public Date valdityEnd;
    public double amount;
    public int used;
}
