/*
 * Dialog shown after a run that reports the route's packet state. bindRoute shows the dialog, then
 * sets which container, text and buttons are visible from the route's submit status and packet
 * counts. Close and ok only hide the dialog. Request, share, details and submit go to the listener
 * set with setListener.
 */
package com.ixmenia.snake;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmenia.snake.entities.SportsRoute;

public class RunPacketDialog extends Dialog implements View.OnClickListener{
	private ImageButton closeButton;
	private Button requestButton;
	private Button okButton;
	private Button detailsButton;
	private Button shareButton;
	private TextView hasPacketDesc;
	private TextView	noPacketDesc;
	private View packetContainer;
	private View	noPacketContainer;
	private Button submitButton;
	/**
	 * Uses the customDialog style; the views are looked up in onCreate, so they exist only after
	 * the dialog has first been shown.
	 */
	public RunPacketDialog(Context context) {
		super(context,R.style.customDialog);
	}
	
	private RunPacketListener listener;
	
	public void setListener(RunPacketListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_run_packet);
		setCanceledOnTouchOutside(true);
		
		packetContainer = findViewById(R.id.fl_has_packet);
		noPacketContainer = findViewById(R.id.fl_no_packet);
		
		hasPacketDesc = (TextView) findViewById(R.id.tv_desc_haspacket);
		shareButton = (Button)findViewById(R.id.btn_share);
		detailsButton = (Button)findViewById(R.id.btn_details);
		closeButton = (ImageButton) findViewById(R.id.btn_close);
		
		noPacketDesc = (TextView) findViewById(R.id.tv_desc_nopacket);
		requestButton = (Button)findViewById(R.id.btn_request_packet);
		okButton = (Button)findViewById(R.id.btn_ok);
		submitButton = (Button)findViewById(R.id.btn_submit);
		
		shareButton.setOnClickListener(this);
		detailsButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		requestButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	public void bindRoute(SportsRoute route){
		// show comes first because onCreate, which finds the views, runs on the first show;
		// binding before it would hit null fields.
		show();
		// Submit status 0 shows the packet result; a null route or any other status falls through
		// to the upload messages below.
		if(route!=null&&route.submitStatus==0){
			submitButton.setVisibility(View.GONE);
			if(route.packetCount>0){
				packetContainer.setVisibility(View.VISIBLE);
				noPacketContainer.setVisibility(View.GONE);
				hasPacketDesc.setText(route.packetDesc);
			}else{
				packetContainer.setVisibility(View.GONE);
				noPacketContainer.setVisibility(View.VISIBLE);
				noPacketDesc.setText(route.packetDesc);
				// With no packet from this run, requesting is offered only when the route has no
				// packets at all and packetResult is not 7; otherwise only ok is shown.
				if(route.totalPacketCount>0||route.packetResult==7){
					requestButton.setVisibility(View.GONE);
					okButton.setVisibility(View.VISIBLE);
				}else{
					requestButton.setVisibility(View.VISIBLE);
					okButton.setVisibility(View.GONE);
				}
			}
		}else{
			packetContainer.setVisibility(View.GONE);
			noPacketContainer.setVisibility(View.VISIBLE);
			requestButton.setVisibility(View.GONE);
			// For statuses other than 1 and 2, or a null route, the text and the ok and submit
			// visibility stay as the previous binding left them.
			if(route!=null&&route.submitStatus==2){
				noPacketDesc.setText("运动轨迹正在上传，请稍后");
				okButton.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.GONE);
			}
			if(route!=null&&route.submitStatus==1){
				noPacketDesc.setText("运动轨迹尚未上传，上传后才可以领红包");
				okButton.setVisibility(View.GONE);
				submitButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btn_close||v.getId()==R.id.btn_ok){
			// hide rather than dismiss keeps the dialog so bindRoute can show it again; these two
			// buttons work even when no listener is set.
			hide();
		}else if(listener!=null){
			if(v.getId()==R.id.btn_request_packet){
				listener.onRequestPacket();
			}else if(v.getId()==R.id.btn_share){
				listener.onShare();
			}else if(v.getId()==R.id.btn_details){
				listener.onDetails();
			}else if(v.getId()==R.id.btn_submit){
				listener.onSubmit();
				hide();
			}
		}
	}
	
	public static interface RunPacketListener{
		public void onRequestPacket();
		public void onDetails();
		public void onShare();
		public void onSubmit();
	}
}
