/*
 * Drives WeChat login. A caller registers a WxSendAuthReceiver with registerAuthReceiver, sets its
 * callback and optional dialog, then calls sendAuthRequest. WeChat answers through
 * WXEntryActivity, whose broadcast reaches the receiver, which dismisses the dialog and passes the
 * auth code to the callback only on success. The receiver has to be registered before the request
 * is sent, or the answering broadcast finds no listener.
 */
package com.ixmenia.snake.wxapi;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

public class WxLoginUtils {

    public interface LoginCallback {
        void onAuthCode(String code);
    }

    public static class WxSendAuthReceiver extends BroadcastReceiver {
        private LoginCallback callback;
        private Dialog dialog;

        public void setCallback(LoginCallback callback) {
            this.callback = callback;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismisses the dialog for any received intent, whatever the outcome, so it closes on
            // failure too.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if ("ACTION_SENDAUTH_COMPLETE".equals(intent.getAction())) {
                // -99 is the default when the extra is absent; it is not ERR_OK, so such an intent
                // never reaches the callback.
                int errCode = intent.getIntExtra("ACTION_EXTRA_ERROR_CODE", -99);
                if (errCode == BaseResp.ErrCode.ERR_OK) {
                    String returnCode = intent.getStringExtra("ACTION_EXTRA_SENDAUTH_RETURN_CODE");
                    // Non-OK error codes never call back, so the caller sees a failed login only
                    // as the dialog closing.
                    if (callback != null)
                        callback.onAuthCode(returnCode);
                }
            }
        }
    }

    /**
     * Returns false without sending when WeChat is missing, a case in which getApi has already
     * shown its toast. True means the request was handed to the SDK, not that login succeeded.
     */
    public static boolean sendAuthRequest(Context context) {
        boolean success;
        IWXAPI api = WxApiProvider.getApi(context);
        if (!api.isWXAppInstalled()) {
            success = false;
        } else {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "yibuapp";
            api.sendReq(req);
            success = true;
        }

        return success;
    }

    /**
     * Returns the new receiver so the caller can set its callback and dialog and unregister it
     * later; nothing here unregisters it.
     */
    public static WxSendAuthReceiver registerAuthReceiver(Context context) {
        WxSendAuthReceiver receiver = new WxSendAuthReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SENDAUTH_COMPLETE");
        // Not exported: only the app's own broadcast (WXEntryActivity) reaches it. Before Android 13
        // the sender must hold a signature permission that only this app has.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, "com.ixmenia.snake.permission.WX_AUTH_RESULT", null);
        }
        return receiver;
    }
}
