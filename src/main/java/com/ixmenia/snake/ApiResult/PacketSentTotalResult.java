package com.ixmenia.snake.ApiResult;

/**
 * Holds the count and summed amount of the packets sent.
 */
public class PacketSentTotalResult {
    public int count;
    public double amount;
}
