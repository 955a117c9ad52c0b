package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one received packet's amounts, limits, sender, claim and apply counts, dates, status
 * fields and share title, description, url and logo; ReceivedPacketListResult decodes lists of it,
 * and the object itself derives no value.
 */
public class ReceivedPacketDetailsResult {
    public long id;
    public int type;
    public double totalAmount;
    public double remainAmount;
    public double runAmount;
    public double everyTimeAmount;
    public double minMileage;
    public int maxPerson;
    public String message;
    public long senderId;
    public int claimNumber;
    public int applyNumber;
    public String senderFigure;
    public String senderName;
    public Date createdTime;
    public Date expirationDate;
    public String detailsUrl;
    public int status;
    public Date claimTime;
    public String statusString;
    public boolean showStatus;
    public int newApplyNumber;
    public String wxShareTitle;
    public String wxShareDesc;
    public String wxShareUrl;
    public String wxShareLogo;

}
