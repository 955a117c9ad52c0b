package com.ixmenia.snake.ApiResult;

/**
 * Plain holder for the nickname, figure and sex returned by a bind call.
 */
public class BindWxResult {
    public String nickname;
    public String figure;
    public int sex;
}
