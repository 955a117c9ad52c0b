/*
 * Covers the wallet: the balance, withdrawals with their checks, and the fund-record list, against
 * the in-process server's store. withTenYuan signs a user in and credits a completed ten-yuan
 * packet win, so every test starts from a balance of 10 and one record. The tests then drive
 * MyFundActivity, WithdrawActivity and FundRecordActivity. They change the store directly to bind
 * WeChat or to spend money behind the app's back, and they check both the screens and user.balance
 * on the server.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixmenia.server.Funds;
import com.ixmenia.server.Store;
import com.ixmenia.snake.session.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FundTest extends AppTestBase {

    /** A signed-in user whose balance on the server holds a packet's 10 yuan. */
    private Store.User withTenYuan(String phone) throws InterruptedException {
        // The store's own user object is returned, so tests can change it (wxId) and read its
        // balance directly.
        Store.User user = server.store.users.get(signIn(phone).id);
        // An incoming record already marked done, which is what raises the balance to 10.
        server.store.funds.addFundRecord(user, Funds.IN, Funds.yuan(10), Funds.PACKET_WIN, "跑步红包", "老王的红包", Funds.DONE, 0);
        return user;
    }

    @Test
    public void aWithdrawalAfterBindingWeChatLowersTheBalanceAndIsRecorded() throws Exception {
        Store.User user = withTenYuan("13800000021");
        MyFundActivity fund = Robolectric.buildActivity(MyFundActivity.class).setup().get();
        // The balance is shown with a currency sign and two decimals.
        waitFor(() -> "￥10.00".equals(text(fund, R.id.tv_balance)));
        fund.findViewById(R.id.btn_withdraw).performClick();
        confirm();   // bind WeChat first
        answerWeChat("wx-fund-21");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        WithdrawActivity withdraw = (WithdrawActivity) startNext();
        answerAll();   // the balance that the screen fetches, before the withdrawal changes it
        ((EditText) withdraw.findViewById(R.id.et_amount)).setText("4");
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        confirm();   // the notice that it was submitted
        // The withdrawal screen closes itself once the notice is confirmed.
        assertTrue(withdraw.isFinishing());
        // The result is handed back by hand; the balance drops from 10 to 6 without waiting,
        // because 10 − 4 = 6.
        shadowOf(fund).receiveResult(withdraw.getIntent(), shadowOf(withdraw).getResultCode(), null);
        assertEquals("￥6.00", text(fund, R.id.tv_balance));
        assertEquals(6.0, user.balance, 0);

        shadowOf(fund).clickMenuItem(R.id.action_fundrecord);
        FundRecordActivity records = (FundRecordActivity) settle(startNext());
        ListView rows = (ListView) records.findViewById(R.id.listView);
        // Two records, the withdrawal first and then the packet win, so the newest comes first.
        waitFor(() -> rows.getAdapter().getCount() == 2);
        View withdrawal = rows.getAdapter().getView(0, null, rows);
        assertEquals("提现", text(withdrawal, R.id.tv_name));
        assertEquals("-4.00元", text(withdrawal, R.id.tv_amount));
        // The withdrawal stays pending, while the win row shows the balance after it, 10.00.
        assertEquals("处理中", text(withdrawal, R.id.tv_status));
        View payout = rows.getAdapter().getView(1, null, rows);
        assertEquals("+10.00元", text(payout, R.id.tv_amount));
        assertEquals("余额：10.00", text(payout, R.id.tv_status));
    }

    @Test
    public void emptyAndOverBalanceAmountsAreRefused() throws Exception {
        Store.User user = withTenYuan("13800000022");
        // Binding is set on the server; the screen learns of it only after its user refresh, hence
        // the wait.
        user.wxId = "wx-fund-22";
        WithdrawActivity withdraw = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        waitFor(() -> UserManager.getLoggedInUser(app).hasBindWx);
        EditText amount = (EditText) withdraw.findViewById(R.id.et_amount);
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        // An empty amount is refused on the phone without asking the server.
        assertEquals("请填写提现金额", ShadowToast.getTextOfLatestToast());
        amount.setText("11");
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        // 11 is more than the balance of 10 the screen knows, so it is refused locally; the
        // message prints the amount as a double, 11.0.
        assertEquals("您要提现的金额超出了您的余额，不能提现11.0", ShadowToast.getTextOfLatestToast());

        // Spent meanwhile on another phone: the server refuses what the balance shown here allows.
        server.store.funds.addFundRecord(user, Funds.OUT, Funds.yuan(7), Funds.PACKET_PAY, "发红包", "", Funds.DONE, 0);
        // The server now holds 10 − 7 = 3, so 4 passes the local check but not the server's.
        amount.setText("4");
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        waitFor(() -> "提现金额超出了您的余额".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3.0, user.balance, 0);
        // The refusal left no trace: the balance is still 3 and only the two earlier records
        // exist.
        assertEquals(2, server.store.funds.records(user.id).size());
    }

    @Test
    public void aBottomPullThatFailsSkipsNoPage() throws Exception {
        Store.User user = withTenYuan("13800000023");
        // Ten payments plus the initial win make eleven records, one more than a page of ten.
        for (int i = 0; i < 10; i++) {
            server.store.funds.addFundRecord(user, Funds.OUT, Funds.yuan(1), Funds.PACKET_PAY, "发红包", "", Funds.DONE, 0);
        }
        pullFailsThenLoads(open(FundRecordActivity.class, new Intent()), 11);
    }
}
