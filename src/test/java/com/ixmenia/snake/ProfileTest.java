/*
 * Drives the profile and account screens under Robolectric against the test server from
 * AppTestBase. Each test signs in a phone number, opens real activities and clicks their views,
 * then checks both the text on screen and the user record in server.store. A screen that returns a
 * result is finished by its submit button, and the test hands that result back to the opener with
 * receiveResult, because no real activity stack does so here. Asynchronous work is awaited with
 * waitFor, and confirm answers the dialog a step raises before its server change goes through.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.ixmenia.server.Store;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.widgets.RulerWheel;
import com.ixmenia.widgets.VerticalRulerWheel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void theFiveFieldsAreSetFromTheMeTab() throws Exception {
        signIn("13800000011");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();

        edit(main, R.id.ll_nickname, a -> ((EditText) a.findViewById(R.id.et_nickname)).setText("飞毛腿"));
        edit(main, R.id.ll_sex, a -> a.findViewById(R.id.rb_male).performClick());
        edit(main, R.id.ll_age, a -> ((RulerWheel) a.findViewById(R.id.rw_age)).setValue(31));
        edit(main, R.id.ll_height, a -> ((VerticalRulerWheel) a.findViewById(R.id.vrw_height)).setValue(178));
        // The asserts below show the ruler's 145 stored as 72.5 kg on the server and shown as "72
        // kg" on the row, so the ruler value is twice the kilograms and the row drops the half.
        edit(main, R.id.ll_weight, a -> ((RulerWheel) a.findViewById(R.id.rw_weight)).setValue(145));

        assertEquals("飞毛腿", text(main, R.id.tv_nickname));
        // The male button is shown as "男" and stored as sex 1 on the server.
        assertEquals("男", text(main, R.id.tv_sex));
        assertEquals("31", text(main, R.id.tv_age));
        assertEquals("178 cm", text(main, R.id.tv_height));
        assertEquals("72 kg", text(main, R.id.tv_weight));
        // find returns the stored record whose phone matches, so the fields read below are what
        // the app sent.
        Store.User onServer = server.store.find(u -> "13800000011".equals(u.phone));
        assertEquals("飞毛腿", onServer.nickname);
        assertEquals(1, onServer.sex);
        assertEquals(72.5, onServer.weight, 0);
    }

    @Test
    public void aNewPhoneUserGoesThroughTheProfileStepsToTheMainScreen() throws Exception {
        // With isFirstIn written as false before startApp, the first activity is the nickname step
        // asserted just below.
        app.getSharedPreferences("settings", 0).edit().putBoolean("isFirstIn", false).commit();
        signIn("13800000012");
        Activity step = startApp();
        assertTrue(step instanceof SetNicknameActivity);
        // An empty nickname must not advance; the toast is the only sign that the submit was
        // refused.
        step.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) step.findViewById(R.id.et_nickname)).setText("新跑友");
        // Each entry is the screen expected after submitting the current step; age, height and
        // weight are submitted untouched, so their defaults reach the server as 25, 170 and 60.0.
        for (Class<?> next : new Class<?>[] {SetSexActivity.class, SetAgeActivity.class, SetHeightActivity.class, SetWeightActivity.class, MainActivity.class}) {
            step.findViewById(R.id.btn_submit).performClick();
            // The sex step has no default: the first submit only raises the toast, and the step
            // finishes only after female is picked and submitted again, which is why the server
            // holds sex 2.
            if (step instanceof SetSexActivity) {
                assertEquals("请选择性别", ShadowToast.getTextOfLatestToast());
                step.findViewById(R.id.rb_female).performClick();
                step.findViewById(R.id.btn_submit).performClick();
            }
            // The next activity is read only once the current step finishes, so startNext returns
            // the one that step launched.
            waitFor(step::isFinishing);
            step = startNext();
            assertEquals(next, step.getClass());
        }

        Store.User onServer = server.store.find(u -> "13800000012".equals(u.phone));
        assertEquals("新跑友", onServer.nickname);
        assertEquals(2, onServer.sex);
        assertEquals(Integer.valueOf(25), onServer.age);
        assertEquals(Integer.valueOf(170), onServer.height);
        assertEquals(60.0, onServer.weight, 0);
        // The height must also be in the locally kept user, not only on the server.
        assertEquals(Integer.valueOf(170), UserManager.getLoggedInUser(app).height);
    }

    @Test
    public void aPhoneBoundToAnotherUserIsBoundAfterConfirming() throws Exception {
        // Another user already holds the target number, so the bind needs the confirmation below
        // and takes the number away from that user.
        Store.User other = server.store.newUser();
        other.phone = "13900000013";
        signIn("13800000013");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The number is shown masked: the first three and last four digits stay and the middle
        // four become stars.
        assertEquals("138****0013", text(account, R.id.tv_phone));
        account.findViewById(R.id.ll_phone).performClick();
        final BindPhoneActivity bind = (BindPhoneActivity) startNext();
        assertEquals("更换手机号", bind.getTitle());

        bind.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        ((EditText) bind.findViewById(R.id.et_phone)).setText("13900000013");
        bind.findViewById(R.id.btn_sendVerify).performClick();
        // The code is sent asynchronously; the test waits until the server has recorded one for
        // the new number before typing it in.
        waitFor(() -> server.lastSmsCode("13900000013") != null);
        ((EditText) bind.findViewById(R.id.et_verify)).setText(server.lastSmsCode("13900000013"));
        bind.findViewById(R.id.btn_submit).performClick();
        // confirm answers the dialog raised because the number belongs to another user; without it
        // the bind is not made.
        confirm();
        waitFor(bind::isFinishing);

        // The bind screen's result is delivered to the account screen by hand, and the masked
        // number is then read again.
        shadowOf(account).receiveResult(bind.getIntent(), shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
        assertEquals("139****0013", text(account, R.id.tv_phone));
        assertNull(other.phone);
        // Only the signed-in user holds a token here, so this finds the account that made the
        // change.
        assertEquals("13900000013", server.store.find(u -> u.token != null).phone);
    }

    @Test
    public void aWeChatBoundToAnotherUserIsBoundAfterConfirming() throws Exception {
        Store.User other = server.store.newUser();
        // The WeChat id already sits on another user, so binding it moves it.
        other.wxId = "wx-auth-14";
        User user = signIn("13800000014");
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("未绑定", text(account, R.id.tv_weixin));

        account.findViewById(R.id.ll_weixin).performClick();
        // The authorization is answered twice around the confirmation: once before the dialog
        // about the id held elsewhere, and once more after confirming.
        answerWeChat("wx-auth-14");
        confirm();
        answerWeChat("wx-auth-14");
        waitFor(() -> "微信绑定成功".equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(user.hasBindWx);
        // Once bound, the row shows the user's nickname in place of "未绑定".
        assertEquals(user.nickname, text(account, R.id.tv_weixin));
        assertNull(other.wxId);
        assertEquals("wx-auth-14", server.store.users.get(user.id).wxId);
    }

    @Test
    public void signingOutReturnsToTheLoginScreen() throws Exception {
        signIn("13800000015");
        final Store.User onServer = server.store.find(u -> "13800000015".equals(u.phone));
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.btn_logout).performClick();
        confirm();
        // One second of main-looper time lets the delayed work that follows the confirmation run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(account.isFinishing());
        assertNull(UserManager.getLoggedInUser(app));
        // Clearing the cached current user makes getCurrentUser build it again, and that user must
        // report not logged in.
        UserManager.currentUser = null;
        assertFalse(UserManager.getCurrentUser(app).isLogin);
        // The server's token is cleared by a request that may finish later, hence the wait.
        waitFor(() -> onServer.token == null);
    }

    @Test
    public void aShownRulerRedrawsForANewValue() throws Exception {
        RulerWheel ruler = (RulerWheel) Robolectric.buildActivity(SetAgeActivity.class).setup().get().findViewById(R.id.rw_age);
        // The flag is cleared after setup, so a true afterwards can only come from setValue.
        shadowOf(ruler).clearWasInvalidated();
        ruler.setValue(40);
        assertTrue(shadowOf(ruler).wasInvalidated());
    }

    /** Opens a MeFragment row's screen, acts on it, saves, and hands its result back. */
    private void edit(MainActivity main, int row, Consumer<Activity> act) throws InterruptedException {
        main.findViewById(row).performClick();
        Activity screen = startNext();
        act.accept(screen);
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(screen::isFinishing);
        // The opener gets only the screen's result code, with no data intent, as onActivityResult
        // would after the screen finishes.
        shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }
}
