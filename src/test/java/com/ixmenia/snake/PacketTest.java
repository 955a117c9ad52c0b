/*
 * Robolectric tests for making, paying for and sending packets, and for packet requests between
 * friends. A packet is made through SelectPacketTypeActivity, then CreatePacketActivity, then the
 * payment screen. A payment that takes from the balance opens VerifyPhoneActivity and goes on only
 * once its result is handed back. Results are passed on by hand with receiveResult, so the helpers
 * chain the screens in order. Other tests post straight to the packet API to check its balance,
 * coupon, phone-code and person-limit rules.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixmenia.server.AccountApi;
import com.ixmenia.server.ApiError;
import com.ixmenia.server.FriendApi;
import com.ixmenia.server.Funds;
import com.ixmenia.server.PacketApi;
import com.ixmenia.server.Packets;
import com.ixmenia.server.Store;
import com.ixmenia.snake.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PacketTest extends AppTestBase {

    /**
     * Set by signInWithBalance, which every test calls first; the helpers read its phone and id.
     */
    private Store.User me;

    private Store.User signInWithBalance(double balance) throws Exception {
        // The user is fetched from server.store so that balance changes made by the server show
        // here. The balance is set after sign-in.
        me = server.store.users.get(signIn("13800000011").id);
        me.balance = balance;
        return me;
    }

    /** Fills CreatePacketActivity and saves; returns the PacketPayActivity it opens. */
    private Activity createPacket(Activity create, String total, String everyTime) throws Exception {
        ((EditText) create.findViewById(R.id.et_totalAmount)).setText(total);
        ((EditText) create.findViewById(R.id.et_everyTimeAmount)).setText(everyTime);
        // Saving starts the payment screen; the test waits for that start before startNext opens
        // it.
        create.findViewById(R.id.btn_save).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext();
    }

    /** SelectPacketTypeActivity, then a packet of that type from CreatePacketActivity. */
    private Activity newPacket(int button, String total, String everyTime) throws Exception {
        // button picks single or multiple runners; only the multiple type has a max-person field,
        // which is set to 3.
        Robolectric.buildActivity(SelectPacketTypeActivity.class).setup().get().findViewById(button).performClick();
        Activity create = startNext();
        if (button == R.id.btn_create_multiplerunner) {
            ((EditText) create.findViewById(R.id.et_maxPerson)).setText("3");
        }
        return createPacket(create, total, everyTime);
    }

    /** The VerifyPhoneActivity that a payment from the balance opens, once it has asked for the code. */
    private Activity verifyScreen() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Fails unless the next started activity is VerifyPhoneActivity; answerAll then lets its
        // code request complete.
        assertEquals(VerifyPhoneActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        Activity verify = startNext();
        answerAll();
        return verify;
    }

    /** Types the code into VerifyPhoneActivity, submits it and hands the result back to the payment. */
    private void submitCode(Activity pay, Activity verify, String code) {
        ((EditText) verify.findViewById(R.id.et_verify)).setText(code);
        // Robolectric does not pass results between activities, so the verify screen's result code
        // and intent are given to pay by hand.
        verify.findViewById(R.id.btn_submit).performClick();
        shadowOf(pay).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
    }

    /** Saves, then answers the phone check with the code that the SMS stand-in sent. */
    private void payWithThePhoneCode(Activity pay) throws Exception {
        pay.findViewById(R.id.btn_save).performClick();
        // lastSmsCode gives the code last sent to me's phone, so the correct code is always
        // submitted.
        submitCode(pay, verifyScreen(), server.lastSmsCode(me.phone));
    }

    private Packets.Packet lastPacket() {
        // Index 0 is taken as the packet just made; each test that uses this helper sends only one
        // packet.
        return server.store.packets.sentBy(me.id).get(0);
    }

    @Test
    public void payFromBalanceAndSendToAFriend() throws Exception {
        // A 25.50 balance covers 10.50, so the button reads 提交. Afterwards the balance drops to
        // 15.0, with one OUT record of 10.50.
        signInWithBalance(25.5);
        Store.User friend = server.store.newUser();
        befriend(friend);
        Activity pay = newPacket(R.id.btn_create_multiplerunner, "10.5", "0.5");
        assertEquals("提交", text(pay, R.id.btn_save));
        payWithThePhoneCode(pay);
        waitFor(() -> pay.findViewById(R.id.rl_success_payed).getVisibility() == View.VISIBLE);
        Packets.Packet packet = lastPacket();
        assertEquals(Packets.VALID, packet.status);
        assertEquals(15.0, me.balance, 0);
        Funds.FundRecord record = server.store.funds.records(me.id).get(0);
        assertEquals(Funds.OUT, record.fundType);
        assertEquals(new BigDecimal("10.50"), record.amount);

        // The flow is the send button, then the friends option, then the send button on friend's
        // row.
        pay.findViewById(R.id.btn_send_packet).performClick();
        startNext().findViewById(R.id.rl_send_to_yibu_friends).performClick();
        Activity friends = startNext();
        ListView list = (ListView) friends.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_send_packet).performClick();
        waitFor(() -> server.store.packets.runner(packet.id, friend.id) != null);
        // A plain send leaves friend's runner UNCLAIMED and puts the packet in friend's received
        // list.
        assertEquals(Packets.UNCLAIMED, server.store.packets.runner(packet.id, friend.id).status);
        assertEquals(packet, server.store.packets.receivedBy(friend.id).get(0));
    }

    @Test
    public void aRefusedCodeRequestLeavesTheSendButtonUsable() throws Exception {
        signInWithBalance(5);
        // Every code request is refused with an ApiError, so the screen must show its message and
        // leave the send button enabled.
        server.route("account/sendPhoneVerify", r -> {
            throw new ApiError(40004, "发送太频繁");
        });
        Activity verify = open(VerifyPhoneActivity.class, new Intent());
        answerAll();
        assertTrue(verify.findViewById(R.id.btn_sendVerify).isEnabled());
        assertEquals("发送太频繁", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaymentFromTheBalanceWaitsForThePhoneCode() throws Exception {
        signInWithBalance(5);
        Activity pay = newPacket(R.id.btn_create_singlerunner, "5", "1");
        pay.findViewById(R.id.btn_save).performClick();
        Activity verify = verifyScreen();
        // The tip shows the last four digits of 13800000011. Until the code comes back, the packet
        // stays UNPAID and the balance stays 5.0.
        assertTrue(text(verify, R.id.tv_tip).contains("尾号为0011的手机号"));
        assertEquals(Packets.UNPAID, lastPacket().status);
        assertEquals(5.0, me.balance, 0);

        submitCode(pay, verify, server.lastSmsCode(me.phone));
        waitFor(() -> pay.findViewById(R.id.rl_success_payed).getVisibility() == View.VISIBLE);
        assertEquals(Packets.VALID, lastPacket().status);
        assertEquals(0.0, me.balance, 0);
    }

    @Test
    public void aUserWithoutAPhoneBindsOneAndThePaymentGoesOn() throws Exception {
        // With phone set to null, the verify screen opens the phone binding screen, which
        // startNext opens below.
        signInWithBalance(5).phone = null;
        Activity pay = newPacket(R.id.btn_create_singlerunner, "5", "1");
        pay.findViewById(R.id.btn_save).performClick();
        Activity verify = verifyScreen();
        Activity bind = startNext();
        ((EditText) bind.findViewById(R.id.et_phone)).setText("13900000021");
        bind.findViewById(R.id.btn_sendVerify).performClick();
        waitFor(() -> server.lastSmsCode("13900000021") != null);
        ((EditText) bind.findViewById(R.id.et_verify)).setText(server.lastSmsCode("13900000021"));
        bind.findViewById(R.id.btn_submit).performClick();
        waitFor(bind::isFinishing);
        // Results go back up the chain by hand: first bind to verify, then verify to pay.
        shadowOf(verify).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        shadowOf(pay).receiveResult(verify.getIntent(), shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        waitFor(() -> pay.findViewById(R.id.rl_success_payed).getVisibility() == View.VISIBLE);
        assertEquals("13900000021", me.phone);
        assertEquals(0.0, me.balance, 0);
    }

    @Test
    public void payWithACouponAndTheBalance() throws Exception {
        // A 7 balance plus the 3 coupon covers the 10 total, so once the coupon is picked the
        // button reads 提交. The balance then ends at 0 and the coupon is used once.
        signInWithBalance(7);
        Packets.Coupon coupon = server.store.packets.addCoupon(me.id, new BigDecimal("3"));
        Activity pay = newPacket(R.id.btn_create_singlerunner, "10", "1");
        pay.findViewById(R.id.ll_coupon).performClick();
        Intent select = shadowOf(app).getNextStartedActivity();
        Activity coupons = Robolectric.buildActivity(SelectCouponActivity.class, select).setup().get();
        ListView list = (ListView) coupons.findViewById(R.id.listView);
        // The coupon is picked by its id, and the picker's result is handed to pay.
        list.performItemClick(null, 0, coupon.id);
        shadowOf(pay).receiveResult(select, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        assertEquals("提交", text(pay, R.id.btn_save));

        payWithThePhoneCode(pay);
        waitFor(() -> pay.findViewById(R.id.rl_success_payed).getVisibility() == View.VISIBLE);
        assertEquals(Packets.VALID, lastPacket().status);
        assertEquals(1, coupon.used);
        assertEquals(0.0, me.balance, 0);
    }

    @Test
    public void aPacketLeftForWeChatPayStaysUnpaid() throws Exception {
        // A 4.0 balance cannot cover 10, so the button reads 微信支付. The phone code is still asked
        // for, and paying creates an order for the packet.
        signInWithBalance(4);
        Activity pay = newPacket(R.id.btn_create_singlerunner, "10", "1");
        assertEquals("微信支付", text(pay, R.id.btn_save));
        payWithThePhoneCode(pay);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(server.store.packets.order(lastPacket().id));
        // WeChat reports the payment done, yet the order is unpaid, so the server says so.
        Intent paid = new Intent(app, WXPayEntryActivity.class)
                .putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", 0);
        // These extras make the entry activity read a successful pay response.
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        waitFor(() -> "支付失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is taken yet: the balance stays 4.0 and no fund record is written.
        assertEquals(Packets.UNPAID, lastPacket().status);
        assertEquals(4.0, me.balance, 0);
        assertTrue(server.store.funds.records(me.id).isEmpty());

        // Once WeChat Pay's notice comes, the balance part is taken and the packet is paid.
        server.store.packets.payOrder(server.store.packets.order(lastPacket().id));
        Robolectric.buildActivity(WXPayEntryActivity.class, paid).setup();
        waitFor(() -> pay.findViewById(R.id.rl_success_payed).getVisibility() == View.VISIBLE);
        assertEquals(0.0, me.balance, 0);
    }

    @Test
    public void payAndSendKeepToTheirRules() throws Exception {
        signInWithBalance(3);
        Packets.Packet packet = server.store.packets.newPacket(me.id);
        // A 5.00 packet for 2 people, with 3.0 in the balance; the posts below test each pay rule
        // in turn.
        packet.totalAmount = packet.remainAmount = new BigDecimal("5.00");
        packet.type = Packets.MULTI;
        packet.maxPerson = 2;
        Packets.Coupon other = server.store.packets.addCoupon(server.store.newUser().id, BigDecimal.ONE);
        // A coupon owned by another user is refused.
        assertEquals(PacketApi.INVALID_COUPON_ID, post("/packet/pay", "id", packet.id, "couponId", other.id, "realAmount", 4));
        // fundSubtract of 5 with no realAmount is refused, and so is 3 plus 1, which makes 4 and
        // falls short of 5.
        assertEquals(PacketApi.INVALID_PAY_PARAMETER, post("/packet/pay", "id", packet.id, "fundSubtract", 5));
        assertEquals(PacketApi.INVALID_PAY_PARAMETER, post("/packet/pay", "id", packet.id, "fundSubtract", 3, "realAmount", 1));
        // 3 plus 2 makes 5, but taking from the balance needs the phone code, which is first
        // missing and then wrong.
        assertEquals(AccountApi.INVALID_PHONE_VERIFY, post("/packet/pay", "id", packet.id, "fundSubtract", 3, "realAmount", 2));
        server.store.smsCodes.put(me.phone, "123456");
        assertEquals(AccountApi.INVALID_PHONE_VERIFY, post("/packet/pay", "id", packet.id, "fundSubtract", 3, "realAmount", 2, "verifyCode", 654321));
        assertEquals(1, post("/packet/pay", "id", packet.id, "realAmount", 5));   // nothing from the balance, no code
        // With the code stored above, this payment is accepted; payOrder then completes the order,
        // and the 3.0 is taken.
        assertEquals(1, post("/packet/pay", "id", packet.id, "fundSubtract", 3, "realAmount", 2, "verifyCode", 123456));
        server.store.packets.payOrder(server.store.packets.order(packet.id));
        assertEquals(0.0, me.balance, 0);
        // A paid order cannot be paid again.
        assertEquals(PacketApi.ORDER_ALREADY_PAYED, post("/packet/pay", "id", packet.id, "realAmount", 5));

        // Two sends fill both places, and a third is refused with the person limit.
        for (int i = 0; i < 2; i++) {
            assertEquals(1, post("/packet/send", "packetId", packet.id, "toUserId", server.store.newUser().id));
        }
        assertEquals(PacketApi.PACKET_MAX_PERSON_LIMIT, post("/packet/send", "packetId", packet.id, "toUserId", server.store.newUser().id));
    }

    @Test
    public void anEmptyAmountIsRefused() throws Exception {
        signInWithBalance(10);
        Robolectric.buildActivity(SelectPacketTypeActivity.class).setup().get()
                .findViewById(R.id.btn_create_singlerunner).performClick();
        Activity create = startNext();
        ((EditText) create.findViewById(R.id.et_everyTimeAmount)).setText("1");
        // With no total entered, saving shows a toast, starts nothing and stores no packet.
        create.findViewById(R.id.btn_save).performClick();
        assertEquals("请填写总金额", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(server.store.packets.packets.isEmpty());
    }

    @Test
    public void askAFriendForAPacket() throws Exception {
        signInWithBalance(0);
        Store.User friend = server.store.newUser();
        befriend(friend);
        // The friends option opens the friend list; the request button on friend's row leaves an
        // open request from me to friend.
        Robolectric.buildActivity(RequestPacketActivity.class).setup().get()
                .findViewById(R.id.rl_request_to_yibu_friends).performClick();
        Activity friends = startNext();
        ListView list = (ListView) friends.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_request_packet).performClick();
        waitFor(() -> server.store.packets.openRequest(me.id, friend.id) != null);
    }

    @Test
    public void answerARequestWithASinglePacket() throws Exception {
        signInWithBalance(5);
        Store.User friend = server.store.newUser();
        server.store.packets.addRequest(friend.id, me.id);
        // The packetRequests remind counts 1 for the new request and falls to 0 once the list has
        // loaded.
        assertEquals(1, server.store.reminds.get("packetRequests").applyAsInt(me));
        Activity requests = open(PacketRequestListActivity.class, new Intent());
        ListView list = (ListView) requests.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, server.store.reminds.get("packetRequests").applyAsInt(me));
        // Sending from the request row opens CreatePacketActivity. After payment, the payment
        // screen finishes with a success toast instead of showing the paid view.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_send_packet).performClick();
        Activity pay = createPacket(startNext(), "5", "1");
        payWithThePhoneCode(pay);
        waitFor(pay::isFinishing);
        assertEquals("红包发送成功", ShadowToast.getTextOfLatestToast());
        Packets.Packet packet = lastPacket();
        // The packet is addressed to friend, whose runner is RUNNING at once rather than UNCLAIMED
        // as after a plain send, and the request's flag becomes 1.
        assertEquals(Long.valueOf(friend.id), packet.toUserId);
        assertEquals(Packets.RUNNING, server.store.packets.runner(packet.id, friend.id).status);
        assertEquals(1, server.store.packets.requestsTo(me.id).get(0).flag);
    }

    @Test
    public void aBottomPullThatFailsSkipsNoPage() throws Exception {
        signInWithBalance(0);
        // 11 friends each send me a request, giving 11 rows in both lists.
        for (int i = 0; i < 11; i++) {
            Store.User friend = server.store.newUser();
            befriend(friend);
            server.store.packets.addRequest(friend.id, me.id);
        }
        pullFailsThenLoads(open(RequestPacketToFriendsActivity.class, new Intent()), 11);
        pullFailsThenLoads(open(PacketRequestListActivity.class, new Intent()), 11);
    }

    private void befriend(Store.User friend) throws Exception {
        // Adds friend through FriendApi on me's behalf, directly on the server.
        server.api(FriendApi.class).add(me.id, friend.id);
    }
}
