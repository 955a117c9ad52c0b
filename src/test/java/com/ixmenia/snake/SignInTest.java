/*
 * Drives the sign-in screens under Robolectric against the replacement server. The tests cover
 * phone sign-in with an SMS code, and WeChat sign-in for a new and for a known user. Each test
 * clicks through LoginActivity and waits for the server call to finish. It then reads back the
 * activities started, last started first, and checks that the user UserManager saved has the id,
 * and where checked the token, of the matching Store record. The phone test relies on the
 * sendPhoneVerify route keeping the code in the Store. The WeChat tests rely on loginByWX storing
 * the auth code as the user's wxId.
 */
package com.ixmenia.snake;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import com.ixmenia.server.Store;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase {

    @Test
    public void phoneSignInWithTheSmsCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_by_phone).performClick();
        final LoginByPhoneActivity byPhone = (LoginByPhoneActivity) startNext();
        ((EditText) byPhone.findViewById(R.id.et_phone)).setText("13800000002");
        byPhone.findViewById(R.id.btn_sendVerify).performClick();
        // The disabled send button is the sign that the sendPhoneVerify request has run, so a code
        // is kept for this phone before it is read back.
        waitFor(() -> !byPhone.findViewById(R.id.btn_sendVerify).isEnabled());
        String code = server.lastSmsCode("13800000002");

        EditText verify = (EditText) byPhone.findViewById(R.id.et_verify);
        // A digit appended to the code cannot match, because checkCode compares the whole
        // verifyCode string with the kept six-digit code. The server answers INVALID_PHONE_VERIFY,
        // and its message must appear as the latest toast.
        verify.setText(code + "0");
        byPhone.login(null);
        waitFor(() -> "手机验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
        // The failed attempt leaves the kept code in place, since only a successful loginByPhone
        // removes it, so the right code still signs in.
        verify.setText(code);
        byPhone.login(null);
        waitFor(byPhone::isFinishing);

        // No account had this phone before, so loginByPhone creates one and answers isNew=1; a new
        // phone user must be sent on to SetNicknameActivity.
        assertEquals(SetNicknameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LoginByPhoneActivity.RESULT_OK, shadowOf(byPhone).getResultCode());
        User user = UserManager.getLoggedInUser(app);
        Store.User onServer = server.store.find(u -> "13800000002".equals(u.phone));
        // Every sign-in draws a fresh random token, so an equal token shows that the saved session
        // comes from this sign-in.
        assertEquals(onServer.id, user.id);
        assertEquals(onServer.token, user.token);
    }

    @Test
    public void weChatSignInThroughWxEntryActivity() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_by_weixin).performClick();
        // loginByWX finds no user with this wxId, so it creates one whose wxId is "wx-auth-1" and
        // answers isNew=1.
        answerWeChat("wx-auth-1");
        waitFor(login::isFinishing);

        // The last started comes first: age setup for a new user, over the main screen.
        assertEquals(SetAgeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        User user = UserManager.getLoggedInUser(app);
        assertEquals(User.LoginType.WEIXIN, user.loginType);
        assertEquals(server.store.find(u -> "wx-auth-1".equals(u.wxId)).id, user.id);
    }

    @Test
    public void aKnownWeChatUserGetsOneMainScreen() throws Exception {
        // With a user already holding this wxId, loginByWX finds it and answers isNew=0, so no
        // setup screen is started.
        server.store.newUser().wxId = "wx-known";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login_by_weixin).performClick();
        answerWeChat("wx-known");
        waitFor(login::isFinishing);
        // Login starts the main screen twice; as a single task, Android brings the one back.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The two MainActivity starts above give one screen only while the manifest keeps
        // MainActivity single-task; changing its launchMode fails here.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app.getPackageManager().getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);
    }
}
