/*
 * Receives WeChat SDK callbacks for this app, turns a login (SendAuth) response into an app-local
 * broadcast that WxLoginUtils.WxSendAuthReceiver listens for, and then closes itself. The IWXAPI
 * created in initView is reused by onNewIntent, so initView must run before a new intent arrives.
 */
package com.ixmenia.snake.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixmenia.snake.AppCompatActivityBase;
import com.ixmenia.snake.R;

public class WXEntryActivity extends AppCompatActivityBase implements
		IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void initView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_wx_entry);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// Hands the launching intent to the SDK, which then calls onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		logMessage("onReq");
	}

	@Override
	public void onResp( BaseResp resp) {


		logMessage("onResp, errCode = " + resp.errCode);
		// 1 = SendAuth response type
		if (resp.getType() == 1) {
			// The broadcast always carries the error code, and setPackage limits delivery to this
			// app's own receivers.
			Intent intent = new Intent("ACTION_SENDAUTH_COMPLETE");
			intent.setPackage(getPackageName());
			intent.putExtra("ACTION_EXTRA_ERROR_CODE", resp.errCode);

			if (resp instanceof SendAuth.Resp) {

				SendAuth.Resp _resp = (SendAuth.Resp) resp;
				// Only ERR_OK adds the auth code, so for every other error code the receiver gets
				// the error extra alone.
				switch (resp.errCode) {
					case BaseResp.ErrCode.ERR_OK:
						intent.putExtra("ACTION_EXTRA_SENDAUTH_RETURN_CODE", _resp.code);
						break;

					default:
						break;
				}

			}
			sendBroadcast(intent);
		}

		// Finishes for every response type, not only login, so this screen never stays open after
		// a callback.
		finish();
	}

}
