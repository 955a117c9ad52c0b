/*
 * Lists packet requests, one row each, with the requester's figure, a nickname line, the relative
 * request time, and either a send button or a status label. The list comes from setPacketRequests
 * and can grow through addPacketRequests. Send taps go to the one OnPacketClickListener.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.PacketRequestResult;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PacketRequestAdapter extends BaseAdapter {
	
	/**
	 * Starts empty so addPacketRequests can append before setPacketRequests is ever called.
	 */
	private List<PacketRequestResult> packetRequests = new ArrayList<PacketRequestResult>();
	private Context context;
	private LayoutInflater inflater;
	private OnPacketClickListener itemClickListener;
	
	public PacketRequestAdapter(Context context){
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

    public interface OnPacketClickListener{
    	void onPacketClick(PacketRequestResult packetRequest);
    }
	
	public void setOnPacketClickListener(OnPacketClickListener listener){
		this.itemClickListener = listener;
	}
	
	/**
	 * Keeps the caller's list itself. Rows change on screen only after the caller calls
	 * notifyDataSetChanged.
	 */
	public void setPacketRequests(List<PacketRequestResult> packetRequests){
		this.packetRequests = packetRequests;
	}
	
	/**
	 * Appends into whichever list is current, which may be the caller's own list from
	 * setPacketRequests.
	 */
	public void addPacketRequests(List<PacketRequestResult> packetRequests){
		this.packetRequests.addAll(packetRequests);
	}

	@Override
	public int getCount() {
		return packetRequests.size();
	}

	@Override
	public Object getItem(int i) {
		return packetRequests.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the requester's userId, so two requests from one user report the same id.
		return packetRequests.get(i).userId;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view != null && view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		}
		if(holder == null){
			view = inflater.inflate(R.layout.activity_packet_request_list_item, null);
			holder = new ViewHolder();
			holder.nicknameView = (TextView)view.findViewById(R.id.tv_nickname);
			holder.dateView = (TextView)view.findViewById(R.id.tv_date);
			holder.statusView = (TextView)view.findViewById(R.id.tv_status);
			holder.figureView = (ImageView)view.findViewById(R.id.riv_figure);
			holder.sendButton = (Button)view.findViewById(R.id.btn_send_packet);
			view.setTag(holder);
		}
		
		final PacketRequestResult request = this.packetRequests.get(i);
		ImageView figureView = holder.figureView;
		// The placeholder comes first so a recycled row does not show another requester's image
		// while loading.
		figureView.setImageResource(R.mipmap.person_figure);
		ImageManager.instance.loadImage(request.figure, new ImageViewCallback(figureView));
		
		holder.nicknameView.setText(request.nickname + "向您讨红包");
		holder.dateView.setText(StringUtils.timeAgo(request.requestTime));
		
		// flag == 1 shows the status label and hides the send button; any other value shows the
		// button.
		if(request.flag == 1){
			holder.sendButton.setVisibility(View.GONE);
			holder.statusView.setVisibility(View.VISIBLE);
		}else{
			holder.sendButton.setVisibility(View.VISIBLE);
			holder.statusView.setVisibility(View.GONE);
		}
	
		// Rebound on every getView so the button acts on this row's request. itemClickListener is
		// read at click time.
		holder.sendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(itemClickListener != null) itemClickListener.onPacketClick(request);
			}
		});
		
		return view;
	}
	
	class ViewHolder {
		ImageView figureView;
		TextView nicknameView;
		TextView dateView;
		TextView statusView;
		Button sendButton;
	}

}
