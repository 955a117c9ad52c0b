/*
 * Per-user notice counters stored via ORMLite, one int per kind of notice, kept with a
 * lastUpdatedTime date in the same row.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class MessageRemind extends EntityBase {

    @DatabaseField
    public long userId;

    @DatabaseField
    public int newCoupons;
    @DatabaseField
    public int friendRecommends;
    @DatabaseField
    public int newGame;
    @DatabaseField
    public int packetRequests;
    @DatabaseField
    public int newPackets;

    @DatabaseField
    public Date lastUpdatedTime;
}
