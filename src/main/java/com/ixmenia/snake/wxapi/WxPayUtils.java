/*
 * Starts a WeChat payment by copying the order fields of a PacketPayResult into a PayReq and
 * sending it through the shared API; the outcome arrives later via the WXPayEntryActivity
 * broadcast.
 */
package com.ixmenia.snake.wxapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.ixmenia.snake.ApiResult.PacketPayResult;
import com.ixmenia.utils.DialogUtils;

public final class WxPayUtils {

	/**
	 * 调用微信支付. 返回true表示微信支付被调起 返回false表示失败
	 */
	public static boolean pay(Context context,
			PacketPayResult payData) {
		boolean success = false;

		IWXAPI api = WxApiProvider.getApi(context);
		if (api.isWXAppInstalled()) {
			// A missing WeChat install already got a toast from getApi, and an install without API
			// support gets its own toast here; both leave success false.
			if (!api.isWXAppSupportAPI()) {
				DialogUtils.showToast(context, "当前版本不支持支付功能");
			} else {
				PayReq req = new PayReq();
				req.appId = payData.appid;
				req.partnerId = payData.partnerid;
				req.prepayId = payData.prepayid;
				req.packageValue = payData._package;
				req.nonceStr = payData.noncestr;
				// PayReq takes the timestamp as a String, so the numeric value is converted here.
				req.timeStamp = String.valueOf(payData.timestamp);
				req.sign = payData.sign;

				api.sendReq(req);
				success = true;
			}

		}

		return success;
	}

}
