/*
 * Payment counterpart of WXEntryActivity: it receives WeChat SDK callbacks, broadcasts a pay
 * response's error code and message to this app's package, and finishes. It reuses the login entry
 * layout, ignores incoming requests, and likewise needs initView to create api before onNewIntent
 * uses it.
 */
package com.ixmenia.snake.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.ixmenia.snake.AppCompatActivityBase;
import com.ixmenia.snake.R;

public class WXPayEntryActivity extends AppCompatActivityBase implements
        IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_wx_entry);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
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
    }

    @Override
    public void onResp(BaseResp resp) {
        logMessage("onPayFinish, errCode = " + resp.errCode);

        // 5 = pay response type
        if (resp.getType() == 5) {
             // Other response types are dropped without a broadcast; only a pay response produces
             // WX_PAY_COMPLETE, restricted to this package.
             Intent intent = new Intent("WX_PAY_COMPLETE");
            intent.setPackage(getPackageName());
            intent.putExtra("WX_PAY_RESP_ERRCODE", resp.errCode);
            intent.putExtra("WX_PAY_RESP_ERRMSG", resp.errStr);
             sendBroadcast(intent);
        }
        finish();
    }
}
