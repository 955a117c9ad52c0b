// Replacement for the app's HTTP server (a test-side stand-in): the users, SMS codes, files and release it keeps in memory.
package com.ixmenia.server;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/** The server's state. Other endpoint groups keep their own collections in their own classes. */
public class Store {

    /** A user, serialized as the profile the app reads; transient fields never leave the server. */
    public static class User {
        public long id;
        public String phone;
        public String nickname = "";
        public String figure;
        public int sex;
        public Integer age;
        public Integer height;
        public Double weight;
        public String city;
        public String province;
        public int days;
        public double amount;
        public double mileage;
        public double calorie;
        public int duration;
        public double lastRunMileage;
        public Date lastRunTime;
        public double balance;
        public int packetCount;
        /** The WeChat identity (the auth code stands for it), null when WeChat is not bound. */
        public transient String wxId;
        public transient String token;
        public transient String tokenKey;
        /** The bound device's IMEI and push id. */
        public transient String deviceToken;
        public transient String pusherId;
    }

    /** The newest app package; /package/checkUpdate compares the version asked about with it. */
    public static class Release {
        public int version = 19;
        public String versionName = "1.0";
        public String url;
        public String releaseNote = "";
        public int forceUpdate;
        public Date releaseTime = new Date();
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    /** The SMS stand-in: the last code sent to each phone. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Uploaded files by relative path, served at /files/<path>. */
    public final Map<String, byte[]> files = new HashMap<>();
    public Release newest = new Release();
    /** Packets, runners, requests, coupons and WeChat Pay orders; balances and fund records. */
    public final Packets packets = new Packets(this);
    public final Funds funds = new Funds(this);
    /**
     * The counters that /message/reminds (MessageApi) answers with, by remind kind: friendRecommends,
     * packetRequests, newPackets, newCoupons, newGame. The group that keeps a kind's state puts
     * its counter here in its constructor.
     */
    public final Map<String, ToIntFunction<User>> reminds = new HashMap<>();
    private long nextId = 1;

    public synchronized long nextId() {
        return nextId++;
    }

    public User newUser() {
        User user = new User();
        user.id = nextId();
        users.put(user.id, user);
        return user;
    }

    public User find(Predicate<User> test) {
        for (User user : users.values()) {
            if (test.test(user)) {
                return user;
            }
        }
        return null;
    }

    /** Keeps bytes under a new relative path (no leading slash) and returns it. */
    public String saveFile(String fileName, byte[] bytes) {
        String path = "f/" + nextId() + "/" + fileName;
        files.put(path, bytes);
        return path;
    }

    /** The bytes at path; the app's middle (_m) and small (_s) image forms get the same bytes. */
    public byte[] file(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null && (path.endsWith("_m") || path.endsWith("_s"))) {
            bytes = files.get(path.substring(0, path.length() - 2));
        }
        return bytes;
    }
}
