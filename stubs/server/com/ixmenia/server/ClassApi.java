// Replacement for the app's HTTP server (a test-side stand-in): the running classes each user has joined, for the home tab.
package com.ixmenia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user has no classes until one is joined (the class pages themselves are web pages, so a test
 * joins through join). /class/myClass lists the classes still running and counts the ended ones.
 */
public class ClassApi {

    /** A running class, serialized as the app's ClassResult reads it; mileage in metres. */
    public static class RunClass {
        public long id;
        public String name;
        public boolean isPublic = true;
        public String figure;
        public int timesPerWeek;
        public double mileage;
        public int durationWeek;
        public int status = 1;
        public int joinNumber;
        public Date createdTime = new Date();
        public Date startTime = new Date();
        /** Null while the class has no end; a class past it is history. */
        public Date expirationTime;
    }

    private final Store store;
    private final Map<Long, List<RunClass>> joined = new HashMap<>();

    public ClassApi(ReplacementServer server) {
        store = server.store;
        server.route("/class/myClass", r -> {
            Store.User user = r.user();
            Date now = new Date();
            JsonArray list = new JsonArray();
            int history = 0;
            synchronized (this) {
                for (RunClass c : joined.getOrDefault(user.id, new ArrayList<>())) {
                    if (c.expirationTime != null && c.expirationTime.before(now)) {
                        history++;
                    } else {
                        list.add(ReplacementServer.GSON.toJsonTree(c));
                    }
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("historyCount", history);
            result.add("list", list);
            return result;
        });
    }

    /** The user joins the class; a new class (id 0) gets its id here. */
    public synchronized RunClass join(long userId, RunClass c) {
        if (c.id == 0) {
            c.id = store.nextId();
        }
        c.joinNumber++;
        joined.computeIfAbsent(userId, id -> new ArrayList<>()).add(c);
        return c;
    }
}
