// Replacement for the app's HTTP server (a test-side stand-in): friends, contact books, recommendations and blogs.
package com.ixmenia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Friendships are mutual: /friend/add makes both users friends at once and leaves the other user
 * a recommendation of type 1 ("they asked you"), which that user accepts with /friend/add back.
 * Other recommendations come from contact books: a user whose uploaded book holds your phone.
 * Blogs are added by a test through addBlog (the app has no posting screen); their pictures are
 * paths of files the server serves.
 */
public class FriendApi {
    /**
     * Goes in the type field of a /friend/recommendation row. A row with this type comes from a
     * FriendRequest addressed to the user.
     */
    private static final int TYPE_REQUEST = 1;
    /**
     * Goes in the type field of a row found through another user's uploaded contact book.
     */
    private static final int TYPE_CONTACT = 2;

    /** A request of one user to another: shown to the other as a type 1 recommendation. */
    public static class FriendRequest {
        public final long fromUserId;
        /**
         * Set by add when the receiver adds the requester back. The row's flag then reads 1, and
         * the remind count stops counting the request.
         */
        public boolean accepted;
        /** Listed to its user once: the remind count no longer holds it. */
        public boolean seen;

        FriendRequest(long fromUserId) {
            this.fromUserId = fromUserId;
        }
    }

    public static class Blog {
        public long id;
        public long userId;
        public String content;
        /** Comma-separated file paths. */
        public String pic;
        public Date createdTime = new Date();
    }

    /** The FriendResult the app reads; flag stays 0. */
    static class FriendRow {
        long id;
        String nickname;
        String figure;
        int sex;
        double lastRunMileage;
        Date lastRunTime;
        /**
         * No code here assigns flag, so it keeps the int default of 0.
         */
        int flag;
        double mileage;
        double amount;
        /**
         * Filled only by /friend/info with up to three picture paths. Rows from /friend/list leave
         * it null.
         */
        String[] circlePics;
        /**
         * Filled only by /friend/info, with 1 or 0. It stays null in /friend/list rows.
         */
        Integer friend;

        FriendRow(Store.User user) {
            id = user.id;
            nickname = user.nickname;
            figure = user.figure;
            sex = user.sex;
            lastRunMileage = user.lastRunMileage;
            lastRunTime = user.lastRunTime;
            mileage = user.mileage;
            amount = user.amount;
        }
    }

    private final Store store;
    private final String baseUrl;
    /**
     * Friend ids per user, kept symmetric because add and /friend/remove always change both sides.
     * Each set is a LinkedHashSet, which is why friendsOf returns friends in the order they were
     * made.
     */
    private final Map<Long, Set<Long>> friends = new HashMap<>();
    /** Each user's contact book: contact name by the phone as the phone book holds it. */
    public final Map<Long, Map<String, String>> contactBooks = new HashMap<>();
    /** Requests to each user, by the requester's id. */
    public final Map<Long, Map<Long, FriendRequest>> requests = new HashMap<>();
    public final List<Blog> blogs = new ArrayList<>();

    public FriendApi(final ReplacementServer server) {
        store = server.store;
        baseUrl = server.baseUrl();
        // The badge count is the number of requests to the user that are neither seen nor
        // accepted. Listing /friend/recommendation marks them seen, so opening that list alone
        // clears the count.
        store.reminds.put("friendRecommends",
                user -> (int) requestsTo(user.id).values().stream().filter(q -> !q.seen && !q.accepted).count());
        server.route("/friend/list", r -> {
            Store.User user = r.user();
            List<FriendRow> rows = new ArrayList<>();
            for (Store.User friend : friendsOf(user.id)) {
                rows.add(new FriendRow(friend));
            }
            return r.page("list", rows);
        });
        server.route("/friend/info", r -> {
            Store.User user = r.user();
            Store.User other = userParam(r, "id");
            FriendRow row = new FriendRow(other);
            List<String> pics = new ArrayList<>();
            // Long.MAX_VALUE as the cursor selects every blog of the other user, newest id first.
            // The pictures are flattened in that order, so blogs "a,b" (newer) and "c,d" give a,
            // b, c.
            for (Blog blog : blogsOf(Collections.singleton(other.id), Long.MAX_VALUE)) {
                // Blogs added with no pictures hold the empty string, which split would turn into
                // one empty path. That is why they are skipped.
                if (blog.pic != null && !blog.pic.isEmpty()) {
                    Collections.addAll(pics, blog.pic.split(","));
                }
            }
            row.circlePics = pics.subList(0, Math.min(3, pics.size())).toArray(new String[0]);
            row.friend = isFriend(user.id, other.id) ? 1 : 0;
            return row;
        });
        server.route("/friend/add", r -> {
            add(r.user().id, userParam(r, "userId").id);
            return null;
        });
        server.route("/friend/remove", r -> {
            long userId = r.user().id;
            long other = userParam(r, "userId").id;
            // Both directions are removed. Any FriendRequest between the two users stays in
            // requests as it was.
            friendIds(userId).remove(other);
            friendIds(other).remove(userId);
            return null;
        });
        server.route("/friend/invitationContent", r -> {
            Store.User user = r.user();
            String url = baseUrl + "/invite/" + user.id;
            JsonObject invitation = new JsonObject();
            invitation.addProperty("wxShareTitle", user.nickname + "邀请你一起跑步");
            invitation.addProperty("wxShareDesc", "加我为好友，一起跑步，一起领运动红包");
            invitation.addProperty("wxShareUrl", url);
            invitation.addProperty("smsShare", user.nickname + "邀请你一起跑步，加我为好友：" + url);
            return invitation;
        });
        server.route("/friend/queryByContacts", r -> {
            Store.User user = r.user();
            Map<String, String> book = contactBooks.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
            // A contacts param replaces the whole book. Otherwise newContacts and removedContacts
            // edit the stored book. Removals run first, so a phone listed in both ends up present.
            if (r.param("contacts") != null) {
                book.clear();
                putContacts(book, r.param("contacts"));
            } else if (r.param("newContacts") != null || r.param("removedContacts") != null) {
                for (JsonElement contact : contactArray(r.param("removedContacts"))) {
                    // Removal matches the phone string exactly as it was stored, not its
                    // normalized form.
                    book.remove(contact.getAsJsonObject().get("phone").getAsString());
                }
                putContacts(book, r.param("newContacts"));
            } else {
                throw new ApiError(ApiError.INVALID_REQUEST, "没有通讯录");
            }
            JsonArray found = new JsonArray();
            for (Map.Entry<String, String> contact : book.entrySet()) {
                // Only the lookup uses the normalized number, and it is compared with each user's
                // phone as stored. The row still reports the phone as the contact book wrote it.
                String phone = normalize(contact.getKey());
                Store.User other = store.find(u -> u.id != user.id && phone.equals(u.phone));
                if (other != null) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", other.id);
                    row.addProperty("nickname", other.nickname);
                    row.addProperty("figure", other.figure);
                    row.addProperty("sex", other.sex);
                    row.addProperty("friend", isFriend(user.id, other.id) ? 1 : 0);
                    row.addProperty("name", contact.getValue());
                    row.addProperty("phone", contact.getKey());
                    found.add(row);
                }
            }
            return found;
        });
        server.route("/friend/recommendation", r -> {
            Store.User user = r.user();
            List<JsonElement> rows = new ArrayList<>();
            List<FriendRequest> asked = new ArrayList<>(requestsTo(user.id).values());
            // The requests map keeps insertion order, so reversing it lists the newest request
            // first.
            Collections.reverse(asked);
            for (FriendRequest request : asked) {
                // Listing a request counts as seeing it, which lowers the friendRecommends remind.
                request.seen = true;
                Store.User other = store.users.get(request.fromUserId);
                rows.add(recommendation(other, TYPE_REQUEST, request.accepted, "请求添加你为好友"));
            }
            String phone = user.phone == null ? null : normalize(user.phone);
            for (Map.Entry<Long, Map<String, String>> book : contactBooks.entrySet()) {
                // A user is suggested when their book holds this user's phone, with both numbers
                // normalized. If that user already sent a request, they are skipped because they
                // appear above as type 1. A user with no phone gets no contact suggestions.
                if (phone != null && book.getKey() != user.id && !requestsTo(user.id).containsKey(book.getKey())
                        && book.getValue().keySet().stream().anyMatch(p -> phone.equals(normalize(p)))) {
                    rows.add(recommendation(store.users.get(book.getKey()), TYPE_CONTACT,
                            isFriend(user.id, book.getKey()), "TA的通讯录里有你"));
                }
            }
            return r.page("list", rows);
        });
        server.route("/blog/list", r -> {
            Store.User user = r.user();
            long userId = r.longParam("userId", 0);
            Set<Long> authors = new LinkedHashSet<>();
            // A nonzero userId shows only that user's blogs, and the user must exist. Without it
            // the feed mixes the caller's own blogs with every friend's.
            if (userId != 0) {
                authors.add(userParam(r, "userId").id);
            } else {
                authors.add(user.id);
                authors.addAll(friendIds(user.id));
            }
            return blogPage(authors, r);
        });
        server.route("/blog/my", r -> blogPage(Collections.singleton(r.user().id), r));
    }

    /** The user's friends, in the order they were made. */
    public List<Store.User> friendsOf(long userId) {
        List<Store.User> list = new ArrayList<>();
        for (long id : friendIds(userId)) {
            list.add(store.users.get(id));
        }
        return list;
    }

    public boolean isFriend(long userId, long otherId) {
        return friendIds(userId).contains(otherId);
    }

    /**
     * What /friend/add does: a new friendship holds both ways and leaves the other user a
     * request; adding back someone who asked accepts their request.
     */
    public void add(long userId, long otherId) throws ApiError {
        // Adding yourself is refused before any state changes.
        if (userId == otherId) {
            throw new ApiError(ApiError.INVALID_REQUEST, "不能添加自己为好友");
        }
        FriendRequest asked = requestsTo(userId).get(otherId);
        // The other user asked first, so this add is an acceptance. The friendship already exists
        // from their add, so the check below adds nothing and leaves no new request.
        if (asked != null) {
            asked.accepted = true;
        }
        // If A adds B, A and B become friends and B gets a request from A. Adding again while
        // still friends changes nothing.
        if (!isFriend(userId, otherId)) {
            friendIds(userId).add(otherId);
            friendIds(otherId).add(userId);
            // A new request is left only when the other user had not asked. After a remove and a
            // re-add the old entry is kept; put replaces it with a fresh, unseen one at its old
            // position.
            if (asked == null) {
                requestsTo(otherId).put(userId, new FriendRequest(userId));
            }
        }
    }

    /** A blog by userId with the given picture paths, newest of all. */
    public Blog addBlog(long userId, String content, String... pics) {
        Blog blog = new Blog();
        blog.id = store.nextId();
        blog.userId = userId;
        blog.content = content;
        // With no pictures this joins to the empty string, which /friend/info skips.
        blog.pic = String.join(",", pics);
        blogs.add(blog);
        return blog;
    }

    private Set<Long> friendIds(long userId) {
        // Looking up a user creates an empty set for them, so reads also add map entries.
        return friends.computeIfAbsent(userId, id -> new LinkedHashSet<>());
    }

    private Map<Long, FriendRequest> requestsTo(long userId) {
        return requests.computeIfAbsent(userId, id -> new LinkedHashMap<>());
    }

    private Store.User userParam(Request r, String name) throws ApiError {
        // A missing param reads as 0. Any id with no stored user is answered with INVALID_REQUEST.
        Store.User user = store.users.get(r.longParam(name, 0));
        if (user == null) {
            throw new ApiError(ApiError.INVALID_REQUEST, "用户不存在");
        }
        return user;
    }

    private static JsonObject recommendation(Store.User other, int type, boolean added, String reason) {
        JsonObject row = new JsonObject();
        row.addProperty("id", other.id);
        row.addProperty("nickname", other.nickname);
        row.addProperty("figure", other.figure);
        row.addProperty("sex", other.sex);
        row.addProperty("type", type);
        row.addProperty("flag", added ? 1 : 0);
        row.addProperty("reason", reason);
        return row;
    }

    /** The authors' blogs older than beforeId (all when it is absent), newest first, pageSize of them. */
    private JsonObject blogPage(Set<Long> authors, Request r) throws ApiError {
        // beforeId works as a cursor. A client passes the smallest id it already has to get the
        // next page of strictly smaller ids.
        List<Blog> older = blogsOf(authors, r.longParam("beforeId", Long.MAX_VALUE));
        // A pageSize of zero or less is treated as 1.
        int pageSize = Math.max(1, r.intParam("pageSize", 10));
        JsonArray list = new JsonArray();
        for (Blog blog : older.subList(0, Math.min(pageSize, older.size()))) {
            Store.User author = store.users.get(blog.userId);
            JsonObject row = ReplacementServer.GSON.toJsonTree(blog).getAsJsonObject();
            row.addProperty("nickname", author.nickname);
            row.addProperty("figure", author.figure);
            // Praises and comments have no storage here, so these counts and lists are always zero
            // and empty.
            row.addProperty("praiseCount", 0);
            row.addProperty("commentCount", 0);
            row.add("comments", new JsonArray());
            row.add("praises", new JsonArray());
            list.add(row);
        }
        JsonObject result = new JsonObject();
        result.add("list", list);
        // With 25 matching blogs and pageSize 10, this returns 10 rows and hasMore true. A later
        // page that reaches the last blog gives false.
        result.addProperty("hasMore", older.size() > pageSize);
        return result;
    }

    private List<Blog> blogsOf(Set<Long> authors, long beforeId) {
        List<Blog> list = new ArrayList<>();
        for (Blog blog : blogs) {
            if (authors.contains(blog.userId) && blog.id < beforeId) {
                list.add(blog);
            }
        }
        // Sorting by descending id is what "newest first" means throughout this class.
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    private static JsonArray contactArray(String json) throws ApiError {
        try {
            // A null or empty param counts as no contacts. Text that is not a JSON array is turned
            // into INVALID_REQUEST by the catch below.
            return json == null || json.isEmpty() ? new JsonArray() : JsonParser.parseString(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new ApiError(ApiError.INVALID_REQUEST, "通讯录格式错误");
        }
    }

    private static void putContacts(Map<String, String> book, String json) throws ApiError {
        for (JsonElement contact : contactArray(json)) {
            JsonObject c = contact.getAsJsonObject();
            // Entries with a missing or null phone are dropped, and a missing name becomes "". A
            // repeated phone keeps its first position but takes the later name.
            if (c.has("phone") && !c.get("phone").isJsonNull()) {
                book.put(c.get("phone").getAsString(), c.has("name") && !c.get("name").isJsonNull() ? c.get("name").getAsString() : "");
            }
        }
    }

    /** The phone's digits, without a leading 86 or 0086 country code. */
    static String normalize(String phone) {
        String digits = phone.replaceAll("\\D", "");
        // For example, "+86 139-1234-5678" has 13 digits matching 86 plus 11, so it becomes
        // 13912345678. "0086" plus 11 digits is cut the same way. Any other digit string,
        // including 12 digits without that prefix, is returned unchanged.
        return digits.length() > 11 && digits.matches("(00)?86\\d{11}") ? digits.substring(digits.length() - 11) : digits;
    }
}
