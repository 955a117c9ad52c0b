// Replacement for the app's HTTP server (a test-side stand-in): the unread counts (reminds) that badge the main screen.
package com.ixmenia.server;

import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * /message/reminds counts, for the signed-in user, each kind through the counter that the group
 * keeping that state has put in Store.reminds (a kind with no counter counts 0). lastUpdatedTime
 * moves on whenever a count differs from the user's last answer, by at least a second, since the
 * app compares the times at the second its date format keeps.
 */
public class MessageApi {
    static final String[] KINDS = {"friendRecommends", "packetRequests", "newPackets", "newCoupons", "newGame"};

    private final Map<Long, JsonObject> answered = new HashMap<>();

    public MessageApi(ReplacementServer server) {
        final Store store = server.store;
        server.route("/message/reminds", r -> {
            Store.User user = r.user();
            JsonObject remind = new JsonObject();
            for (String kind : KINDS) {
                ToIntFunction<Store.User> counter = store.reminds.get(kind);
                remind.addProperty(kind, counter == null ? 0 : counter.applyAsInt(user));
            }
            synchronized (this) {
                JsonObject last = answered.get(user.id);
                long time = System.currentTimeMillis() / 1000 * 1000;
                if (last != null) {
                    Date lastTime = ReplacementServer.GSON.fromJson(last.get("lastUpdatedTime"), Date.class);
                    JsonObject counts = last.deepCopy();
                    counts.remove("lastUpdatedTime");
                    time = counts.equals(remind) ? lastTime.getTime() : Math.max(time, lastTime.getTime() + 1000);
                }
                remind.add("lastUpdatedTime", ReplacementServer.GSON.toJsonTree(new Date(time)));
                answered.put(user.id, remind);
            }
            return remind;
        });
    }
}
