package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds one runner on a packet; RunnerAdapter picks the row layout and buttons from status and
 * ranks rows by their order in the list.
 */
public class PacketRunnerResult {
    public long id;
    public long userId;
    public String nickname;
    public String figure;
    public int runTimes;
    public double runMileage;
    public double runAmount;
    public int status;
    public Date applyTime;
    public Date claimTime;
    public Date createdTime;
}
