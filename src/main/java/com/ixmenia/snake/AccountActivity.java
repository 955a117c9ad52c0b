/*
 * Account settings screen that shows the logged-in user's masked phone number and WeChat binding,
 * and offers logout. Tapping the phone row opens BindPhoneActivity. Tapping the WeChat row sends a
 * WeChat auth request; the code comes back through a broadcast receiver and is posted to the
 * server. When the server says the WeChat account is bound elsewhere, the user may confirm, and
 * the whole auth flow runs again with force set to 1. Bind status is reread from UserManager after
 * a successful bind and whenever a child activity returns RESULT_OK.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.device.DeviceInfo;
import com.ixmenia.snake.ApiResult.BindWxResult;
import com.ixmenia.snake.ApiResult.ErrorCodes;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WxLoginUtils;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.StringUtils;

public class AccountActivity extends AppCompatActivityBase implements View.OnClickListener{
	private Button logoutButton;
	
	private View phoneRow;
	private View wxRow;
	
	private TextView phoneText;
	private TextView wxText;
	
	/**
	 * Created on the first bind attempt and reused afterwards; onDestroy unregisters it when set.
	 */
	private WxLoginUtils.WxSendAuthReceiver wxReceiver;
	
	@Override
	protected boolean isHomeAsUpEnabled() {
		return true;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_account);
		
		phoneRow = findViewById(R.id.ll_phone);
		wxRow = findViewById(R.id.ll_weixin);
		
		phoneText = (TextView)findViewById(R.id.tv_phone);
		wxText = (TextView)findViewById(R.id.tv_weixin);
		logoutButton = (Button)findViewById(R.id.btn_logout);
		
		logoutButton.setOnClickListener(this);
		phoneRow.setOnClickListener(this);
		wxRow.setOnClickListener(this);
		
		refreshBindStatus();
	}

	/**
	 * When no user is logged in, the labels keep whatever text they had.
	 */
	private void refreshBindStatus() {
		User user = UserManager.getLoggedInUser(this);
		if(user!=null){
			if(StringUtils.isPhoneNumber(user.phone)){
				String mobile = StringUtils.maskPhoneNumber(user.phone);
				phoneText.setText(mobile);
			}else{
				phoneText.setText("未绑定");
			}
			
			if(user.hasBindWx){
				wxText.setText(user.nickname);
			}else{
				wxText.setText("未绑定");
			}
		}
	}
	
	private void showLogoutDialog() {
		DialogUtils.showTwoButtonDialog(this, "确认退出", "您确定要退出当前账号吗？", "退出", "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The server logout call has no callback, so the local logout below runs at once
				// without waiting for the reply.
				DeviceInfo deviceInfo = DeviceInfo.loadDeviceInfo(AccountActivity.this);
				JsonObject params = (JsonObject)new Gson().toJsonTree(deviceInfo);
				ApiClient.post(AccountActivity.this, "account/logout", params, null);
				
				UserManager.logout(AccountActivity.this);
			}
		});
	}
	
	
	private void openBindPhone(){
		User user = UserManager.getLoggedInUser(this);
		if(user != null){
			Intent intent = new Intent(this, BindPhoneActivity.class);
			// The title extra is set only when a valid phone number is already bound; otherwise
			// BindPhoneActivity gets just the tip.
			if(StringUtils.isPhoneNumber(user.phone)){
				intent.putExtra("INTENT_EXTRA_TITLE", "更换手机号");
			}
			intent.putExtra("INTENT_EXTRA_TIP", "绑定手机号之后，您可以用此手机号登录壹步");
			// The request code is not checked on return: any RESULT_OK refreshes the labels.
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * force is 0 for a normal bind and 1 after the user agrees to take a WeChat account from
	 * another user; it is sent as-is to the server.
	 */
	private void bindWeixin(final int force){
		if(wxReceiver==null){
			wxReceiver = WxLoginUtils.registerAuthReceiver(this);
		}
		
		// The callback is replaced on every call, so the code goes out with this call's force
		// value; a null code is ignored.
		wxReceiver.setCallback(new WxLoginUtils.LoginCallback(){
			@Override
			public void onAuthCode(String code) {
				if(code!= null){
					submitWxCode(code, force);
				}
			}
		});
		
		// The wait dialog is shown only when the auth request was sent, and it is dismissed after
		// 20000 ms even if no code arrives.
		if(WxLoginUtils.sendAuthRequest(this)){
			final Dialog dialog = DialogUtils.showWaitDialog(this);
			wxReceiver.setDialog(dialog);
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					DialogUtils.dismissDialog(dialog);
				}
			}, 20000L);
		}
	}

	private void submitWxCode(final String code, final int force) {
		logMessage("code=" + code + ", force=" + force);
		JsonObject params = new JsonObject();
		params.addProperty("code", code);
		params.addProperty("force", force);
		
		final Dialog dialog = DialogUtils.showWaitDialog(this);
		ApiClient.post(this, "/account/bindWX", params,  new ApiClient.DefaultCallback(this, dialog){
			@Override
			public void onSuccess(ApiResponse response) {
				Gson gson = GsonFactory.createGson();
				BindWxResult result = gson.fromJson(response.data,BindWxResult.class);
				UserManager.updateFromWxBind(AccountActivity.this, result);
				
				refreshBindStatus();
				
				DialogUtils.showToast(AccountActivity.this, "微信绑定成功");
			}
			
			@Override
			public void onFailed(ApiResponse response) {
				// Only this error code gets the confirm dialog, which restarts auth with force 1;
				// other failures use the default handling.
				if(response.code==ErrorCodes.WX_ALREADY_BIND_TO_OTHER){
					DialogUtils.showTwoButtonDialog(AccountActivity.this, "绑定微信", "该微信已经绑定到其他账号，继续绑定会导致原账号不可用，是否继续？", "继续", "取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bindWeixin(1);
						}
					});
				}else{
					super.onFailed(response);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			refreshBindStatus();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_logout){
			showLogoutDialog();
		}else if(v.getId()==R.id.ll_phone){
			openBindPhone();
		}else if(v.getId()==R.id.ll_weixin){
			User user = UserManager.getLoggedInUser(this);
			if(user != null){
				if(user.hasBindWx){
					//打开一个对话提示
					DialogUtils.showTwoButtonDialog(this, "绑定微信", "您已经绑定了微信" + user.nickname + ", 是否要更换微信？", "更换绑定", "不更换", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bindWeixin(0);
						}
					});
				}else{
					bindWeixin(0);
				}
			}
		}
	}
	
	
	@Override
	protected void onDestroy() {
		if(wxReceiver!=null){
			this.unregisterReceiver(wxReceiver);
		}
		super.onDestroy();
	}

}
