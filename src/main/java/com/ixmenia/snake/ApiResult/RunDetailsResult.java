package com.ixmenia.snake.ApiResult;

import com.ixmenia.snake.entities.SportsRoute;

import java.util.Date;

/**
 * Holds one run's details and turns them into a SportsRoute entity, either by filling a route the
 * caller passes in or by building a new one.
 */
public class RunDetailsResult {
    public long id;
    public Date startTime;
    public int duration;
    public double mileage;
    public double calorie;
    public double speed;
    public long pace;
    public int totalPacketCount;
    public int packetCount;
    public double amount;
    public String packetDesc;
    public int packetResult;
    public String pic;
    public String pointFile;
    public String kms;
    public String clientId;
    /**
     * Assigns each field onto route, renaming amount to packetAmount and kms to kmsJson; any other
     * fields of route are left untouched, so an existing route keeps whatever this class has no
     * field for. The route must not be null.
     */
    public void copyToSportsRoute(SportsRoute route) {
        route.id = this.id;
        route.startTime = this.startTime;
        route.duration = this.duration;
        route.mileage = this.mileage;
        route.speed = this.speed;
        route.pace = this.pace;
        route.calorie = this.calorie;
        route.totalPacketCount = this.totalPacketCount;
        route.packetDesc = this.packetDesc;
        route.packetCount = this.packetCount;
        route.packetAmount = this.amount;
        route.packetResult = this.packetResult;
        route.pic = this.pic;
        route.pointFile = this.pointFile;
        route.kmsJson = this.kms;
        route.clientId = this.clientId;
    }

    /**
     * Builds a new route and fills it through copyToSportsRoute, so both paths map the fields the
     * same way.
     */
    public SportsRoute toSportsRoute() {
        SportsRoute route = new SportsRoute();
        copyToSportsRoute(route);
        return route;
    }
}
