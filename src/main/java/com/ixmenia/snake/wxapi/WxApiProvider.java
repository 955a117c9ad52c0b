/*
 * Lazily builds one shared IWXAPI, registering the app id only on first creation, and hands it to
 * the login, pay and share helpers.
 */
package com.ixmenia.snake.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixmenia.utils.DialogUtils;

public class WxApiProvider {

	static IWXAPI api = null;

	public static IWXAPI getApi(Context context) {
		return getApi(context, true);
	}

	public static IWXAPI getApi(Context context, boolean checkInstalled) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, null);
			api.registerApp("YOUR_WX_APP_ID");
		}

		// Only shows a toast when WeChat is missing; the API is returned either way, so callers
		// still check isWXAppInstalled themselves.
		if (checkInstalled) {
			if (!api.isWXAppInstalled()) {
				DialogUtils.showToast(context, "没有安装微信");
				return api;
			}
		}

		return api;
	}
}
