package com.ixmenia.snake.ApiResult;

import java.util.Date;

/**
 * Holds the fields of one class record; MyClassResult decodes its raw JSON list into these
 * objects.
 */
public class ClassResult {
    public long id;
    public String name;
    public boolean isPublic;
    public String figure;
    public int timesPerWeek;
    public double mileage;
    public int durationWeek;
    public double amountPerWeek;
    public int maxPerson;
    public Date createdTime;
    public String declaration;
    public int status;
    public int joinNumber;
    public Date startTime;
    public Date expirationTime;
    public String nickname;
    /**
     * Boxed Long, so a userId absent from the JSON stays null instead of becoming 0.
     */
    public Long userId;
    public String qrcodePath;
    public String leaderQrcodePath;
    public double totalScholarshipAmount;
}
