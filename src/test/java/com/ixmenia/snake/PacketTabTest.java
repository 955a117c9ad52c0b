/*
 * Robolectric tests for the packet tab and the screens it leads to. Each test seeds packets,
 * runners and fund records straight into server.store, then opens an activity and waits for its
 * views to show them. A few tests instead post to the packet API and check the code it returns.
 * The @Before method creates me and friend, and every test builds on those two users. The packet
 * helper makes a paid 20.00 packet, and payout records a run on it that has been paid. Loads are
 * asynchronous, so each list or label is read only after waitFor sees it.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixmenia.server.ApiError;
import com.ixmenia.server.Funds;
import com.ixmenia.server.PacketApi;
import com.ixmenia.server.Packets;
import com.ixmenia.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The packet tab: what I received and sent, a packet's runners, the applicants I pass or ignore, the runners I take back; the sports tab's tip. */
public class PacketTabTest extends AppTestBase {
    /**
     * The signed-in user; every packet below is sent either by or to this user.
     */
    private Store.User me;
    private Store.User friend;

    @Before
    public void signInWithAFriend() throws Exception {
        // signIn takes a phone number, so me is created with one; friend is created without a
        // phone.
        me = newUser("13800000011", "我");
        signIn(me.phone);
        friend = newUser(null, "跑友");
    }

    @Test
    public void theTabTotalsWhatIReceivedAndSent() throws Exception {
        // Received side: 4.50 from a live packet and 0.50 from one that expires below give the
        // 5.00 total, 2 packets in all and 1 still valid.
        payout(packet(friend, Packets.MULTI, 3), me, "4.5", 6000);
        Packets.Packet expired = packet(friend, Packets.MULTI, 3);
        payout(expired, me, "0.5", 3000);
        // The expiry is moved to the epoch after the payout, so the 0.50 still counts in the
        // received total but that packet no longer counts as valid.
        expired.expirationDate = new Date(0);
        // Sent side: these two paid 20.00 packets give the count of 2 and the 40.00 total.
        packet(me, Packets.SINGLE, 1);
        packet(me, Packets.MULTI, 3);
        // This 50 packet is never paid, and the sent total of 40.00 expects it to be left out.
        server.store.packets.newPacket(me.id).totalAmount = new BigDecimal("50");
        // The flag is committed before startApp, so the launched app reads isFirstIn as false.
        app.getSharedPreferences("settings", 0).edit().putBoolean("isFirstIn", false).commit();

        Activity main = startApp();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        View frame = main.findViewById(R.id.content_frame);
        waitFor(() -> "5.00".equals(text(frame, R.id.tv_totalAmount)));
        assertEquals("2", text(frame, R.id.tv_totalCount));
        assertEquals("1", text(frame, R.id.tv_validCount));
        // The same frame switches to the sent figures, so the wait is on the new count rather than
        // on totals already shown.
        main.findViewById(R.id.btn_sent_packet).performClick();
        waitFor(() -> "2".equals(text(frame, R.id.tv_count)));
        assertEquals("40.00", text(frame, R.id.tv_totalAmount));
    }

    @Test
    public void aReceivedPacketShowsItsRunnersRanked() throws Exception {
        // The runners are added out of rank order. The expected order 我, 中, 慢 matches both amount
        // (6, 4, 2) and mileage (9000, 5000, 3000). The remainder is 20 - 2 - 6 - 4 = 8.00.
        Packets.Packet packet = packet(friend, Packets.MULTI, 3);
        payout(packet, newUser(null, "慢"), "2", 3000);
        payout(packet, me, "6", 9000);
        payout(packet, newUser(null, "中"), "4", 5000);

        Activity list = open(ReceivedPacketListActivity.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        // The click passes packet.id as the row id, and startNext opens the details activity that
        // the click started.
        rows.performItemClick(null, 0, packet.id);
        Activity details = startNext();
        ListView runners = (ListView) details.findViewById(R.id.listView);
        // Four rows means the header plus three runners, hence getView(i + 1) below and badges 1
        // to 3.
        waitFor(() -> runners.getCount() == 4 && "跑友的红包".equals(text(details, R.id.tv_nickname)));
        assertEquals("8.00", text(details, R.id.tv_remainAmount));
        String[] ranked = {"我", "中", "慢"};
        for (int i = 0; i < 3; i++) {
            View row = runners.getAdapter().getView(i + 1, null, runners);
            assertEquals(ranked[i], text(row, R.id.tv_nickname));
            assertEquals(String.valueOf(i + 1), text(row, R.id.tv_badge_number));
        }
    }

    @Test
    public void iListMySentPacketsAndOpenOne() throws Exception {
        Packets.Packet packet = packet(me, Packets.MULTI, 3);
        // One runner on a 3-person packet leaves 2 places, the number shown in the row text.
        payout(packet, friend, "2", 3000);

        Activity list = open(SentPacketListActivity.class, new Intent());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals("共￥20.00 多人抢 还可以发送给2人", text(rows.getAdapter().getView(0, null, rows), R.id.tv_totalAmount));
        rows.performItemClick(null, 0, packet.id);
        SentPacketApplyersActivity details = (SentPacketApplyersActivity) startNext();
        waitFor(() -> "上限3人，已有1人领取".equals(text(details, R.id.tv_max_and_claimed)));
        ListView runners = (ListView) details.findViewById(R.id.listView);
        // The header plus the one runner, so friend is at position 1.
        waitFor(() -> runners.getCount() == 2);
        assertEquals("跑友", text(runners.getAdapter().getView(1, null, runners), R.id.tv_nickname));
    }

    @Test
    public void iPassAnApplicantButNotOnePastTheLimit() throws Exception {
        // The packet has two places and friend's payout takes the first, so only one applicant can
        // still be passed.
        Packets.Packet packet = packet(me, Packets.MULTI, 2);
        payout(packet, friend, "2", 3000);
        Packets.Runner first = server.store.packets.addRunner(packet, newUser(null, "甲").id, Packets.APPLICANT);
        Packets.Runner second = server.store.packets.addRunner(packet, newUser(null, "乙").id, Packets.APPLICANT);
        // Rows are 0 header, 1 friend, 2 甲, 3 乙, in the order the runners were added.
        ListView runners = applicants(packet);

        act(runners, 2, R.id.tv_pass);
        waitFor(() -> "已通过".equals(text(runners.getAdapter().getView(2, null, runners), R.id.tv_status)));
        assertEquals(Packets.PASSED, first.status);
        // Passing 乙 would make a third person on a 2-person packet, so the app shows the limit
        // toast and the status stays APPLICANT.
        act(runners, 3, R.id.tv_pass);
        waitFor(() -> "该红包参与人数已到上限，不能再发给乙".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Packets.APPLICANT, second.status);
    }

    @Test
    public void iIgnoreAnApplicant() throws Exception {
        Packets.Packet packet = packet(me, Packets.MULTI, 2);
        // This is the only runner, so it sits at row 1 after the header.
        Packets.Runner applicant = server.store.packets.addRunner(packet, friend.id, Packets.APPLICANT);
        ListView runners = applicants(packet);

        act(runners, 1, R.id.tv_ignore);
        waitFor(() -> "已忽略".equals(text(runners.getAdapter().getView(1, null, runners), R.id.tv_status)));
        assertEquals(Packets.IGNORED, applicant.status);
    }

    @Test
    public void onlyTheSenderAnswersAnApplicantAndOnlyOnce() throws Exception {
        Packets.Packet friends = packet(friend, Packets.MULTI, 3);
        Packets.Runner other = server.store.packets.addRunner(friends, newUser(null, "丙").id, Packets.APPLICANT);
        // me did not send friend's packet, so the server answers PACKET_NOT_EXIST and leaves the
        // applicant unchanged.
        assertEquals(PacketApi.PACKET_NOT_EXIST, post("/packet/passRunner", "packetId", friends.id, "runnerId", other.id));
        assertEquals(Packets.APPLICANT, other.status);
        Packets.Packet mine = packet(me, Packets.MULTI, 3);
        Packets.Runner ignored = server.store.packets.addRunner(mine, friend.id, Packets.IGNORED);
        // An ignored runner can no longer be passed.
        assertEquals(ApiError.INVALID_REQUEST, post("/packet/passRunner", "packetId", mine.id, "runnerId", ignored.id));
        // other belongs to friend's packet, so naming it under mine is refused.
        assertEquals(ApiError.INVALID_REQUEST, post("/packet/ignoreRunner", "packetId", mine.id, "runnerId", other.id));
    }

    @Test
    public void theSportsTabTipsThePacketsICanRunForAndListsThem() throws Exception {
        // Two packets from friend wait for me as an UNCLAIMED runner; these are what the tip
        // counts and the list shows.
        Packets.Packet[] held = {packet(friend, Packets.MULTI, 3), packet(friend, Packets.MULTI, 3)};
        for (Packets.Packet packet : held) {
            server.store.packets.addRunner(packet, me.id, Packets.UNCLAIMED);
        }
        // The activity is built with a controller rather than startApp, so the test can pause and
        // resume it later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ((ViewGroup) main.get().findViewById(R.id.indicator)).getChildAt(4).performClick();
        assertEquals("运动", text(main.get(), R.id.toolbar_title));
        waitFor(() -> main.get().findViewById(R.id.tv_packet_tip) != null
                && main.get().findViewById(R.id.tv_packet_tip).getVisibility() == View.VISIBLE);
        main.get().findViewById(R.id.tv_packet_tip).performClick();
        // Tapping the tip starts the list of those two packets.
        Activity list = settle(startNext());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 2);

        // Once both packets are completed nothing is left to run for; pausing and resuming makes
        // the tab check again, and the tip hides.
        for (Packets.Packet packet : held) {
            packet.status = Packets.COMPLETED;
        }
        main.pause().resume();
        waitFor(() -> main.get().findViewById(R.id.tv_packet_tip).getVisibility() == View.GONE);
    }

    @Test
    public void iTakeBackAPacketSentToAFriendAndItsPlaceIsFree() throws Exception {
        Packets.Packet packet = packet(me, Packets.MULTI, 2);
        // send returns 1 and adds friend as a runner, taking one of the two places.
        assertEquals(1, post("/packet/send", "packetId", packet.id, "toUserId", friend.id));
        Packets.Runner sent = server.store.packets.runner(packet.id, friend.id);
        ListView runners = applicants(packet);

        act(runners, 1, R.id.tv_takeback);
        waitFor(() -> "已收回".equals(text(runners.getAdapter().getView(1, null, runners), R.id.tv_status)));
        assertEquals(Packets.TAKEN_BACK, sent.status);
        // Taking back frees the place, so no claim is counted any more; taking back the same
        // runner a second time is refused.
        assertEquals(0, server.store.packets.claimNumber(packet));
        assertEquals(ApiError.INVALID_REQUEST, post("/packet/takebackRunner", "packetId", packet.id, "runnerId", sent.id));
    }

    @Test
    public void aBottomPullThatFailsSkipsNoPage() throws Exception {
        // Each pass makes one packet from friend in which me runs and one packet sent by me, so
        // each of the first three lists expects 11 rows. first ends as the last packet made.
        Packets.Packet first = null;
        for (int i = 0; i < 11; i++) {
            first = packet(friend, Packets.MULTI, 30);
            server.store.packets.addRunner(first, me.id, Packets.RUNNING);
            packet(me, Packets.MULTI, 3);
        }
        // After this loop, first holds me plus these 20 runners.
        for (int i = 0; i < 20; i++) {
            server.store.packets.addRunner(first, newUser(null, "跑友" + i).id, Packets.RUNNING);
        }
        pullFailsThenLoads(open(ReceivedPacketListActivity.class, new Intent()), 11);
        pullFailsThenLoads(open(CanRunPacketListActivity.class, new Intent()), 11);
        pullFailsThenLoads(open(SentPacketListActivity.class, new Intent()), 11);
        // 20 runners a page; the header and 21 runners
        pullFailsThenLoads(open(ReceivedPacketDetailsActivity.class, new Intent().putExtra("PACKET_ID", first.id)), 22);
    }

    @Test
    public void theApplicantsComeOnARetryAfterAFailedFirstLoad() throws Exception {
        Packets.Packet packet = packet(me, Packets.MULTI, 2);
        server.store.packets.addRunner(packet, friend.id, Packets.APPLICANT);
        // The first load runs with the network off and fails. After the network is back, tapping
        // errorView loads again, giving the header plus the one applicant.
        setNetwork(false);
        SentPacketApplyersActivity details = open(SentPacketApplyersActivity.class, new Intent().putExtra("PACKET_ID", packet.id));
        answerAll();
        setNetwork(true);
        details.errorView.performClick();
        answerAll();
        assertEquals(2, ((ListView) details.findViewById(R.id.listView)).getCount());
    }

    /** A paid packet of 20 yuan, 2 a run. */
    private Packets.Packet packet(Store.User sender, int type, int maxPerson) {
        // The fields are filled before pay is called. remainAmount starts equal to the total, so
        // runs of 2.00 each use up the 20.00 after ten runs.
        Packets.Packet packet = server.store.packets.newPacket(sender.id);
        packet.type = type;
        packet.maxPerson = maxPerson;
        packet.totalAmount = packet.remainAmount = new BigDecimal("20.00");
        packet.everyTimeAmount = new BigDecimal("2.00");
        packet.minMileage = 3000;
        packet.expirationDate = Packets.expiration(1);
        packet.message = "跑起来";
        server.store.packets.pay(packet, BigDecimal.ZERO, null);
        return packet;
    }

    /** The runner has run for the packet and been paid amount. */
    private void payout(Packets.Packet packet, Store.User runner, String amount, double mileage) {
        // setScale(2) turns "4.5" into 4.50, matching the 20.00 scale, so the subtraction keeps
        // two decimals.
        BigDecimal paid = new BigDecimal(amount).setScale(2);
        // The runner is added as RUNNING and its run totals are raised by hand. Then the packet's
        // remainder is lowered and an IN fund record is written, all directly in the store.
        Packets.Runner running = server.store.packets.addRunner(packet, runner.id, Packets.RUNNING);
        running.runAmount = running.runAmount.add(paid);
        running.runMileage += mileage;
        running.runTimes++;
        packet.remainAmount = packet.remainAmount.subtract(paid);
        server.store.funds.addFundRecord(runner, Funds.IN, paid, Funds.PACKET_WIN, "跑步红包", "", Funds.DONE, packet.id);
    }

    /** Opens the packet's details as the sent list does and waits for its runners and applicants. */
    private ListView applicants(Packets.Packet packet) throws InterruptedException {
        Activity details = Robolectric.buildActivity(SentPacketApplyersActivity.class,
                new Intent(app, SentPacketApplyersActivity.class).putExtra("PACKET_ID", packet.id)).setup().get();
        ListView runners = (ListView) details.findViewById(R.id.listView);
        // One header row besides the runners; the swipe layout must also be visible before the
        // rows are used.
        int count = server.store.packets.runners(packet.id).size() + 1;
        waitFor(() -> runners.getCount() == count && details.findViewById(R.id.swipeLayout).getVisibility() == View.VISIBLE);
        return runners;
    }

    /** Taps a row's pass, ignore or take back, and confirms. */
    private void act(ListView runners, int position, int button) throws InterruptedException {
        // getView builds a fresh row for the position, so the click reaches that runner's button,
        // and confirm then accepts what the button asks.
        runners.getAdapter().getView(position, null, runners).findViewById(button).performClick();
        confirm();
    }
}
