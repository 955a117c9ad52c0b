/*
 * Binds a phone number to the account. The user enters a number, requests a verification code and
 * submits the code. A successful send starts a 60-second countdown: a timer thread decrements
 * countdownSeconds and posts to a handler on the main thread, which updates the send button.
 * Submitting posts account/bindPhone with force 0. If the server reports that the number is bound
 * to another account, a confirmation dialog sends it again with force 1. On success the phone is
 * stored through UserManager, the code is returned with RESULT_OK and the screen finishes.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绑定手机
 *
 */
public class BindPhoneActivity extends AppCompatActivityBase implements View.OnClickListener {

    private EditText phoneEdit, verifyCodeEdit;
    private Button sendVerifyButton;
    private Button submitButton;
    private TextView tipView;
    /**
     * Written on the timer thread and read by the handler on the main thread.
     */
    int countdownSeconds;
    Timer countdownTimer;
    /**
     * Created while the activity is constructed, so its messages are handled on the main thread,
     * where the button can be changed.
     */
    private Handler countdownHandler = new CountdownHandler();

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_bind_phone);
        tipView = (TextView) findViewById(R.id.tv_tip);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        verifyCodeEdit = (EditText) findViewById(R.id.et_verify);
        sendVerifyButton = (Button) findViewById(R.id.btn_sendVerify);
        submitButton = (Button) findViewById(R.id.btn_submit);
        sendVerifyButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Optional extras replace the default title and tip text.
        String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
        if (title != null) {
            setTitle(title);
        }
        String tip = getIntent().getStringExtra("INTENT_EXTRA_TIP");
        if (tip != null) {
            tipView.setText(tip);
        }
    }

    private void sendVerifyCode() {
        CharSequence phone = phoneEdit.getText();
        // The number is checked for emptiness and then format before any request is made.
        if (StringUtils.isEmpty(phone)) {
            DialogUtils.showToast(this, "请输入手机号码");
        } else if (!StringUtils.isPhoneNumber(phone)) {
            DialogUtils.showToast(this, "请输入正确的手机号码");
        } else {
            JsonObject params = new JsonObject();
            params.addProperty("phone", phone.toString());
            params.addProperty("taskType", 2);
            ApiClient.post(this, "account/sendPhoneVerify", params, new ApiClient.DefaultCallback(this){
                @Override
                public void onSuccess(ApiResponse resp) {
                    // The countdown starts only after the server accepts the send. Failures are
                    // left to DefaultCallback.
                    startCountdown();
                }
            });
        }
    }

    // 发送成功后开始60秒倒计时，期间禁用发送按钮
    private  void startCountdown() {
        sendVerifyButton.setEnabled(false);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The first tick comes after 500 ms and then one each second. The first tick turns
                // 60 into 59 and the button reads "重新发送(59)".
                countdownSeconds--;
                countdownHandler.sendEmptyMessage(0);
            }
        };
        // Reset before scheduling so each send counts down from 60 again.
        countdownSeconds = 60;
        // Daemon timer, so it does not keep the process alive. A countdown still running from an
        // earlier send is stopped first.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer(true);
        countdownTimer.schedule(task, 500, 1000);
    }

    private void submitBindPhone() {
        CharSequence phone = phoneEdit.getText();
        if (StringUtils.isEmpty(phone)) {
            DialogUtils.showToast(this, "请输入手机号码");
        } else if (!StringUtils.isPhoneNumber(phone)) {
            DialogUtils.showToast(this, "请输入正确的手机号码");
        } else {
            CharSequence verifyCode = verifyCodeEdit.getText();
            if (StringUtils.isEmpty(verifyCode)) {
                DialogUtils.showToast(this, "请输入验证码");
            } else {
                // A first attempt uses force 0, which does not take the number from another
                // account.
                bindPhone(phone.toString(), verifyCode.toString(), 0);
            }
        }
    }

    private void bindPhone(final String phone, final String verifyCode, int force) {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("verifyCode", verifyCode);
        params.addProperty("force", force);
        Dialog waitDialog =  DialogUtils.showWaitDialog(BindPhoneActivity.this);
        ApiClient.post(BindPhoneActivity.this, "account/bindPhone", params, new ApiClient.DefaultCallback(this, waitDialog){
            @Override
            public void onSuccess(ApiResponse resp) {
                UserManager.updatePhone(BindPhoneActivity.this, phone);
                Intent intent = new Intent();
                // The caller gets the code that was used, in the result intent.
                intent.putExtra("verifyCode", verifyCode);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailed(ApiResponse resp) {
                if (resp.code == ErrorCodes.INVALID_PHONE) {
                    DialogUtils.showToast(BindPhoneActivity.this, "手机号码格式不正确");
                } else if (resp.code == ErrorCodes.INVALID_PHONE_VERIFY) {
                    DialogUtils.showToast(BindPhoneActivity.this, "手机验证码不正确");
                } else if (resp.code == ErrorCodes.PHONE_ALREADY_BIND_TO_OTHER) {
                    // 手机号已被其他账号绑定，确认后强制绑定
                    String title = "绑定手机";
                    String message = "该手机号已经绑定到其他账号，继续绑定会导致原账号不可用，是否继续？";
                    String okBtnText = "继续";
                    String cancelBtnText = "取消";
                    DialogUtils.showTwoButtonDialog(BindPhoneActivity.this, title, message, okBtnText, cancelBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry reuses the same phone and code with force 1, which goes
                            // through bindPhone again with a new wait dialog.
                            bindPhone(phone, verifyCode, 1);
                        }
                    });
                    // Returning here skips the default failure handling, because the dialog is the
                    // whole response.
                    return;
                }
                // The two codes toasted above also fall through to here after their toast.
                super.onFailed(resp);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The countdown stops with the screen.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_sendVerify) {
            sendVerifyCode();
        } else if (view.getId() == R.id.btn_submit) {
            submitBindPhone();
        }
    }

    private class CountdownHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // While seconds remain the button shows them. At zero it is re-enabled, its label
            // restored and the timer cancelled so ticks stop.
            if (countdownSeconds > 0) {
                sendVerifyButton.setText("重新发送(" + countdownSeconds + ")");
            } else {
                sendVerifyButton.setEnabled(true);
                sendVerifyButton.setText(R.string.btn_sendVerify_text);
                // Not null here, since these messages only come from the task scheduled on this
                // timer.
                countdownTimer.cancel();
            }
            super.handleMessage(msg);
        }
    }
}
