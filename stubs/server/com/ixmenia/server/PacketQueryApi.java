// Replacement for the app's HTTP server (a test-side stand-in): received and sent packets, their totals, runners and applicants.
package com.ixmenia.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and answers from the packets, runners and payouts (each runner's runAmount, runTimes and
 * runMileage) that Packets holds. A runner holds a place in a packet while unclaimed, running or
 * passed; maxPerson bounds those places, and a valid packet with no place left is shown as
 * PERSON_LIMIT.
 */
public class PacketQueryApi {
    /** One packet as both ReceivedPacketDetailsResult and SentPacketDetailsResult read it. */
    static class PacketView {
        long id;
        int type;
        long senderId;
        String senderName;
        String senderFigure;
        BigDecimal totalAmount;
        BigDecimal remainAmount;
        BigDecimal everyTimeAmount;
        /** What the viewer has earned from it as a runner. */
        BigDecimal runAmount;
        double minMileage;
        int maxPerson;
        int claimNumber;
        int applyNumber;
        int newApplyNumber;
        String message;
        int status;
        String statusString;
        boolean showStatus;
        boolean canSend;
        boolean autoPassApply;
        Date createdTime;
        Date expirationDate;
        Date claimTime;
    }

    /** One runner as PacketRunnerResult. */
    static class RunnerView {
        long id;
        long userId;
        String nickname;
        String figure;
        int runTimes;
        double runMileage;
        BigDecimal runAmount;
        int status;
        Date applyTime;
        Date claimTime;
        Date createdTime;
    }

    private final Store store;
    private final Packets packets;
    /** When each user last listed what they received. */
    private final Map<Long, Date> receivedListed = new HashMap<>();

    public PacketQueryApi(ReplacementServer server) {
        store = server.store;
        packets = store.packets;
        server.route("/packet/receivedTotal", r -> {
            Store.User user = r.user();
            List<Packets.Packet> received = packets.received(user.id);
            BigDecimal amount = BigDecimal.ZERO.setScale(2);
            for (Packets.Packet packet : received) {
                amount = amount.add(packets.runner(packet.id, user.id).runAmount);
            }
            JsonObject total = new JsonObject();
            total.addProperty("amount", amount);
            total.addProperty("totalCount", received.size());
            total.addProperty("validCount", packets.valid(user.id).size());
            return total;
        });
        server.route("/packet/sentTotal", r -> {
            List<Packets.Packet> sent = sent(r.user().id);
            BigDecimal amount = BigDecimal.ZERO.setScale(2);
            for (Packets.Packet packet : sent) {
                amount = amount.add(packet.totalAmount);
            }
            JsonObject total = new JsonObject();
            total.addProperty("amount", amount);
            total.addProperty("count", sent.size());
            return total;
        });
        // The badge counts the packets received since the user last listed them.
        store.reminds.put("newPackets", user -> {
            Date listed = receivedListed.get(user.id);
            int count = 0;
            for (Packets.Packet packet : packets.received(user.id)) {
                count += listed == null || packets.runner(packet.id, user.id).createdTime.after(listed) ? 1 : 0;
            }
            return count;
        });
        server.route("/packet/receivedList", r -> {
            receivedListed.put(r.user().id, new Date());
            return r.page("packets", views(packets.received(r.user().id), r.user()));
        });
        server.route("/packet/validPackets", r -> r.page("packets", views(packets.valid(r.user().id), r.user())));
        server.route("/packet/sentList", r -> r.page("packets", views(sent(r.user().id), r.user())));
        server.route("/packet/receivedDetails", r -> {
            Store.User user = r.user();
            Packets.Packet packet = packet(r.longParam("id", 0));
            JsonObject details = ReplacementServer.GSON.toJsonTree(view(packet, user)).getAsJsonObject();
            PacketApi.addShare(details, server, store.users.get(packet.senderId), packet);
            return details;
        });
        server.route("/packet/sentDetails", r -> view(ownPacket(r, "id"), r.user()));
        server.route("/packet/runners", r -> {
            r.user();
            List<Packets.Runner> runners = ranked(packet(r.longParam("packetId", 0)).id);
            runners.removeIf(runner -> !runner.holdsPlace());
            return r.page("runners", runnerViews(runners));
        });
        server.route("/packet/sentPacketApplicants", r ->
                r.page("applicants", runnerViews(ranked(ownPacket(r, "packetId").id))));
        server.route("/packet/passRunner", r -> {
            Packets.Packet packet = ownPacket(r, "packetId");
            Packets.Runner runner = runner(packet, r, Packets.APPLICANT);
            if (packets.claimNumber(packet) >= packet.maxPerson) {
                throw new ApiError(PacketApi.PACKET_MAX_PERSON_LIMIT, "红包参与人数已到上限");
            }
            runner.status = Packets.PASSED;
            return null;
        });
        server.route("/packet/ignoreRunner", r -> {
            runner(ownPacket(r, "packetId"), r, Packets.APPLICANT).status = Packets.IGNORED;
            return null;
        });
        // Only a runner who has not claimed the packet yet is taken back; the place is then free.
        server.route("/packet/takebackRunner", r -> {
            runner(ownPacket(r, "packetId"), r, Packets.UNCLAIMED).status = Packets.TAKEN_BACK;
            return null;
        });
    }

    /** The paid packets the user sent, newest first. */
    private List<Packets.Packet> sent(long userId) {
        List<Packets.Packet> list = packets.sentBy(userId);
        list.removeIf(packet -> packet.status == Packets.UNPAID);
        return list;
    }

    /** Running runners first, ranked by what they earned, then by mileage; the others as they came. */
    private List<Packets.Runner> ranked(long packetId) {
        List<Packets.Runner> list = packets.runners(packetId);
        list.sort(Comparator.comparing((Packets.Runner runner) -> runner.status != Packets.RUNNING)
                .thenComparing(runner -> runner.status == Packets.RUNNING ? runner.runAmount.negate() : BigDecimal.ZERO)
                .thenComparing(runner -> runner.status == Packets.RUNNING ? -runner.runMileage : 0));
        return list;
    }

    private Packets.Packet packet(long id) throws ApiError {
        Packets.Packet packet = packets.packet(id);
        if (packet == null || packet.status == Packets.UNPAID) {
            throw new ApiError(PacketApi.PACKET_NOT_EXIST, "红包不存在");
        }
        return packet;
    }

    /** The packet named by the param, which the signed-in user must have sent. */
    private Packets.Packet ownPacket(Request r, String param) throws ApiError {
        Packets.Packet packet = packet(r.longParam(param, 0));
        if (packet.senderId != r.user().id) {
            throw new ApiError(PacketApi.PACKET_NOT_EXIST, "红包不存在");
        }
        return packet;
    }

    /** The runnerId param's runner of the packet, which must still have this status (an applicant waiting for an answer, an unclaimed runner). */
    private Packets.Runner runner(Packets.Packet packet, Request r, int status) throws ApiError {
        Packets.Runner runner = packets.runnerById(r.longParam("runnerId", 0));
        if (runner == null || runner.packetId != packet.id || runner.status != status) {
            throw new ApiError(ApiError.INVALID_REQUEST, "该红包请求不存在或已处理");
        }
        return runner;
    }

    private List<PacketView> views(List<Packets.Packet> list, Store.User viewer) {
        List<PacketView> views = new ArrayList<>();
        for (Packets.Packet packet : list) {
            views.add(view(packet, viewer));
        }
        return views;
    }

    private PacketView view(Packets.Packet packet, Store.User viewer) {
        PacketView view = new PacketView();
        Store.User sender = store.users.get(packet.senderId);
        view.id = packet.id;
        view.type = packet.type;
        view.senderId = packet.senderId;
        view.senderName = sender.nickname;
        view.senderFigure = sender.figure;
        view.totalAmount = packet.totalAmount;
        view.remainAmount = packet.remainAmount;
        view.everyTimeAmount = packet.everyTimeAmount;
        view.minMileage = packet.minMileage;
        view.maxPerson = packet.maxPerson;
        view.message = packet.message;
        view.createdTime = packet.createdTime;
        view.expirationDate = packet.expirationDate;
        view.claimNumber = packets.claimNumber(packet);
        for (Packets.Runner runner : packets.runners(packet.id)) {
            if (runner.status == Packets.APPLICANT) {
                view.applyNumber++;
            }
        }
        view.newApplyNumber = view.applyNumber;
        view.status = packet.status == Packets.VALID && view.claimNumber >= packet.maxPerson ? Packets.PERSON_LIMIT : packet.status;
        view.canSend = view.status == Packets.VALID;
        view.statusString = view.status == Packets.COMPLETED ? "红包已被跑完"
                : view.status == Packets.EXPIRED ? "红包已过期"
                : view.status == Packets.PERSON_LIMIT ? "参与人数已达上限" : "进行中";
        view.showStatus = view.status != Packets.VALID;
        Packets.Runner mine = packets.runner(packet.id, viewer.id);
        view.runAmount = mine != null ? mine.runAmount : BigDecimal.ZERO.setScale(2);
        view.claimTime = mine != null ? mine.claimTime : null;
        return view;
    }

    private List<RunnerView> runnerViews(List<Packets.Runner> runners) {
        List<RunnerView> views = new ArrayList<>();
        for (Packets.Runner runner : runners) {
            Store.User user = store.users.get(runner.userId);
            RunnerView view = new RunnerView();
            view.id = runner.id;
            view.userId = runner.userId;
            view.nickname = user.nickname;
            view.figure = user.figure;
            view.runTimes = runner.runTimes;
            view.runMileage = runner.runMileage;
            view.runAmount = runner.runAmount;
            view.status = runner.status;
            view.applyTime = runner.applyTime;
            view.claimTime = runner.claimTime;
            view.createdTime = runner.createdTime;
            views.add(view);
        }
        return views;
    }
}
