/*
 * Offers two ways to sign in: by phone, through LoginByPhoneActivity started for a result, and by
 * Weixin, through WxLoginUtils. The Weixin path registers an auth receiver once, sends the auth
 * request, and posts the returned code with device info to "/account/loginByWX". On success the
 * login is saved through UserManager and the next screen is opened. A receiver for the "finish"
 * action is registered in onCreate and unregistered in onDestroy, along with the auth receiver if
 * one was made.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.message.PushAgent;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.device.DeviceInfo;
import com.ixmenia.snake.ApiResult.LoginResult;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WxLoginUtils;
import com.ixmenia.utils.AnalyticsUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.ViewUtils;

public class LoginActivity extends Activity implements View.OnClickListener {

    TextView phoneLoginButton;
    Button wxLoginButton;
    ActivityFinishBroadcastReceiver finishReceiver;

    private WxLoginUtils.WxSendAuthReceiver wxAuthReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reports the app start to the push agent before the layout is set.
        PushAgent.getInstance(this).onAppStart();
        setContentView(R.layout.activity_login);

        ViewUtils.setTransparentStatusBar(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("finish");
        finishReceiver = new ActivityFinishBroadcastReceiver(this);
        registerReceiver(finishReceiver, filter);

        phoneLoginButton = (TextView)findViewById(R.id.btn_login_by_phone);
        wxLoginButton = (Button)findViewById(R.id.btn_login_by_weixin);

        phoneLoginButton.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);

        AnalyticsUtils.init(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        // The auth receiver exists only after a Weixin login was tried, hence the null check.
        if( wxAuthReceiver != null )
            unregisterReceiver(wxAuthReceiver);
        super.onDestroy();
    }

    /**
     * The request code for the phone login screen; a RESULT_OK under it closes this screen too.
     */
    final int requestCode = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LoginByPhoneActivity sets RESULT_OK after a successful login, so this closes the login
        // screen behind it.
        if( requestCode == this.requestCode && resultCode == RESULT_OK ){
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login_by_phone){
            startActivityForResult(new Intent(this, LoginByPhoneActivity.class), requestCode);
        }
        else if (v.getId() == R.id.btn_login_by_weixin) {
            loginByWeixin();
        }
    }

    private void loginByWeixin() {
        // Registered once and reused on later taps; only the callback is replaced each time.
        if (wxAuthReceiver == null) {
            wxAuthReceiver = WxLoginUtils.registerAuthReceiver(this);
        }

        wxAuthReceiver.setCallback(new WxLoginUtils.LoginCallback() {

            @Override
            public void onAuthCode(String authCode) {
                // A null code is ignored.
                if (authCode != null) handleWxCode(authCode);
            }
        });

        // The wait dialog appears only if the request was sent. It is handed to the receiver and
        // dismissed after 20 seconds at the latest.
        if (WxLoginUtils.sendAuthRequest(this)) {
            final Dialog waitDialog = DialogUtils.showWaitDialog(this);
            wxAuthReceiver.setDialog(waitDialog);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissDialog(waitDialog);
                }
            }, 20000);
        }
    }

    private void handleWxCode(String code) {
        DeviceInfo deviceInfo = DeviceInfo.loadDeviceInfo(this);
        // Device info becomes the request body through Gson, with the auth code added.
        JsonObject params = (JsonObject)new Gson().toJsonTree(deviceInfo);
        params.addProperty("code", code);

        final Dialog waitDialog = DialogUtils.showWaitDialog(this);
        ApiClient.post(this, "/account/loginByWX", params, new ApiClient.DefaultCallback(this, waitDialog) {
            @Override
            public void onSuccess(ApiResponse data) {
                LoginResult result = new Gson().fromJson(data.data, LoginResult.class);
                UserManager.saveLogin(LoginActivity.this, User.LoginType.WEIXIN, result);

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                navigateAfterLogin(result);

                finish();
            }
        });
    }

    private void navigateAfterLogin(LoginResult result) {
        // isNew equal to 1 opens SetAgeActivity; any other value opens MainActivity.
        Class<?> nextClass = SetAgeActivity.class;
        if (result.isNew != 1)
            nextClass = MainActivity.class;

        Intent intent = new Intent(this, nextClass);
        startActivity(intent);
    }
}
