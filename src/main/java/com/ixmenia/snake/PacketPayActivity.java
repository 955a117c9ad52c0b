/*
 * Shows the cost of a packet just created, lets the user apply a coupon and their balance, then
 * pays for it through "/packet/pay". initView reads the creation request and result from
 * CreatePacketActivity's static getters, so that step must have stored them first. refreshAmounts
 * keeps couponSubtract, fundSubtract and realAmount in step with the coupon and toggle, and
 * requestPay sends those cached values. A server status of 2 ends in onPaySuccess at once; status
 * 1 hands off to WeChat pay, whose "WX_PAY_COMPLETE" broadcast leads to a "/packet/checkHasPayed"
 * query before onPaySuccess.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiRequest.PacketCreationRequest;
import com.ixmenia.snake.ApiRequest.PacketPayRequest;
import com.ixmenia.snake.ApiResult.CheckHasPayedResult;
import com.ixmenia.snake.ApiResult.CouponResult;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.ApiResult.PacketCreationResult;
import com.ixmenia.snake.ApiResult.PacketPayResult;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WxPayUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.PrecisionMath;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;

import java.util.List;

/**
 * Besides its own clicks, it listens to the balance toggle so that every check change recomputes
 * the amounts.
 */
public class PacketPayActivity extends AppCompatActivityBase implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    private TextView packetTypeView;
    private TextView totalAmountView;
    private TextView everyTimeAmountView;
    private TextView couponCountView;
    private TextView couponSubtractView;
    private ImageView couponGoView;
    private TextView fundView;
    private ToggleButton fundToggle;
    private TextView totalAmount2View;
    private TextView couponSubtract2View;
    private TextView fundSubtractView;
    private TextView realAmountView;
    private Button saveButton;
    private View couponLayout;
    private View fundLayout;
    private View successLayout;
    private View containerLayout;
    private View successPacketLayout;

    /**
     * Both creation objects are read once in initView and shared by every later step, including
     * the pay request and the share extras.
     */
    private PacketCreationResult creationResult;
    private PacketCreationRequest creationRequest;
    private Button sendPacketButton;
    private List<CouponResult> coupons;
    /**
     * Stays null until a coupon comes back from SelectCouponActivity, so a payment made without a
     * coupon sends a null id.
     */
    private Long couponId = null;
    /**
     * The three amounts are written only by refreshAmounts and coupon selection, and requestPay
     * sends them as they stand.
     */
    private double couponSubtract = 0;
    private double fundSubtract = 0;
    private double realAmount = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_packet_pay);
        // These are static values from CreatePacketActivity and must be set before this activity
        // starts.
        creationResult = CreatePacketActivity.getCreationResult();
        creationRequest = CreatePacketActivity.getCreationRequest();
        coupons = creationResult.getCoupons();
        packetTypeView = (TextView) findViewById(R.id.tv_packet_type);
        totalAmountView = (TextView) findViewById(R.id.tv_totalAmount);
        everyTimeAmountView = (TextView) findViewById(R.id.tv_everyTimeAmount);
        couponCountView = (TextView) findViewById(R.id.tv_couponCount);
        couponSubtractView = (TextView) findViewById(R.id.tv_couponSubtract);
        couponGoView = (ImageView) findViewById(R.id.iv_coupon_go);
        fundView = (TextView) findViewById(R.id.tv_fund);
        fundToggle = (ToggleButton) findViewById(R.id.toggle_fundSubtract);
        totalAmount2View = (TextView) findViewById(R.id.tv_totalAmount2);
        couponSubtract2View = (TextView) findViewById(R.id.tv_couponSubtract2);
        fundSubtractView = (TextView) findViewById(R.id.tv_fundSubtract);
        realAmountView = (TextView) findViewById(R.id.tv_realAmount);
        saveButton = (Button) findViewById(R.id.btn_save);
        fundLayout = findViewById(R.id.ll_fund);
        couponLayout = findViewById(R.id.ll_coupon);
        containerLayout = findViewById(R.id.ll_container);
        successLayout = findViewById(R.id.rl_success_payed);
        successPacketLayout = findViewById(R.id.ll_sucess_payed_packet);
        sendPacketButton = (Button) findViewById(R.id.btn_send_packet);
        showPacketInfo();
    }

    private void showPacketInfo() {
        // Only type 1 gets a label here; any other type keeps the layout's text.
        if (creationRequest.type == 1) {
            packetTypeView.setText("单人享 运动红包");
        }
        totalAmountView.setText(String.format("￥%s", StringUtils.formatTwoDecimals(creationRequest.totalAmount)));
        everyTimeAmountView.setText(String.format("每次跑步可获得￥%s元", StringUtils.formatTwoDecimals(creationRequest.everyTimeAmount)));
        couponCountView.setText(String.format("红包代金券（%d张可用）", coupons.size()));
        // With no coupons, the row gets no click listener and its arrow is hidden, so
        // SelectCouponActivity cannot be opened.
        if (coupons.size() == 0) {
            couponSubtractView.setText("无可用代金券");
            couponGoView.setVisibility(View.GONE);
        } else {
            couponLayout.setOnClickListener(this);
        }
        fundView.setText(String.format("使用余额抵扣（可用￥%s）", creationResult.balance));
        totalAmount2View.setText(String.format("￥%s", StringUtils.formatTwoDecimals(creationRequest.totalAmount)));
        // A zero or negative balance leaves the toggle off and disabled, and the fund row
        // unclickable. Otherwise the balance is applied by default.
        if (creationResult.balance <= 0) {
            fundToggle.setChecked(false);
            fundToggle.setEnabled(false);
        } else {
            fundToggle.setChecked(true);
            fundToggle.setEnabled(true);
            fundLayout.setOnClickListener(this);
            // The listener is attached after setChecked(true), so the initial check does not fire
            // it. The refreshAmounts call below does the first calculation instead.
            fundToggle.setOnCheckedChangeListener(this);
        }
        saveButton.setOnClickListener(this);
        sendPacketButton.setOnClickListener(this);
        refreshAmounts();
    }

    // Applies the coupon first, then the balance (if enabled), to get the amount left to pay.
    private void refreshAmounts() {
        double amountLeft = creationRequest.totalAmount;
        // The capped value is written back to the field, so requestPay never sends a coupon larger
        // than the total.
        if (couponSubtract > amountLeft) {
            couponSubtract = amountLeft;
        }
        amountLeft = PrecisionMath.subtract(amountLeft, couponSubtract);
        // This is reset on each call so that turning the toggle off drops the previous balance
        // deduction.
        fundSubtract = 0;
        if (fundToggle.isChecked()) {
            // Example: total 10, coupon 3, balance 5 leaves 7, takes 5 from the balance and leaves
            // 2 to pay by WeChat. With balance 8 it takes 7 and leaves 0.
            if (creationResult.balance >= amountLeft) {
                fundSubtract = amountLeft;
            } else {
                fundSubtract = creationResult.balance;
            }
        }
        amountLeft = PrecisionMath.subtract(amountLeft, fundSubtract);
        // When nothing is left to pay, the button reads as a plain submit. Otherwise it reads as
        // WeChat pay, matching the status 1 branch of requestPay.
        if (amountLeft <= 0) {
            amountLeft = 0;
            saveButton.setText("提交");
        } else {
            saveButton.setText("微信支付");
        }
        couponSubtract2View.setText(String.format("-￥%s", StringUtils.formatTwoDecimals(couponSubtract)));
        fundSubtractView.setText(String.format("-￥%s", StringUtils.formatTwoDecimals(fundSubtract)));
        realAmountView.setText(String.format("￥%s", StringUtils.formatTwoDecimals(amountLeft)));
        realAmount = amountLeft;
        // The coupon row changes only once a coupon applies. This text uses the raw double rather
        // than formatTwoDecimals.
        if (couponSubtract > 0) {
            String couponSubtractTxt = String.format("抵用￥%s", couponSubtract);
            couponSubtractView.setText(couponSubtractTxt);
            couponSubtractView.setTextColor(getResources().getColor(R.color.text_blue_tip));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_fund) {
            // Toggling fires onCheckedChanged, which recomputes the amounts. This row only has a
            // listener when the balance is positive.
            fundToggle.toggle();
        } else if (v.getId() == R.id.ll_coupon) {
            // Request code 1 marks coupon selection, which onActivityResult reads back as couponId
            // and couponSubtract.
            startActivityForResult(new Intent(this, SelectCouponActivity.class), 1);
        } else if (v.getId() == R.id.btn_save) {
            checkLoginAndPay();
        } else if (v.getId() == R.id.btn_send_packet) {
            sendPacket();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.toggle_fundSubtract) {
            refreshAmounts();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // A missing extra yields 0, not null.
                couponId = data.getLongExtra("couponId", 0);
                couponSubtract = data.getDoubleExtra("couponSubtract", 0);
                refreshAmounts();
            } else if (requestCode == 2) {
                String verifyCode = data.getStringExtra("verifyCode");
                requestPay(verifyCode);
            } else if (requestCode == 3) {
                String verifyCode = data.getStringExtra("verifyCode");
                requestPay(verifyCode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the request from the amounts cached by the last refreshAmounts, so the sum the user
     * saw is the sum sent.
     */
    private void requestPay(String verifyCode) {
        PacketPayRequest payRequest = new PacketPayRequest();
        payRequest.id = creationResult.packetId;
        payRequest.couponId = couponId;
        payRequest.couponSubtract = couponSubtract;
        payRequest.fundSubtract = fundSubtract;
        payRequest.realAmount = realAmount;
        // This is null on the first attempt from checkLoginAndPay and filled only when retrying
        // after verification.
        payRequest.verifyCode = verifyCode;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        payRequest.deviceInfo = tm.getDeviceId();
        Dialog waitDialog = DialogUtils.showWaitDialog(this);


        ApiClient.post(this, "/packet/pay", (JsonObject) GsonFactory.createGson().toJsonTree(payRequest),
                new ApiClient.DefaultCallback(this, waitDialog) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        PacketPayResult payResult = GsonFactory.createGson().fromJson(response.data, PacketPayResult.class);
                        // "package" is a Java keyword, so the field is named _package and copied
                        // from the JSON by hand.
                        if(response.data instanceof JsonObject){
                            JsonObject j=response.data.getAsJsonObject();
                            if(j.has("package")){
                                payResult._package=j.get("package").getAsString();
                            }
                        }
                        // Status 2 means the server settled the payment itself; status 1 means
                        // WeChat pay must finish it.
                        if (payResult.status == 2) {

                            onPaySuccess();
                        } else if (payResult.status == 1) {

                            // The receiver is registered only once per activity and stays
                            // registered until onDestroy, so repeated pay attempts reuse it.
                            if (payCompleteReceiver == null) {
                                payCompleteReceiver = new PayCompleteReceiver();
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction("WX_PAY_COMPLETE");
                                registerReceiver(payCompleteReceiver, intentFilter);
                            }
                            // The wait dialog is shown only when the WeChat call returns true and
                            // is dismissed after 5000 ms, whether or not the payment has finished.
                            if (WxPayUtils.pay(PacketPayActivity.this, payResult)) {
                                final Dialog payDialog = DialogUtils.showWaitDialog(PacketPayActivity.this);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        payDialog.dismiss();

                                    }
                                }, 5000);
                            }
                        } else {
                            DialogUtils.showToast(PacketPayActivity.this, "红包支付失败");
                        }
                    }

                    @Override
                    public void onFailed(ApiResponse response) {
                        if (response.code == ErrorCodes.INVALID_PHONE_VERIFY) {
                            // Paying from the balance needs the phone's code; it comes back under request code 2.
                            startActivityForResult(new Intent(PacketPayActivity.this, VerifyPhoneActivity.class), 2);
                            return;
                        }
                        String msg = response.message;
                        if (StringUtils.isEmpty(msg)) {
                            msg = "支付失败";
                        }
                        DialogUtils.showToast(PacketPayActivity.this, msg);
                    }


                });

    }

    private PayCompleteReceiver payCompleteReceiver;

    class PayCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("WX_PAY_COMPLETE".equals(intent.getAction())) {
                // A missing extra yields -99, so only an explicit 0 triggers the server check.
                int respErrCode = intent.getIntExtra("WX_PAY_RESP_ERRCODE", -99);
                if (respErrCode == 0) {
                    queryPayResult();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered only if requestPay registered it.
        if (payCompleteReceiver != null) {
            unregisterReceiver(payCompleteReceiver);
        }
    }

    private void checkLoginAndPay() {
        // A logged-out user gets a toast and no request is sent.
        if (!UserManager.getLoggedInUser(this).isLogin) {
            DialogUtils.showToast(this, "您没有登录，请登录后再操作");
            return;
        }
        requestPay(null);
    }

    /**
     * Hands the packet id and share texts to SendPacketActivity and finishes with RESULT_OK, so
     * the caller sees the packet as paid.
     */
    private void sendPacket() {
        Intent intent = new Intent(this, SendPacketActivity.class);
        intent.putExtra("PACKET_ID", creationResult.packetId);
        intent.putExtra("WX_SHARE_TITLE", creationResult.wxShareTitle);
        intent.putExtra("WX_SHARE_DESC", creationResult.wxShareDesc);
        intent.putExtra("WX_SHARE_URL", creationResult.wxShareUrl);
        intent.putExtra("WX_SHARE_LOGO", creationResult.wxShareLogo);
        intent.putExtra("FROM_PAY", true);
        startActivity(intent);
        setResult(RESULT_OK);
        finish();
    }

    private void onPaySuccess() {
        // Tells other screens to refresh their message reminders.
        sendBroadcast(new Intent("BROADCAST_REFRESH_MESSAGE_REMIND"));
        // A packet created for a given user is complete once paid, so the screen closes. Otherwise
        // the success overlay stays up over the disabled form.
        if (creationRequest.toUserId != null) {
            DialogUtils.showToast(this, "红包发送成功");
            setResult(RESULT_OK);
            finish();
        } else {
            ViewUtils.disableRecursive((ViewGroup) containerLayout);
            successLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(PacketPayActivity.this, R.anim.success_packet_show);
            successPacketLayout.startAnimation(animation);
            applyStatusBarColor(Color.BLACK);
        }
    }

    /**
     * Called after WeChat reports success; the server's "payed" value decides whether onPaySuccess
     * runs.
     */
    private void queryPayResult() {
        Dialog dialog = DialogUtils.showProgressDialog(this, "正在查询支付结果");
        JsonObject param = new JsonObject();
        param.addProperty("id", creationResult.packetId);
        ApiClient.post(this, "/packet/checkHasPayed", param, new ApiClient.DefaultCallback(this, dialog) {
            @Override
            public void onSuccess(ApiResponse response) {
                CheckHasPayedResult payedResult = new Gson().fromJson(response.data, CheckHasPayedResult.class);
                if (payedResult.payed == 1) {
                    onPaySuccess();
                } else {
                    DialogUtils.showToast(PacketPayActivity.this, "支付失败，请重试");
                }
            }
        });
    }
}
