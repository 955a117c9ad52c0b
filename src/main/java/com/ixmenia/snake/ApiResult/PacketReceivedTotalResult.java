package com.ixmenia.snake.ApiResult;

/**
 * Holds the totals for received packets: count, amount and valid count.
 */
public class PacketReceivedTotalResult {
    public int totalCount;
    public double amount;
    public int validCount;

}
