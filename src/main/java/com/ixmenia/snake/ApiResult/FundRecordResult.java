package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one fund transaction row with its amount, the balance after it, an order id and a status;
 * FundRecordListResult decodes lists of it.
 */
public class FundRecordResult {
    public int transType;
    public double amount;
    public double balance;
    public String remarks;
    public Date createdTime;
    public String name;
    public long orderId;
    public int fundType;
    public int status;
}
