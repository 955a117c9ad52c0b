/*
 * Public-field holder for one sent packet's details, including amounts, applicant counts, status
 * text, dates and share strings. SentPacketListResult.getList builds lists of these from its raw
 * packets JSON, so field names here must match the keys in that JSON.
 */
package com.ixmenia.snake.ApiResult;

import java.util.Date;

public class SentPacketDetailsResult {
    public long id;
    public int type;
    public long senderId;
    public String senderFigure;
    public String senderName;
    public double totalAmount;
    public double remainAmount;
    public double minMileage;
    public int maxPerson;
    public int applyNumber;

    public String message;
    public int status;
    public boolean showStatus;
    public String statusString;

    public Date createdTime;
    public Date expirationDate;
    public boolean autoPassApply;
    public boolean canSend;

    public String wxShareUrl;
    public String wxShareTitle;
    public String wxShareDesc;
    public String wxShareLogo;

    public double everyTimeAmount;
    public int claimNumber;
    public int newApplyNumber;
}
