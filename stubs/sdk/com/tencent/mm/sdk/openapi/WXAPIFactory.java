// Stand-in for the WeChat SDK (sign-in, pay, share): no WeChat here; handleIntent reads extras "_wxapi_command_type" (int 1 sign-in, 5 pay), "_wxapi_baseresp_errcode" (int), "_wxapi_baseresp_errstr" and "_wxapi_sendauth_resp_token" (the auth code).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		// The context and appId are ignored.
		return new LocalWXAPI();
	}

	/**
	 * WeChat is never installed, so no request is sent; responses come only in an Intent's extras.
	 */
	private static class LocalWXAPI implements IWXAPI {
		@Override
		public boolean registerApp(String appId) {
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean isWXAppSupportAPI() {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			// Only responses are handled: a request never reaches handler.onReq here, unlike the
			// SDK's handleIntent.
			if (intent == null || !intent.hasExtra("_wxapi_command_type")) {
				return false;
			}
			BaseResp resp;
			int type = intent.getIntExtra("_wxapi_command_type", 0);
			if (type == 1) {
				SendAuth.Resp authResp = new SendAuth.Resp();
				authResp.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
				resp = authResp;
			} else if (type == 5) {
				resp = new PayResp();
			} else {
				return false;
			}
			resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
			resp.errStr = intent.getStringExtra("_wxapi_baseresp_errstr");
			handler.onResp(resp);
			return true;
		}
	}
}
