package com.ixmenia.snake.ApiRequest;

/**
 * Holds the fields for paying for a packet by id; couponId is a boxed Long and may be null.
 */
public class PacketPayRequest {
    public long id;
    public String deviceInfo;
    public double realAmount;
    public String verifyCode;

    public double couponSubtract;
    public Long couponId;
    public double fundSubtract;
}
