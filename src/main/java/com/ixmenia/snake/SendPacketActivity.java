/*
 * Offers two ways to pass on a packet whose id and share texts arrive as intent extras: a row that
 * opens the in-app friend picker, and a row that opens a share dialog whose two choices call the
 * WeChat share helper with a scene code. The picker's OK result is remembered and handed back to
 * the caller on back press. When the screen was opened from payment, back instead goes on to the
 * packet's applicant list.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.widgets.ShareDialog;

public class SendPacketActivity extends AppCompatActivityBase implements View.OnClickListener, ShareDialog.ShareListener {

    private View yibuFriendsRow;
    private View weixinFriendsRow;
    private long packetId;
    public String shareTitle;
    public String shareUrl;
    public String shareLogo;
    public String shareDesc;
    private boolean fromPay;
    private ShareDialog shareDialog;
    /**
     * Set only when the friend picker returns RESULT_OK, and read on back press to report success
     * to the caller.
     */
    private boolean packetSent;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_packet);

        yibuFriendsRow = findViewById(R.id.rl_send_to_yibu_friends);
        weixinFriendsRow = findViewById(R.id.rl_send_to_weixin_friends);

        yibuFriendsRow.setOnClickListener(this);
        weixinFriendsRow.setOnClickListener(this);

        Intent intent = getIntent();
        // 0 when the extra is absent; the id is passed on unchanged to both follow-up screens.
        packetId = intent.getLongExtra("PACKET_ID", 0L);
        shareTitle = intent.getStringExtra("WX_SHARE_TITLE");
        shareDesc = intent.getStringExtra("WX_SHARE_DESC");
        shareUrl = intent.getStringExtra("WX_SHARE_URL");
        shareLogo = intent.getStringExtra("WX_SHARE_LOGO");
        fromPay = intent.getBooleanExtra("FROM_PAY", false);

        shareDialog = new ShareDialog(this);
        shareDialog.setShareListener(this);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // After payment there is no earlier screen to return to, so back opens the applicant list
        // for this packet and closes this one; the sent flag is not reported on this path.
        if (fromPay) {
            Intent intent = new Intent(this, SentPacketApplyersActivity.class);
            intent.putExtra("PACKET_ID", packetId);
            startActivity(intent);
            finish();
        } else {
            if (packetSent) {
                setResult(Activity.RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    private void shareToWeixin(int scene) {
        WxShareUtils.shareWebpageFromUrl(this, scene, shareUrl, shareTitle, shareDesc, shareLogo, R.mipmap.ic_wxshare_packet);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_send_to_yibu_friends) {
            Intent intent = new Intent(this, SendPacketToFriendsActivity.class);
            intent.putExtra("PACKET_ID", packetId);
            // Request code 1 is the one checked in onActivityResult.
            startActivityForResult(intent, 1);

        } else if (v.getId() == R.id.rl_send_to_weixin_friends) {

            shareDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            packetSent = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWxTimelineClick() {
        // 1: WeChat timeline scene
        shareToWeixin(1);
    }

    @Override
    public void onWxSessionClick() {
        // 0: WeChat session (chat) scene
        shareToWeixin(0);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog's window is not left attached to a destroyed activity.
        shareDialog.dismiss();
        super.onDestroy();
    }
}
