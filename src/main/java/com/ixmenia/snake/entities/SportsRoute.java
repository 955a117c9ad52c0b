/*
 * One recorded run stored via ORMLite, holding totals, packet results, submission state and GPS
 * cheat flags. Per-kilometre splits are kept as JSON in kmsJson, written by serializeKms and read
 * by deserializeKms, while computeSpeed derives speed and pace from mileage and duration.
 * getPointDatabaseName builds a per-route SQLite file name, and three unannotated fields hold
 * in-memory state only.
 */
package com.ixmenia.snake.entities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.DatabaseField;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SportsRoute extends EntityBase {


    @DatabaseField
    public long id;

    /**
     * 前端产生的Id
     */
    @DatabaseField
    public String clientId;

    @DatabaseField
    public long userId;

    @DatabaseField
    public Date startTime;

    /**
     * 耗时 S
     */
    @DatabaseField
    public int duration;

    /**
     * 配速 s/km
     */
    @DatabaseField
    public long pace;

    /**
     * 里程 米
     */
    @DatabaseField
    public double mileage;

    /**
     * 速度 m/s
     *
     */
    @DatabaseField
    public double speed;

    /**
     * 卡路里
     */
    @DatabaseField
    public double calorie;

    /***
     * 金额
     */
    @DatabaseField
    public double packetAmount;

    /**
     * 包含的红包数
     */
    @DatabaseField
    public int packetCount;

    /**
     * 总的红包数量
     */
    @DatabaseField
    public int totalPacketCount;
    /**
     * 中奖描述
     */
    @DatabaseField
    public String packetDesc;


    /**
     *图片
     */
    @DatabaseField
    public String pic;

    /**
     * JSON array of Km objects, written by serializeKms and parsed by deserializeKms.
     */
    @DatabaseField
    public String kmsJson;

    /**
     * 0=submitted (or from the server), 1=not submitted or failed, 2=submitting
     */
    @DatabaseField
    public int submitStatus;

    /**
     * 红包类型,上次跑步获得的红包
     */
    @DatabaseField
    public int packetResult;

    @DatabaseField
    public String routeCapture;

    @DatabaseField
    public int totalSteps;

    /**
     * GPS 坐标点文件存储的位置
     */
    @DatabaseField
    public String pointFile;


    /**
     *  是否Fly 或是模拟GPS
     */
    @DatabaseField
    public boolean gpsMock;

    /**
     * GPS 是否被作弊
     */
    @DatabaseField
    public boolean gpsCheating;


    /**
     * A positive id wins, e.g. id 42 gives rp_42.sqlite; with id 0 or below the clientId is used
     * instead, so a route without a positive id still gets a file name.
     */
    public String getPointDatabaseName() {
        if (id > 0)
            return "rp_"+id+".sqlite";
        else
            return "rp_"+clientId+".sqlite";
    }


    /**
     * A null list is ignored, leaving any previous kmsJson untouched rather than clearing it.
     */
    public void serializeKms(List<Km> kms) {
        if (kms != null) {
            Gson gson = new Gson();
            this.kmsJson = gson.toJson(kms);
        }
    }

    /**
     * Never returns null for a null kmsJson or a parse failure: both yield a new empty list, and
     * any exception from Gson is swallowed.
     */
    public List<Km> deserializeKms() {

        List<Km> kms;
        if (kmsJson == null)
            kms = new ArrayList<>();
        else {
            Gson gson = new Gson();
            try {
                Type t = new TypeToken<List<Km>>() {
                }.getType();
                kms = gson.fromJson(kmsJson, t);
            } catch (Exception e) {
                kms = new ArrayList<>();
            }
        }

        return kms;
    }


    /**
     * This and the two fields below are unannotated, so they are not stored and come back as
     * defaults when the row is read again.
     */
    public boolean locationChanged;

    public boolean kmsChanged;

    //列表滑动的位置信息
    public int position;

    /**
     * One split of the run, saved only inside kmsJson, not as its own table.
     */
    public static class Km {
        public int num;
        public double startMileage;
        public double endMileage;
        public int startSeconds;
        public int endSeconds;
        public double speed;
        public int completed;    //0 没完成 1 完成
        public long pace;
    }

    /**
     * Runs only when both mileage and duration are positive, avoiding division by zero; otherwise
     * speed and pace keep their old values. For 5000 m in 1500 s, speed is 5000/1500 ≈ 3.33 m/s
     * and pace is round(1500*1000/5000) = 300 s/km.
     */
    public void computeSpeed() {

        if (this.mileage > 0 && this.duration > 0) {
            this.speed = this.mileage / this.duration;
            this.pace = Math.round(this.duration * 1000 / this.mileage);
        }
    }


}
