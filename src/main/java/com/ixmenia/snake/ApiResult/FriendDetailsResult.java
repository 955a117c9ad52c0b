package com.ixmenia.snake.ApiResult;

/**
 * Adds circle picture paths and an int friend flag to the fields inherited from FriendResult.
 */
public class FriendDetailsResult extends FriendResult {
    public String[] circlePics;
    public int friend;
}
