package com.ixmenia.snake.ApiResult;

/**
 * Holds one int flag, payed, read back from a payment check.
 */
public class CheckHasPayedResult {
    public int payed;
}
