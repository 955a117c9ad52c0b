// Replacement for the app's HTTP server (a test-side stand-in): creating, paying and sending packets, and packet requests.
package com.ixmenia.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * State in store.packets and store.funds. WeChat Pay is a stand-in: /packet/pay makes an order
 * for what balance and coupon leave, and it stays unpaid unless a test calls Packets.payOrder.
 */
public class PacketApi {
    public static final int INVALID_COUPON_ID = 50004;
    public static final int ORDER_ALREADY_PAYED = 50005;
    public static final int INVALID_PAY_PARAMETER = 50010;
    public static final int USER_NOT_EXIST = 60001;
    public static final int PACKET_NOT_EXIST = 60002;
    public static final int PACKET_MAX_PERSON_LIMIT = 60003;

    private final ReplacementServer server;
    private final Store store;
    private final Packets packets;
    /** When each user last listed the requests made to them. */
    private final Map<Long, Date> requestsListed = new HashMap<>();

    public PacketApi(final ReplacementServer server) {
        this.server = server;
        store = server.store;
        packets = store.packets;
        server.route("/packet/create", this::create);
        server.route("/packet/pay", this::pay);
        server.route("/packet/checkHasPayed", r -> {
            Packets.Packet packet = ownPacket(r.user(), r.longParam("id", 0));
            return Collections.singletonMap("payed", packet.status == Packets.UNPAID ? 0 : 1);
        });
        server.route("/packet/send", r -> {
            Packets.Packet packet = ownPacket(r.user(), r.longParam("packetId", 0));
            Store.User to = user(r.longParam("toUserId", 0));
            if (packet.status != Packets.VALID) {
                throw new ApiError(ApiError.INVALID_REQUEST, packet.status == Packets.UNPAID ? "红包还没有支付" : "红包已失效");
            }
            int holders = 0;
            for (Packets.Runner runner : packets.runners(packet.id)) {
                if (runner.userId != to.id && runner.holdsPlace()) {
                    holders++;
                }
            }
            if (holders >= packet.maxPerson) {
                throw new ApiError(PACKET_MAX_PERSON_LIMIT, "该红包参与人数已到上限");
            }
            packets.addRunner(packet, to.id, Packets.UNCLAIMED);
            return null;
        });
        server.route("/packet/sendRequest", r -> {
            Store.User me = r.user();
            Store.User to = user(r.longParam("userId", 0));
            if (to.id == me.id) {
                throw new ApiError(ApiError.INVALID_REQUEST, "不能向自己讨红包");
            }
            packets.addRequest(me.id, to.id);
            return null;
        });
        // The badge counts the unanswered requests that came since the user last listed them.
        store.reminds.put("packetRequests", user -> {
            int count = 0;
            for (Packets.PacketRequest request : packets.requestsTo(user.id)) {
                Date listed = requestsListed.get(user.id);
                count += request.flag == 0 && (listed == null || request.requestTime.after(listed)) ? 1 : 0;
            }
            return count;
        });
        server.route("/packet/requests", r -> {
            Store.User me = r.user();
            requestsListed.put(me.id, new Date());
            List<JsonObject> list = new ArrayList<>();
            for (Packets.PacketRequest request : packets.requestsTo(me.id)) {
                Store.User from = store.users.get(request.fromUserId);
                JsonObject item = new JsonObject();
                item.addProperty("userId", from.id);
                item.addProperty("nickname", from.nickname);
                item.addProperty("figure", from.figure);
                item.addProperty("flag", request.flag);
                item.add("requestTime", ReplacementServer.GSON.toJsonTree(request.requestTime));
                list.add(item);
            }
            return r.page("friends", list);
        });
        server.route("/packet/getRequestToWx", r -> {
            Store.User me = r.user();
            JsonObject share = new JsonObject();
            share.addProperty("wxShareTitle", me.nickname + "向你讨红包");
            share.addProperty("wxShareDesc", "发个运动红包，督促TA去跑步吧");
            share.addProperty("wxShareUrl", server.baseUrl() + "/share/request/" + me.id);
            share.addProperty("wxShareLogo", me.figure);
            return share;
        });
    }

    private Store.User user(long id) throws ApiError {
        Store.User user = store.users.get(id);
        if (user == null) {
            throw new ApiError(USER_NOT_EXIST, "用户不存在");
        }
        return user;
    }

    private Packets.Packet ownPacket(Store.User user, long id) throws ApiError {
        Packets.Packet packet = packets.packet(id);
        if (packet == null || packet.senderId != user.id) {
            throw new ApiError(PACKET_NOT_EXIST, "红包不存在");
        }
        return packet;
    }

    /** Yuan with at most two decimals, above zero. */
    private static BigDecimal amount(Request r, String name) throws ApiError {
        BigDecimal amount;
        try {
            amount = new BigDecimal(r.param(name, "")).stripTrailingZeros();
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.INVALID_REQUEST, "参数错误：" + name);
        }
        if (amount.signum() <= 0 || amount.scale() > 2) {
            throw new ApiError(ApiError.INVALID_REQUEST, "金额应大于0，最多两位小数");
        }
        return amount.setScale(2);
    }

    private Object create(Request r) throws ApiError {
        Store.User me = r.user();
        String uuid = r.param("uuid", "");
        Packets.Packet packet = null;
        for (Packets.Packet p : packets.sentBy(me.id)) {
            if (!uuid.isEmpty() && uuid.equals(p.uuid)) {
                packet = p;
            }
        }
        if (packet == null) {
            int type = r.intParam("type", 0);
            int maxPerson = r.intParam("maxPerson", 0);
            BigDecimal total = amount(r, "totalAmount");
            BigDecimal everyTime = amount(r, "everyTimeAmount");
            Long toUserId = r.param("toUserId") == null ? null : user(r.longParam("toUserId", 0)).id;
            if ((type != Packets.SINGLE || maxPerson != 1) && (type != Packets.MULTI || maxPerson < 2 || toUserId != null)
                    || everyTime.compareTo(total) > 0 || r.intParam("validPeriod", 0) < 1 || r.doubleParam("minMileage", 0) <= 0) {
                throw new ApiError(ApiError.INVALID_REQUEST, "红包参数错误");
            }
            packet = packets.newPacket(me.id);
            packet.uuid = uuid;
            packet.type = type;
            packet.maxPerson = maxPerson;
            packet.toUserId = toUserId;
            packet.totalAmount = packet.remainAmount = total;
            packet.everyTimeAmount = everyTime;
            packet.minMileage = r.doubleParam("minMileage", 0);
            packet.validPeriod = r.intParam("validPeriod", 0);
            packet.expirationDate = Packets.expiration(packet.validPeriod);
            packet.message = r.param("message", "");
        }
        JsonObject result = new JsonObject();
        result.addProperty("packetId", packet.id);
        result.addProperty("balance", store.funds.balance(me));
        result.add("coupons", ReplacementServer.GSON.toJsonTree(packets.coupons(me.id)));
        addShare(result, server, me, packet);
        return result;
    }

    /** The page that shares a packet on WeChat, as its creation and its details answer it. */
    static void addShare(JsonObject result, ReplacementServer server, Store.User sender, Packets.Packet packet) {
        result.addProperty("wxShareTitle", sender.nickname + "的运动红包");
        result.addProperty("wxShareDesc", packet.message);
        result.addProperty("wxShareUrl", server.baseUrl() + "/share/packet/" + packet.id);
        result.addProperty("wxShareLogo", sender.figure);
    }

    /** Coupon first (up to the total), then balance, which needs the phone's code; what is left goes to WeChat Pay. */
    private Object pay(Request r) throws ApiError {
        Store.User me = r.user();
        Packets.Packet packet = ownPacket(me, r.longParam("id", 0));
        if (packet.status != Packets.UNPAID) {
            throw new ApiError(ORDER_ALREADY_PAYED, "红包已支付");
        }
        long couponId = r.longParam("couponId", 0);
        Packets.Coupon coupon = null;
        BigDecimal couponSubtract = BigDecimal.ZERO.setScale(2);
        if (couponId != 0) {
            coupon = packets.coupons.get(couponId);
            if (coupon == null || !packets.coupons(me.id).contains(coupon)) {
                throw new ApiError(INVALID_COUPON_ID, "代金券无效");
            }
            couponSubtract = coupon.amount.min(packet.totalAmount);
        }
        BigDecimal fundSubtract = Funds.yuan(r.doubleParam("fundSubtract", 0));
        BigDecimal realAmount = packet.totalAmount.subtract(couponSubtract).subtract(fundSubtract);
        if (fundSubtract.signum() < 0 || fundSubtract.compareTo(store.funds.balance(me)) > 0 || realAmount.signum() < 0
                || Funds.yuan(r.doubleParam("couponSubtract", 0)).compareTo(couponSubtract) != 0
                || Funds.yuan(r.doubleParam("realAmount", 0)).compareTo(realAmount) != 0) {
            throw new ApiError(INVALID_PAY_PARAMETER, "支付金额不正确");
        }
        // Money from the balance needs the code last sent to the user's phone (a bind's code too).
        if (fundSubtract.signum() > 0) {
            AccountApi.checkCode(r, store, me.phone);
        }
        JsonObject result = new JsonObject();
        if (realAmount.signum() == 0) {
            packets.pay(packet, fundSubtract, coupon);
            result.addProperty("status", 2);
            return result;
        }
        Packets.WxOrder order = packets.newOrder(packet, fundSubtract, coupon == null ? null : coupon.id);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        long timestamp = System.currentTimeMillis() / 1000;
        result.addProperty("status", 1);
        result.addProperty("appid", "wx-stand-in");
        result.addProperty("partnerid", "stand-in");
        result.addProperty("prepayid", "wx" + order.id);
        result.addProperty("noncestr", nonce);
        result.addProperty("timestamp", timestamp);
        result.addProperty("package", "Sign=WXPay");
        result.addProperty("sign", Request.md5(order.id + nonce + timestamp).toUpperCase());
        return result;
    }
}
