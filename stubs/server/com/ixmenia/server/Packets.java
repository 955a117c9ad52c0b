// Replacement for the app's HTTP server (a test-side stand-in): packets, runners, packet requests, coupons and WeChat Pay orders.
package com.ixmenia.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The packets' state. Sums are exact (BigDecimal yuan, two decimals; GSON writes them as numbers).
 * WeChat Pay is a stand-in: an order stays unpaid until a test's own call of payOrder.
 */
public class Packets {
    /** Packet.type */
    public static final int SINGLE = 1;
    public static final int MULTI = 2;
    /** Packet.status */
    public static final int UNPAID = 1;
    public static final int VALID = 2;
    public static final int COMPLETED = 3;
    public static final int EXPIRED = 4;
    public static final int PERSON_LIMIT = 5;
    /** Runner.status */
    public static final int UNCLAIMED = 1;
    public static final int RUNNING = 2;
    public static final int APPLICANT = 3;
    public static final int IGNORED = 4;
    public static final int TAKEN_BACK = 5;
    public static final int PASSED = 6;

    public static class Packet {
        public long id;
        public long senderId;
        public int type;
        public Long toUserId;
        public BigDecimal totalAmount;
        public BigDecimal everyTimeAmount;
        public BigDecimal remainAmount;
        public int maxPerson;
        /** Metres. */
        public double minMileage;
        /** Months (6, the app's default, unless set). */
        public int validPeriod = 6;
        public Date createdTime = new Date();
        public Date expirationDate = expiration(validPeriod);
        public String message;
        public int status = UNPAID;
        /** The creation's idempotency key. */
        public String uuid;
    }

    public static class Runner {
        public long id;
        public long packetId;
        public long userId;
        public int status;
        public BigDecimal runAmount = BigDecimal.ZERO.setScale(2);
        /** Metres. */
        public double runMileage;
        public int runTimes;
        public Date createdTime = new Date();
        public Date applyTime;
        public Date claimTime;

        /** A runner holds a place in the packet while unclaimed, running or passed. */
        public boolean holdsPlace() {
            return status == UNCLAIMED || status == RUNNING || status == PASSED;
        }
    }

    /** fromUserId asks toUserId for a packet; flag 1 once toUserId answered with one. */
    public static class PacketRequest {
        public long fromUserId;
        public long toUserId;
        public Date requestTime = new Date();
        public int flag;
    }

    /** Serialized as the app's CouponResult; userId never leaves the server. */
    public static class Coupon {
        public long id;
        public transient long userId;
        public String from = "跑步红包";
        public String description = "";
        public int type = 1;
        public int scene = 1;
        public Date receiveTime = new Date();
        public Date valdityEnd;
        /** What the coupon takes off a payment. */
        public BigDecimal amount;
        public int used;
    }

    /** The part of a packet's price left for WeChat Pay, with the balance and coupon parts it waits to take. */
    public static class WxOrder {
        public long id;
        public long packetId;
        public BigDecimal fundSubtract;
        public Long couponId;
        public boolean paid;
    }

    public final Map<Long, Packet> packets = new LinkedHashMap<>();
    public final List<Runner> runners = new ArrayList<>();
    public final List<PacketRequest> requests = new ArrayList<>();
    public final Map<Long, Coupon> coupons = new LinkedHashMap<>();
    public final Map<Long, WxOrder> orders = new LinkedHashMap<>();
    private final Store store;

    public Packets(Store store) {
        this.store = store;
    }

    public Packet packet(long id) {
        Packet packet = packets.get(id);
        if (packet != null) {
            checkExpired(packet);
        }
        return packet;
    }

    public Packet newPacket(long senderId) {
        Packet packet = new Packet();
        packet.id = store.nextId();
        packet.senderId = senderId;
        packets.put(packet.id, packet);
        return packet;
    }

    /** validPeriod months after now. */
    public static Date expiration(int validPeriod) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, validPeriod);
        return calendar.getTime();
    }

    /** A paid packet past its date expires, and what remains goes back to the sender. */
    public void checkExpired(Packet packet) {
        if (packet.status == VALID && packet.expirationDate.before(new Date())) {
            packet.status = EXPIRED;
            if (packet.remainAmount.signum() > 0) {
                store.funds.addFundRecord(store.users.get(packet.senderId), Funds.IN, packet.remainAmount,
                        Funds.PACKET_REFUND, "红包过期退款", "", Funds.DONE, packet.id);
                packet.remainAmount = BigDecimal.ZERO.setScale(2);
            }
        }
    }

    /** The packets a user sent (paid or not), newest first. */
    public List<Packet> sentBy(long userId) {
        List<Packet> list = new ArrayList<>();
        for (Packet packet : packets.values()) {
            if (packet.senderId == userId) {
                checkExpired(packet);
                list.add(0, packet);
            }
        }
        return list;
    }

    /** The paid packets a user holds as a runner (any runner status), newest first. */
    public List<Packet> receivedBy(long userId) {
        List<Packet> list = new ArrayList<>();
        for (Runner runner : runners) {
            if (runner.userId == userId && packets.get(runner.packetId).status != UNPAID) {
                list.add(0, packet(runner.packetId));
            }
        }
        return list;
    }

    /** The paid packets in which the user holds a place, newest first. */
    public List<Packet> received(long userId) {
        List<Packet> list = receivedBy(userId);
        list.removeIf(packet -> !runner(packet.id, userId).holdsPlace());
        return list;
    }

    /** The received packets still valid: the ones the user can run for. */
    public List<Packet> valid(long userId) {
        List<Packet> list = received(userId);
        list.removeIf(packet -> packet.status != VALID);
        return list;
    }

    /** A packet's runners in the order they came. */
    public List<Runner> runners(long packetId) {
        List<Runner> list = new ArrayList<>();
        for (Runner runner : runners) {
            if (runner.packetId == packetId) {
                list.add(runner);
            }
        }
        return list;
    }

    /** How many runners hold a place in the packet. */
    public int claimNumber(Packet packet) {
        int count = 0;
        for (Runner runner : runners(packet.id)) {
            if (runner.holdsPlace()) {
                count++;
            }
        }
        return count;
    }

    public Runner runner(long packetId, long userId) {
        for (Runner runner : runners) {
            if (runner.packetId == packetId && runner.userId == userId) {
                return runner;
            }
        }
        return null;
    }

    public Runner runnerById(long id) {
        for (Runner runner : runners) {
            if (runner.id == id) {
                return runner;
            }
        }
        return null;
    }

    /** Makes userId a runner of the packet with status, or sets the status of the runner already there. */
    public Runner addRunner(Packet packet, long userId, int status) {
        Runner runner = runner(packet.id, userId);
        if (runner == null) {
            runner = new Runner();
            runner.id = store.nextId();
            runner.packetId = packet.id;
            runner.userId = userId;
            runners.add(runner);
        }
        runner.status = status;
        if (status == RUNNING && runner.claimTime == null) {
            runner.claimTime = new Date();
        }
        return runner;
    }

    public Coupon addCoupon(long userId, BigDecimal amount) {
        Coupon coupon = new Coupon();
        coupon.id = store.nextId();
        coupon.userId = userId;
        coupon.amount = amount.setScale(2);
        coupon.valdityEnd = expiration(1);
        coupons.put(coupon.id, coupon);
        return coupon;
    }

    /** A user's unused coupons that are still valid. */
    public List<Coupon> coupons(long userId) {
        List<Coupon> list = new ArrayList<>();
        for (Coupon coupon : coupons.values()) {
            if (coupon.userId == userId && coupon.used == 0 && coupon.valdityEnd.after(new Date())) {
                list.add(coupon);
            }
        }
        return list;
    }

    /** The requests made to a user, newest first. */
    public List<PacketRequest> requestsTo(long userId) {
        List<PacketRequest> list = new ArrayList<>();
        for (PacketRequest request : requests) {
            if (request.toUserId == userId) {
                list.add(0, request);
            }
        }
        return list;
    }

    /** The open (unanswered) request from one user to another, or null. */
    public PacketRequest openRequest(long fromUserId, long toUserId) {
        for (PacketRequest request : requests) {
            if (request.fromUserId == fromUserId && request.toUserId == toUserId && request.flag == 0) {
                return request;
            }
        }
        return null;
    }

    public PacketRequest addRequest(long fromUserId, long toUserId) {
        PacketRequest request = openRequest(fromUserId, toUserId);
        if (request == null) {
            request = new PacketRequest();
            request.fromUserId = fromUserId;
            request.toUserId = toUserId;
            requests.add(request);
        }
        request.requestTime = new Date();
        return request;
    }

    /**
     * Pays the packet: fundSubtract out of the sender's balance, the coupon used; the rest (if any)
     * came from WeChat Pay. The packet becomes valid; a single packet for toUserId goes to that user,
     * whose open request to the sender is then answered.
     */
    public void pay(Packet packet, BigDecimal fundSubtract, Coupon coupon) {
        Store.User sender = store.users.get(packet.senderId);
        if (fundSubtract.signum() > 0) {
            store.funds.addFundRecord(sender, Funds.OUT, fundSubtract, Funds.PACKET_PAY, "发红包",
                    packet.message, Funds.DONE, packet.id);
        }
        if (coupon != null) {
            coupon.used = 1;
        }
        packet.status = VALID;
        if (packet.toUserId != null) {
            addRunner(packet, packet.toUserId, RUNNING);
            PacketRequest request = openRequest(packet.toUserId, packet.senderId);
            if (request != null) {
                request.flag = 1;
            }
        }
    }

    public WxOrder newOrder(Packet packet, BigDecimal fundSubtract, Long couponId) {
        WxOrder order = new WxOrder();
        order.id = store.nextId();
        order.packetId = packet.id;
        order.fundSubtract = fundSubtract;
        order.couponId = couponId;
        orders.put(order.id, order);
        return order;
    }

    /** The packet's newest order, or null. */
    public WxOrder order(long packetId) {
        WxOrder found = null;
        for (WxOrder order : orders.values()) {
            if (order.packetId == packetId) {
                found = order;
            }
        }
        return found;
    }

    /** The WeChat Pay stand-in's payment notice: only a test's own call makes it. */
    public void payOrder(WxOrder order) {
        Packet packet = packets.get(order.packetId);
        if (!order.paid && packet.status == UNPAID) {
            order.paid = true;
            pay(packet, order.fundSubtract, order.couponId == null ? null : coupons.get(order.couponId));
        }
    }
}
