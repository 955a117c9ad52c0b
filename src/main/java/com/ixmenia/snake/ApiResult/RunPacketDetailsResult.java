package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one packet as seen from a run, with thisTimeAmount beside totalAmount and remainAmount;
 * id, type, minMileage, claimNumber and senderId are boxed, so absent values stay null.
 */
public class RunPacketDetailsResult {
    public Long id;
    public Integer type;
    public Integer minMileage;
    public double totalAmount;
    public double remainAmount;
    public double thisTimeAmount;
    public double everyTimeAmount;
    public Integer claimNumber;
    public Long senderId;
    public String senderFigure;
    public String senderName;
    public String message;
    public Date createdTime;
    public Date expirationDate;
    public Date claimTime;
    public String detailsUrl;
}
