package com.ixmenia.snake.ApiResult;

/**
 * Holds one recommended user with a type, flag and reason; sex is a boxed Integer, so it may be
 * null.
 */
public class FriendRecommendResult {
    public long id;
    public String nickname;
    public String figure;
    public Integer sex;
    public int type;
    public int flag;
    public String reason;
}
