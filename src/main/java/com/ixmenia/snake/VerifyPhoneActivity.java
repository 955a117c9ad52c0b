/*
 * Asks the server to text a verification code to the account's phone, then hands the code the user
 * types back to the calling screen as the verifyCode result. A request is sent as soon as the
 * screen opens and again from the resend button. On success the tip shows the phone's last four
 * digits, and a 60-second countdown keeps resend disabled. The countdown ticks on a Timer thread
 * and posts each tick to CountdownHandler, which updates the button on the main thread. If the
 * server answers INVALID_PHONE, BindPhoneActivity opens instead, and its verifyCode is passed
 * straight through as this screen's result.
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
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

public class VerifyPhoneActivity extends AppCompatActivityBase implements View.OnClickListener {

	private Button btn_verify, btn_submit;

	private TextView tv_tip;

	private EditText et_verify;

	private int taskType;

	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_verify_phone);

		tv_tip = (TextView) findViewById(R.id.tv_tip);

		et_verify = (EditText) findViewById(R.id.et_verify);
		btn_verify = (Button) findViewById(R.id.btn_sendVerify);
		btn_submit = (Button) findViewById(R.id.btn_submit);

		btn_verify.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
		// taskType defaults to 5 when the caller supplies none and is sent to the server
		// unchanged.
		taskType = getIntent().getIntExtra("taskType", 5);
		requestVerifyCode();
	}

	private void requestVerifyCode() {
		final Dialog waitDialog = DialogUtils.showWaitDialog(this);

		// Resend stays disabled while the request runs; onFailed and onError re-enable it, while
		// on success the countdown keeps it disabled.
		btn_verify.setEnabled(false);
		JsonObject data = new JsonObject();
		data.addProperty("taskType", taskType);

		ApiClient.post(this, "account/sendPhoneVerify", data, new ApiClient.DefaultCallback(this, waitDialog) {
			@Override
			public void onSuccess(ApiResponse response) {
				String phone = response.data.getAsJsonObject().get("phone").getAsString();
				// Phones of four characters or fewer are shown whole; an 11-digit number shows
				// only its last four digits.
				String phoneTail = phone.length() > 4 ? phone.substring(phone.length() - 4) : phone;
				tv_tip.setText("为了您的资金安全，我们已向您尾号为" + phoneTail + "的手机号发送了短信验证码，请验证您的手机号。");
				startCountdown();
			}

			@Override
			public void onFailed(ApiResponse response) {
				btn_verify.setEnabled(true);
				if (response.code == ErrorCodes.INVALID_PHONE) {
					// 要绑定手机号
					startActivityForResult(new Intent(VerifyPhoneActivity.this, BindPhoneActivity.class), 2);
				}
				else {
					super.onFailed(response);
				}
			}

			@Override
			public void onError(String error) {
				super.onError(error);
				btn_verify.setEnabled(true);
			}
		});
	}

	/**
	 * countdown is decremented on the Timer thread and read by CountdownHandler on the main
	 * thread.
	 */
	int countdown;
	Timer countdownTimer;

	/**
	 * 启动发送计时器
	 */
	private void startCountdown() {
		btn_verify.setEnabled(false);
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				countdown--;
				countdownHandler.sendEmptyMessage(0);
			}

		};

		// The first tick fires after 500 ms and then every second, decrementing before posting.
		// The button reads 59 about half a second in and reaches 0, re-enabling resend, about 59.5
		// seconds after the start.
		countdown = 60;
		countdownTimer = new Timer(true);
		countdownTimer.schedule(timerTask, 500, 1000);
	}

	/**
	 * 验证短信验证码
	 */
	private void submitVerifyCode() {

		// Only emptiness is checked here; the typed text goes to the caller unverified.
		CharSequence verifyCode = et_verify.getText();
		if (StringUtils.isEmpty(verifyCode)) {
			DialogUtils.showToast(this, "请输入验证码");
		}
		else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("verifyCode", verifyCode.toString());
			setResult(RESULT_OK,resultIntent);
			finish();
		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch the button.
	 */
	private Handler countdownHandler = new CountdownHandler();

	private class CountdownHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			if (countdown > 0) {
				btn_verify.setText("重新发送(" + countdown + ")");
			}
			else {
				// 重新发送
				btn_verify.setEnabled(true);
				btn_verify.setText(R.string.btn_sendVerify_text);
				countdownTimer.cancel();
			}

			super.handleMessage(msg);
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_sendVerify) {
			requestVerifyCode();
		}
		else if (v.getId() == R.id.btn_submit) {
			submitVerifyCode();
		}
	}

	@Override
	protected void onDestroy() {
		// 离开页面时停止倒计时
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The code from BindPhoneActivity is copied into a fresh Intent, so this screen answers
		// its caller the same way a normal submit does.
		if (resultCode == RESULT_OK && requestCode == 2) {
			// 绑定手机返回
			String verifyCode = data.getStringExtra("verifyCode");
			data = new Intent();
			data.putExtra("verifyCode", verifyCode);
			setResult(RESULT_OK,data);

			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
