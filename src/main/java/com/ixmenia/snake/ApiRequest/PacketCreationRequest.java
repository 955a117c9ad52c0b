/*
 * Holds the fields a client fills in to ask for a new packet; toUserId is a boxed Long, so it can
 * be left null.
 */
package com.ixmenia.snake.ApiRequest;

public class PacketCreationRequest {
    public double totalAmount;
    public double everyTimeAmount;
    public double minMileage;
    public int type;
    public int maxPerson;
    public int validPeriod;
    public String message;
    public String uuid;
    public Long toUserId;
}
