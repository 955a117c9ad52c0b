/*
 * Shows the logged-in user's balance and offers two actions: sending a packet and withdrawing. The
 * balance is drawn from the stored user at once and again after a user-info fetch. Withdrawing
 * needs a bound WeChat account. If there is none, a confirm dialog starts WeChat auth, the auth
 * receiver passes the code to /account/bindWX with force 0, and an already-bound conflict asks
 * again and repeats with force 1. Once the account is bound, the withdraw screen is opened for
 * result, and a RESULT_OK rereads the balance. The auth receiver is registered on first use and
 * unregistered in onDestroy.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.BindWxResult;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WxLoginUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;

public class MyFundActivity extends AppCompatActivityBase implements View.OnClickListener {

    private TextView balanceText;

    private Button withdrawButton;

    private Button sendPacketButton;

    /**
     * Registered on the first startWxLogin call and reused after that. Its callback is replaced on
     * each call so that the latest force value is used.
     */
    private WxLoginUtils.WxSendAuthReceiver wxAuthReceiver;

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_my_fund);

        balanceText = (TextView) findViewById(R.id.tv_balance);

        withdrawButton = (Button) findViewById(R.id.btn_withdraw);
        sendPacketButton = (Button) findViewById(R.id.btn_send_packet);

        withdrawButton.setOnClickListener(this);
        sendPacketButton.setOnClickListener(this);

        // Shows the stored balance immediately, then redraws it once fetchUserInfo returns a user.
        refreshBalance();
        UserManager.fetchUserInfo(this, new UserManager.UserCallback() {
            @Override
            public void onResult(User newUser) {
                refreshBalance();
            }
        });
    }

    private void refreshBalance(){
        User user = UserManager.getLoggedInUser(this);
        if ( user != null ) {
            // Formatted with two decimals by StringUtils.formatDecimal. With no logged-in user,
            // the text keeps its layout value.
            balanceText.setText("￥" + StringUtils.formatDecimal(user.balance, 2));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_my_fund, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == R.id.action_fundrecord) {
            startActivity(new Intent(this, FundRecordActivity.class));
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send_packet){
            startActivity(new Intent(this, SelectPacketTypeActivity.class));
            // The activity finishes after launching the packet screen, so back from that screen
            // does not return here.
            finish();
        } else if (v.getId() == R.id.btn_withdraw) {
            onWithdrawClick();
        }
    }

    private void onWithdrawClick(){
        User user = UserManager.getLoggedInUser(this);
        // With no logged-in user, the click does nothing.
        if ( user == null ) {
            return;
        }

        if (!user.hasBindWx) {
            DialogUtils.showTwoButtonDialog(this, "提现", "壹步目前仅支持提现到微信零钱，请绑"
                    + "定微信之后再提现。", "绑定微信", "放弃提现", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // First attempt uses force 0, an ordinary bind.
                    startWxLogin(0);
                }
            });
        } else {
            openWithdrawPage();
        }
    }

    private void startWxLogin(final int force) {
        if ( wxAuthReceiver == null ) {
            wxAuthReceiver = WxLoginUtils.registerAuthReceiver(this);
        }
        wxAuthReceiver.setCallback(new WxLoginUtils.LoginCallback(){
            @Override
            public void onAuthCode(String code) {
                // A null auth code is ignored, so no bind request is sent.
                if ( code != null ) {
                    bindWxAccount(code, force);
                }
            }
        });
        // The wait dialog appears only if the auth request was sent. It is handed to the receiver,
        // and a 20000 ms timer dismisses it in case no code arrives.
        if ( WxLoginUtils.sendAuthRequest(MyFundActivity.this) ) {
            final Dialog dialog = DialogUtils.showWaitDialog(MyFundActivity.this);
            wxAuthReceiver.setDialog(dialog);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialogUtils.dismissDialog(dialog);
                }
            }, 20000);
        }
    }

    private void bindWxAccount(String code, int force) {
        logMessage("force=" + force);
        JsonObject params = new JsonObject();
        params.addProperty("code", code);
        // force 0 binds normally; force 1 is sent only after the user agrees to take the account
        // over from another user.
        params.addProperty("force", force);

        final Dialog dialog = DialogUtils.showWaitDialog(this);
        ApiClient.post(this, "/account/bindWX", params, new ApiClient.DefaultCallback(this, dialog) {
            @Override
            public void onSuccess(ApiResponse response) {
                BindWxResult result = GsonFactory.createGson().fromJson(response.data, BindWxResult.class);
                // The stored user is updated from the bind result before the withdraw page opens,
                // so later checks see the account as bound.
                UserManager.updateFromWxBind(MyFundActivity.this, result);
                DialogUtils.showToast(MyFundActivity.this, "微信绑定成功");

                openWithdrawPage();
            }

            @Override
            public void onFailed(ApiResponse response) {
                // A WeChat account bound elsewhere asks the user to confirm, then restarts WeChat
                // auth with force 1 to get a new code. Every other failure uses the default
                // handling.
                if (response.code == ErrorCodes.WX_ALREADY_BIND_TO_OTHER) {
                    DialogUtils.showTwoButtonDialog(MyFundActivity.this, "绑定微信"
                            , "该微信已经绑定到其他账号，继续绑定会导致原账号不可用，是否继续？"
                            , "继续", "取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startWxLogin(1);
                                }
                            });
                } else {
                    super.onFailed(response);
                }
            }
        });

    }

    private void openWithdrawPage(){
        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(new Intent(this, WithdrawActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the withdraw page rereads the balance from the stored user; any
        // other result leaves the shown value as it is.
        if ( requestCode == 1 ){
            if ( resultCode == Activity.RESULT_OK ) {
                refreshBalance();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if ( wxAuthReceiver != null ){
            // The receiver exists only if WeChat login was started, so it is unregistered only in
            // that case.
            unregisterReceiver(wxAuthReceiver);
        }
        super.onDestroy();
    }

}
