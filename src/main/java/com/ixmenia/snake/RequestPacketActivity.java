/*
 * Lets the user ask friends for a packet either in the app, by opening
 * RequestPacketToFriendsActivity, or by sharing a web page to WeChat through ShareDialog. The
 * share content is read from the local WxShareDao cache at start, then replaced and re-cached when
 * the /packet/getRequestToWx request succeeds.
 */
package com.ixmenia.snake;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.WxShareDao;
import com.ixmenia.snake.entities.RequestPacketWxShare;
import com.ixmenia.snake.wxapi.WxShareUtils;
import com.ixmenia.widgets.ShareDialog;

public class RequestPacketActivity extends AppCompatActivityBase implements View.OnClickListener, ShareDialog.ShareListener {

  private View appFriendsRow, weixinFriendsRow;
  private WxShareDao requestDao;
  private RequestPacketWxShare wxShare;
  private ShareDialog shareDialog;

  @Override
  protected boolean isHomeAsUpEnabled() {
    return true;
  }

  /**
   * Until the server answers, the cached share is used; if neither exists, sharing does nothing.
   */
  @Override
  protected void initView(Bundle savedInstanceState) {
    setContentView(R.layout.activity_request_packet);
    weixinFriendsRow = findViewById(R.id.rl_request_to_weixin_friends);
    appFriendsRow = findViewById(R.id.rl_request_to_yibu_friends);
    weixinFriendsRow.setOnClickListener(this);
    appFriendsRow.setOnClickListener(this);
    shareDialog = new ShareDialog(this);
    shareDialog.setShareListener(this);
    requestDao = AppDatabaseHelper.getInstance(this).getRequestPacketWxShareDao();
    wxShare = requestDao.getCurrentShare();
    ApiClient.get(this, "/packet/getRequestToWx", null, new ApiClient.DefaultCallback(this) {
      @Override
      public void onSuccess(ApiResponse response) {
        wxShare = new Gson().fromJson(response.data, RequestPacketWxShare.class);
        requestDao.saveShare(wxShare);
      }
    });
  }

  /**
   * way is the WxShareUtils target: 1 for the timeline and 0 for a chat session, as the callbacks
   * below pass.
   */
  private void shareTo(int way) {
    if (wxShare == null) return;
    WxShareUtils.shareWebpage(this, way, wxShare.wxShareUrl, wxShare.wxShareTitle, wxShare.wxShareDesc, wxShare.wxShareLogo);

  }

  @Override
  public void onWxTimelineClick() {
    shareTo(1);
  }

  @Override
  public void onWxSessionClick() {
    shareTo(0);
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.rl_request_to_yibu_friends) {
      startActivity(new Intent(this, RequestPacketToFriendsActivity.class));
    } else if (v.getId() == R.id.rl_request_to_weixin_friends) {
      shareDialog.show();
    }
  }

  @Override
  protected void onDestroy() {
    // The dialog is dismissed before the activity goes so its window is not left attached.
    shareDialog.dismiss();
    super.onDestroy();
  }
}
