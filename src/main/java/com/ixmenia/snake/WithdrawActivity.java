/*
 * Lets the logged-in user withdraw part of their balance to WeChat pocket money. initView shows
 * the avatar, nickname and stored balance, then fetches fresh user data and redraws the balance
 * when it arrives. A withdraw tap checks the amount (at least 1, no more than the balance, WeChat
 * bound), posts it to /fund/withdraw, stores the balance the server returns, and closes with
 * RESULT_OK once the user confirms the notice. Without a logged-in user no click listener is
 * attached.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

public class WithdrawActivity extends AppCompatActivityBase implements View.OnClickListener {

    Button withdrawButton;
    ImageView figureView;
    TextView nicknameView;
    TextView balanceView;
    EditText amountInput;

    @Override
    protected boolean isHomeAsUpEnabled() {
        // Shows the up button in the action bar.
        return true;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_withdraw);

        withdrawButton = (Button) findViewById(R.id.btn_withdraw);
        figureView = (ImageView) findViewById(R.id.riv_figure);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        balanceView = (TextView) findViewById(R.id.tv_balance);
        amountInput = (EditText) findViewById(R.id.et_amount);

        User loggedInUser = UserManager.getLoggedInUser(this);
        if (loggedInUser != null) {
            ImageManager.instance.loadImage(loggedInUser.figure, new ImageViewCallback(figureView));
            nicknameView.setText(loggedInUser.nickname);

            // Attached only when a user is logged in; otherwise the withdraw button does nothing.
            withdrawButton.setOnClickListener(this);

            // The balance is drawn right away from the stored user and drawn again when
            // fetchUserInfo returns.
            refreshBalance();
            UserManager.fetchUserInfo(this, new UserManager.UserCallback() {
                @Override
                public void onResult(User user) {
                    // Rereads the stored user through getLoggedInUser instead of using the
                    // callback's argument.
                    refreshBalance();
                }
            });
        }
    }

    private void refreshBalance() {
        User user = UserManager.getLoggedInUser(this);
        if (user != null) {
            balanceView.setText("￥" + StringUtils.formatDecimal(user.balance, 2));
            // The hint shows the same withdrawable amount as the balance label, with two decimals.
            amountInput.setHint(String.format("可提现金额%s元", StringUtils.formatDecimal(user.balance, 2)));
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_withdraw) {
            // The user is read again at click time so the checks use the latest stored balance.
            User user = UserManager.getLoggedInUser(this);
            if (user != null) {
                if (StringUtils.isEmpty(amountInput.getText())) {
                    DialogUtils.showToast(this, "请填写提现金额");
                } else {
                    double amount = 0.0;
                    try {
                        amount = Double.parseDouble(amountInput.getText().toString());
                    } catch (NumberFormatException e) {
                        // unparsable input leaves the amount at 0 and is rejected below
                    }

                    // Checks run in order: minimum, then balance, then WeChat binding; for example
                    // 0.5 fails the first, and 50 with a balance of 30 fails the second.
                    if (amount < 1) {
                        DialogUtils.showToast(this, "提现金额至少是1元钱");
                    } else if (amount > user.balance) {
                        DialogUtils.showToast(this, "您要提现的金额超出了您的余额，不能提现" + amount);
                    } else if (!user.hasBindWx) {
                        DialogUtils.showToast(this, "您没有绑定微信，不能提现到微信零钱");
                    } else {

                        JsonObject requestData = new JsonObject();
                        // The parsed amount is sent as a JSON number.
                        requestData.addProperty("amount", amount);

                        Dialog dialog = DialogUtils.showWaitDialog(this);
                        ApiClient.post(this, "/fund/withdraw", requestData, new ApiClient.DefaultCallback(this, dialog) {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                // The new balance is taken from the response's data object instead
                                // of being subtracted locally.
                                double balance = response.data.getAsJsonObject().get("balance").getAsDouble();
                                UserManager.updateBalance(WithdrawActivity.this, balance);

                                DialogUtils.showDialogWithPositiveButton(WithdrawActivity.this, "通知", "您的提现申请提交成功，预计1-2个工作日之内到账",
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // RESULT_OK is set only after the user presses the button
                                        // in the success dialog.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        });


                    }
                }
            }
        }
    }
}
