/*
 * One GPS track point stored via ORMLite in the YBLocationDB table, carrying position, timestamp,
 * speeds, distance, duration, segment index, accuracy and coordinate differences from the previous
 * point. The pace and computedSpeed fields are unannotated, so they are only filled in memory and
 * never saved.
 */
package com.ixmenia.snake.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

@DatabaseTable(tableName = "YBLocationDB")
public class SportsRoutePoint extends EntityBase {

    /**
     * Adds no behaviour; it only gives a list of points a named type.
     */
    public static class PointSegment extends ArrayList<SportsRoutePoint> {
    }
    /**
     * 轨迹点序号，请用于轨迹重绘
     * 索引,不是Id
     * 从1 开始
     */
    @DatabaseField
    public int locationIndex;

    /**
     * 轨迹点时间戳
     * 单位：s
     */
    @DatabaseField
    public long timeStamp;

    /***
     * 纬度
     */
    @DatabaseField
    public double latitude;

    /**
     * 经度
     */
    @DatabaseField
    public double longtitude;

    /**
     * 当前速度，单位：m/s
     */
    @DatabaseField
    public double currentSpeed;

    /**
     * 平均速度
     */
    @DatabaseField
    public double aveSpeed;

    /**
     * 路程,(m)
     */
    @DatabaseField
    public double mileage;

    /***
     * 单位：s，整型
     */
    @DatabaseField
    public int duration;

    /**
     * 所在路程段序号
     * 从1 开始
     */
    @DatabaseField
    public int routeIndex;

    /**
     * 与前一个轨迹点的纬度差
     */
    @DatabaseField
    public double latitudeDiff;


    /**
     * 与前一个轨迹点的经度差
     */
    @DatabaseField
    public double longtitudeDiff;

    /***
     * 定位精度，单位：m
     */
    @DatabaseField
    public double accuracy;

    /**
     * 配速
     * 单位 S/Km
     */
    public int pace;

    public double computedSpeed;
}
