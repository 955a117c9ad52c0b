/*
 * Shows a share sheet in the customDialog style, with a full-window layout anchored to the bottom
 * and two share buttons. Taps on either button go to the ShareListener if one is set. A tap on the
 * surrounding container hides the dialog.
 */
package com.ixmenia.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ixmenia.snake.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
  public interface ShareListener {
    void onWxTimelineClick();

    void onWxSessionClick();
  }

  public ShareDialog(Context ctx) {
    super(ctx, R.style.customDialog);
  }

  public void setShareListener(ShareListener shareListener) {
    this.shareListener = shareListener;
  }

  /**
   * Read at click time, so it may be set before or after the dialog is shown. While it is null,
   * button taps do nothing.
   */
  private ShareListener shareListener;

  private View container;

  private Button wxTimelineButton;

  private Button wxSessionButton;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.dialog_share);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.gravity = Gravity.BOTTOM;
    params.windowAnimations = 1;

    container = findViewById(R.id.ll_share_container);

    wxTimelineButton = (Button) findViewById(R.id.btn_shareto_wx_timeline);
    wxSessionButton = (Button) findViewById(R.id.btn_shareto_wx_session);

    container.setOnClickListener(this);
    wxSessionButton.setOnClickListener(this);
    wxTimelineButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.ll_share_container) {
      // hide() leaves the dialog undismissed, so it can be shown again with the same views.
      hide();
    } else if (view.getId() == R.id.btn_shareto_wx_session) {
      if (shareListener != null) {
        // Button taps do not close the dialog; the listener decides what follows.
        shareListener.onWxSessionClick();
      }
    } else if (view.getId() == R.id.btn_shareto_wx_timeline) {
      if (shareListener != null) {
        shareListener.onWxTimelineClick();
      }
    }
  }
}
