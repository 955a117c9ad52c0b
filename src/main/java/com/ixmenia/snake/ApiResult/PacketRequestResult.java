package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one requester: a boxed userId, profile fields, a flag and the request time.
 */
public class PacketRequestResult {
    public Long userId;
    public String nickname;
    public String figure;
    public int flag;
    public Date requestTime;
}
