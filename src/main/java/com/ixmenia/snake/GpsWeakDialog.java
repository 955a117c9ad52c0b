/*
 * A dialog that reports location accuracy before a run and does not close on an outside touch.
 * onCreate binds the views, and setLocationStatus switches between the located and still-locating
 * texts and their start buttons. Any button click hides the dialog, calling the OnStartRunListener
 * first when a start button was pressed.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixmenia.utils.LocationUtils;

public class GpsWeakDialog extends Dialog implements android.view.View.OnClickListener {

    public interface OnStartRunListener {
        public void onStartRun();
    }

    private TextView titleView;
    private TextView tipView;
    private TextView startRunButton;
    private TextView startRunButton2;
    private TextView cancelButton;

    public void setListener(OnStartRunListener listener) {
        this.listener = listener;
    }

    private OnStartRunListener listener;

    public GpsWeakDialog(Context context) {
        super(context, R.style.customDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_gps_weak);
        titleView = (TextView) findViewById(R.id.tv_title);
        tipView = (TextView) findViewById(R.id.tv_tip);
        startRunButton = (TextView) findViewById(R.id.tv_start_run);
        startRunButton.setOnClickListener(this);
        startRunButton2 = (TextView) findViewById(R.id.tv_start_run2);
        startRunButton2.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);
        this.setCanceledOnTouchOutside(false);
    }

    /**
     * The views are assigned in onCreate, so this must be called after the dialog has been
     * created. Any accuracy other than WEAK counts as located; WEAK shows the locating text and
     * the first start button.
     */
    public void setLocationStatus(LocationUtils.LocationAccuracy locationAccuracy) {
        if (locationAccuracy != LocationUtils.LocationAccuracy.WEAK) {
            titleView.setText("定位成功");
            tipView.setText("已成功获得您的位置，点击下面的按钮开始跑步吧");
            startRunButton.setVisibility(View.GONE);
            startRunButton2.setVisibility(View.VISIBLE);
        } else {
            titleView.setText("定位中...");
            tipView.setText(R.string.dialog_gps_weak_tip);
            startRunButton.setVisibility(View.VISIBLE);
            startRunButton2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_start_run || v.getId() == R.id.tv_start_run2) {
            if (this.listener != null) {
                this.listener.onStartRun();
            }
        }
        // hide keeps the dialog so it can be shown again. The cancel button only hides it, without
        // calling the listener.
        this.hide();
    }
}
