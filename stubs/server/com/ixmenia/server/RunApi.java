// Replacement for the app's HTTP server (a test-side stand-in): finished runs, their point files, route pictures and packet payouts.
package com.ixmenia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * /run/done keeps a run (once per uuid) with its uploaded point file and pays it out of the
 * runner's packets (see payOut); /run/list, /run/packets, /run/uploadRoutePic and /run/wxshare
 * read and change the runs kept here.
 */
public class RunApi {

    /** A run as the app's RunDetailsResult; startTime is written apart (see toJson). */
    public static class Run {
        public long id;
        public transient long userId;
        public transient Date start;
        public int duration;
        public double mileage;
        public double calorie;
        public double speed;
        public long pace;
        public int totalPacketCount;
        public int packetCount;
        public BigDecimal amount = BigDecimal.ZERO.setScale(2);
        public String packetDesc;
        public int packetResult;
        public String pic;
        public String pointFile;
        public String kms;
        public String clientId;
        public transient boolean gpsMock;
        public transient boolean cheating;
        /** What each packet paid on this run, by packet id. */
        public transient Map<Long, BigDecimal> payouts = new LinkedHashMap<>();
    }

    public final List<Run> runs = new ArrayList<>();
    private final Store store;

    public RunApi(final ReplacementServer server) {
        store = server.store;
        server.route("/run/done", r -> {
            Store.User user = r.user();
            String uuid = r.param("uuid", "");
            for (Run run : runs) {
                if (run.userId == user.id && uuid.equals(run.clientId)) {
                    return doneResult(run);
                }
            }
            Request.Part points = r.files.get("pointFile");
            if (points == null || uuid.isEmpty()) {
                throw new ApiError(ApiError.INVALID_REQUEST, "缺少运动轨迹");
            }
            Run run = new Run();
            run.id = store.nextId();
            run.userId = user.id;
            run.clientId = uuid;
            run.start = new Date(r.longParam("startTime", System.currentTimeMillis()));
            run.duration = r.intParam("duration", 0);
            run.mileage = r.doubleParam("mileage", 0);
            run.speed = r.doubleParam("speed", 0);
            run.pace = r.longParam("pace", 0);
            run.calorie = r.doubleParam("calorie", 0);
            run.kms = r.param("kms", "[]");
            run.gpsMock = r.intParam("gpsMock", 0) == 1;
            run.cheating = r.intParam("cheating", 0) == 1;
            run.pointFile = store.saveFile(points.fileName, points.bytes);
            runs.add(run);
            user.mileage += run.mileage;
            user.calorie += run.calorie;
            user.duration += run.duration;
            user.lastRunMileage = run.mileage;
            user.lastRunTime = run.start;
            payOut(user, run);
            return doneResult(run);
        });
        server.route("/run/uploadRoutePic", r -> {
            Run run = run(r.user(), r.longParam("runId", 0));
            Request.Part pic = r.files.get("pic");
            if (pic == null) {
                throw new ApiError(ApiError.INVALID_REQUEST, "没有上传图片");
            }
            run.pic = store.saveFile(pic.fileName, pic.bytes);
            JsonObject result = new JsonObject();
            result.addProperty("pic", run.pic);
            return result;
        });
        server.route("/run/wxshare", r -> {
            Run run = run(r.user(), r.longParam("id", 0));
            JsonObject share = new JsonObject();
            share.addProperty("wxShareTitle", String.format("我跑了%.2f公里", run.mileage / 1000));
            share.addProperty("wxShareDesc", String.format("用时%d分%d秒，赢得%d个红包", run.duration / 60, run.duration % 60, run.packetCount));
            share.addProperty("wxShareUrl", server.baseUrl() + "/files/" + (run.pic != null ? run.pic : run.pointFile));
            share.addProperty("wxShareLogo", run.pic != null ? server.baseUrl() + "/files/" + run.pic : null);
            return share;
        });
        server.route("/run/list", r -> {
            Store.User user = r.user();
            long before = r.longParam("beforeTime", Long.MAX_VALUE);
            int pageSize = r.intParam("pageSize", 10);
            List<Run> mine = new ArrayList<>();
            for (Run run : runs) {
                if (run.userId == user.id && run.start.getTime() < before) {
                    mine.add(run);
                }
            }
            mine.sort((a, b) -> b.start.compareTo(a.start));
            JsonArray list = new JsonArray();
            for (Run run : mine.subList(0, Math.min(pageSize, mine.size()))) {
                list.add(toJson(run));
            }
            JsonObject result = new JsonObject();
            result.add("list", list);
            result.addProperty("hasMore", mine.size() > pageSize);
            return result;
        });
        server.route("/run/packets", r -> {
            Run run = run(r.user(), r.longParam("runId", 0));
            List<JsonObject> packets = new ArrayList<>();
            for (long id : run.payouts.keySet()) {
                Packets.Packet packet = store.packets.packet(id);
                Store.User sender = store.users.get(packet.senderId);
                Packets.Runner runner = store.packets.runner(packet.id, run.userId);
                JsonObject item = ReplacementServer.GSON.toJsonTree(packet).getAsJsonObject();
                item.addProperty("minMileage", (int) packet.minMileage);
                item.addProperty("thisTimeAmount", run.payouts.get(packet.id));
                item.addProperty("claimNumber", store.packets.claimNumber(packet));
                item.addProperty("senderName", sender.nickname);
                item.addProperty("senderFigure", sender.figure);
                item.add("claimTime", ReplacementServer.GSON.toJsonTree(runner.claimTime));
                packets.add(item);
            }
            return r.page("packets", packets);
        });
    }

    /**
     * Pays the run from each packet the runner holds (as a runner who was sent it, claimed it or was
     * passed), that is valid and not expired, and whose minimum mileage the run reaches: its
     * everyTimeAmount, at most what remains, into the runner's balance with a fund record. A packet
     * with nothing left is completed. A run with mocked or degenerate GPS wins nothing.
     */
    private void payOut(Store.User user, Run run) {
        int reached = 0;
        for (Packets.Runner runner : new ArrayList<>(store.packets.runners)) {
            Packets.Packet packet = store.packets.packet(runner.packetId);
            if (runner.userId != user.id || packet.status != Packets.VALID || !runner.holdsPlace()) {
                continue;
            }
            run.totalPacketCount++;
            if (run.mileage < packet.minMileage || run.gpsMock || run.cheating) {
                continue;
            }
            reached++;
            BigDecimal amount = packet.everyTimeAmount.min(packet.remainAmount);
            packet.remainAmount = packet.remainAmount.subtract(amount);
            if (packet.remainAmount.signum() == 0) {
                packet.status = Packets.COMPLETED;
            }
            store.packets.addRunner(packet, user.id, Packets.RUNNING);
            runner.runTimes++;
            runner.runMileage += run.mileage;
            runner.runAmount = runner.runAmount.add(amount);
            store.funds.addFundRecord(user, Funds.IN, amount, Funds.PACKET_WIN, "跑步红包",
                    store.users.get(packet.senderId).nickname + "的红包", Funds.DONE, packet.id);
            user.amount = BigDecimal.valueOf(user.amount).add(amount).doubleValue();
            run.payouts.put(packet.id, amount);
            run.amount = run.amount.add(amount);
        }
        run.packetCount = run.payouts.size();
        if (run.packetCount > 0) {
            run.packetDesc = String.format("本次跑步赢得%d个红包，共%s元", run.packetCount, run.amount.toPlainString());
        } else if (run.gpsMock || run.cheating) {
            run.packetDesc = "本次跑步的GPS轨迹异常，不能领取红包";
        } else if (run.totalPacketCount > 0) {
            run.packetDesc = "本次跑步的里程没有达到红包的要求";
        } else {
            run.packetDesc = "您还没有可以跑的红包，快去讨一个吧";
        }
    }

    private Run run(Store.User user, long id) throws ApiError {
        for (Run run : runs) {
            if (run.id == id && run.userId == user.id) {
                return run;
            }
        }
        throw new ApiError(ApiError.INVALID_REQUEST, "运动记录不存在");
    }

    private static JsonObject doneResult(Run run) {
        JsonObject result = new JsonObject();
        result.addProperty("runId", run.id);
        result.addProperty("amount", run.amount);
        result.addProperty("packetCount", run.packetCount);
        result.addProperty("packetResult", run.packetResult);
        result.addProperty("packetDesc", run.packetDesc);
        result.addProperty("totalPacketCount", run.totalPacketCount);
        return result;
    }

    /** /run/list is read with plain Gson, so startTime goes out as ISO-8601 in UTC, which it reads too. */
    private static JsonObject toJson(Run run) {
        JsonObject json = ReplacementServer.GSON.toJsonTree(run).getAsJsonObject();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        json.addProperty("startTime", iso.format(run.start));
        return json;
    }
}
