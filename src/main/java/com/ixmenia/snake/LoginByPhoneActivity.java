/*
 * Signs a user in with a phone number and a verification code. sendVerify checks the number and
 * asks "account/sendPhoneVerify" for a code. On success startCountdown disables the send button,
 * and a Timer ticks once a second into CountdownHandler, which updates the label and enables the
 * button again at zero. login checks both fields, posts them with device info to
 * "account/loginByPhone", saves the login through UserManager, opens the next screen, and returns
 * RESULT_OK to the screen that started it.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.device.DeviceInfo;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.ApiResult.LoginResult;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class LoginByPhoneActivity extends AppCompatActivityBase {
    EditText phoneInput;
    EditText verifyInput;
    Button sendButton;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login_by_phone);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        phoneInput = (EditText)this.findViewById(R.id.et_phone);
        verifyInput = (EditText)this.findViewById(R.id.et_verify);
        sendButton = (Button)this.findViewById(R.id.btn_sendVerify);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    public void sendVerify(View view) {
        CharSequence phone = phoneInput.getText();
        // The checks run in order, empty number first and then number format; only a valid number
        // sends a request.
        if (StringUtils.isEmpty(phone)) {
            DialogUtils.showToast(this, "请输入手机号码");
        } else {
            if (!StringUtils.isPhoneNumber(phone)) {
                DialogUtils.showToast(this, "请输入正确的手机号码");
            } else {
                JsonObject params = new JsonObject();
                params.addProperty("phone", phone.toString());
                params.addProperty("taskType", 1);

                ApiClient.post(this, "account/sendPhoneVerify", params, new ApiClient.DefaultCallback(this) {
                    @Override
                    public void onSuccess(ApiResponse data) {
                        // The countdown starts only after the server accepts the send.
                        startCountdown();
                    }
                });
            }
        }
    }

    /**
     * Seconds left before the send button is enabled again; the timer task writes it and the
     * handler reads it.
     */
    int countdown;
    Timer timer;

    /**
     * Created with the activity on the main thread, so its messages are handled there, where the
     * button may be changed.
     */
    private CountdownHandler handler = new CountdownHandler();

    private void startCountdown() {
        sendButton.setEnabled(false);

        // Runs on the timer's thread, so it only counts down and posts a message; the handler
        // updates the button.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                countdown--;
                handler.sendEmptyMessage(0);
            }
        };

        countdown = 60;

        // A countdown still running from an earlier send is stopped first.
        if (timer != null) {
            timer.cancel();
        }
        // A daemon timer whose first tick comes after 500 ms and then every second. Example: the
        // first tick sets countdown to 59 and shows it, and the 60th tick, about 59.5 s in, brings
        // it to 0 and enables the button again.
        timer = new Timer(true);
        timer.schedule(task, 500, 1000);
    }

    private class CountdownHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // While seconds remain, the label shows them; at 0 the button and its text are
            // restored and the timer is stopped.
            if (countdown > 0) {
                sendButton.setText("重新发送(" + countdown + ")");
            } else {
                sendButton.setEnabled(true);
                sendButton.setText(R.string.btn_sendVerify_text);
                timer.cancel();
            }

            super.handleMessage(msg);
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown stops with the screen.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public void login(View view) {
        final CharSequence phone = phoneInput.getText();
        if (StringUtils.isEmpty(phone)) {
            DialogUtils.showToast(this, "请输入手机号码");
        } else {
            if (!StringUtils.isPhoneNumber(phone)) {
                DialogUtils.showToast(this, "请输入正确的手机号码");
            } else {
                CharSequence code = verifyInput.getText();
                if (StringUtils.isEmpty(code)) {
                    DialogUtils.showToast(this, "请输入验证码");
                } else {
                    DeviceInfo deviceInfo = DeviceInfo.loadDeviceInfo(this);
                    // Device info is turned into a JSON object, then the phone number and the code
                    // are added to it.
                    JsonObject params = (JsonObject)new Gson().toJsonTree(deviceInfo);
                    params.addProperty("phone", phone.toString());
                    params.addProperty("verifyCode", code.toString());

                    final Dialog dialog = DialogUtils.showWaitDialog(this);
                    ApiClient.post(this, "account/loginByPhone", params, new ApiClient.DefaultCallback(this, dialog) {
                        @Override
                        public void onSuccess(ApiResponse data) {
                            LoginResult result = new Gson().fromJson(data.data, LoginResult.class);
                            // The phone number is stored in the login result before it is saved.
                            result.phone = phone.toString();
                            UserManager.saveLogin(LoginByPhoneActivity.this, User.LoginType.PHONE, result);

                            navigateAfterLogin(result);

                            // RESULT_OK tells the calling screen that the login succeeded.
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onFailed(ApiResponse data) {
                            // A bad number and a bad code each get their own message; any other
                            // failure goes to the default handling.
                            if( data.code == ErrorCodes.INVALID_PHONE ){
                                DialogUtils.showToast(LoginByPhoneActivity.this, "手机号码格式不正确");
                            }else if( data.code == ErrorCodes.INVALID_PHONE_VERIFY ){
                                DialogUtils.showToast(LoginByPhoneActivity.this, "手机验证码不正确");
                            }else
                                super.onFailed(data);
                        }
                    });
                }
            }
        }
    }

    private void navigateAfterLogin(LoginResult result) {
        Class<?> nextClass;
        // A new user, or one with no nickname, must set a nickname first; any other user goes to
        // MainActivity.
        if( result.isNew == 1 || StringUtils.isEmpty(result.nickname) )
            nextClass = SetNicknameActivity.class;
        else
            nextClass = MainActivity.class;

        Intent intent = new Intent(this, nextClass);
        startActivity(intent);
    }
}
