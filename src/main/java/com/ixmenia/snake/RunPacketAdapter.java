/*
 * Feeds a list view with run packet rows. Each row shows the current and remaining amounts, a
 * total line with the run condition, the sender and expiry date, and an icon for the packet type.
 * Rows are built or recycled in getView through a holder kept in the view tag.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenia.snake.ApiResult.RunPacketDetailsResult;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RunPacketAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<RunPacketDetailsResult> packets = new ArrayList<RunPacketDetailsResult>();

	public RunPacketAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Keeps the caller's list itself; addPackets appends to it, and neither method calls
	 * notifyDataSetChanged.
	 */
	public void setPackets(List<RunPacketDetailsResult> packets) {
		this.packets = packets;
	}

	public void addPackets(List<RunPacketDetailsResult> packets) {
		this.packets.addAll(packets);
	}

	@Override
	public int getCount() {
		return packets.size();
	}

	@Override
	public Object getItem(int position) {
		return packets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return packets.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RunPacketHolder holder = null;
		// A recycled view is reused only when its tag holds a RunPacketHolder; otherwise a new row
		// is inflated without a parent.
		if (convertView != null) {
			if (convertView.getTag() instanceof RunPacketHolder) {
				holder = (RunPacketHolder) convertView.getTag();
			}
		}
		if (holder == null) {
			convertView = inflater.inflate(R.layout.activity_run_packet_list_item, null);
			holder = new RunPacketHolder();
			holder.container = (LinearLayout)convertView.findViewById(R.id.ll_container);
			holder.typeIcon = (ImageView)convertView.findViewById(R.id.iv_packet_type);
			holder.remainAmount = (TextView)convertView.findViewById(R.id.tv_remainAmount);
			holder.thisTimeAmount = (TextView)convertView.findViewById(R.id.tv_thisTimeAmount);
			holder.totalAmount = (TextView)convertView.findViewById(R.id.tv_totalAmount);
			holder.expiryText = (TextView)convertView.findViewById(R.id.tv_valdityEnd);
			convertView.setTag(holder);
		}
		RunPacketDetailsResult packet = packets.get(position);
		holder.thisTimeAmount.setText(StringUtils.formatDouble("￥%s",packet.thisTimeAmount));
		holder.remainAmount.setText(StringUtils.formatDouble("剩余￥%s",packet.remainAmount));
		
		// minMileage is divided by 1000 because the text states kilometres, so 2500 becomes 2.5;
		// the total amount and this sentence share one label.
		String total = StringUtils.formatDouble("共￥%s ",packet.totalAmount) + String.format("每次跑步超过%s公里可获得%s元",StringUtils.formatDecimalTrimmed(packet.minMileage/1000.0,4,true),StringUtils.stripTrailingZeros(packet.everyTimeAmount));
		holder.totalAmount.setText(total);
		
		// The Chinese prefix contains no ASCII letters, so SimpleDateFormat copies it as literal
		// text in front of the year, month and day.
		SimpleDateFormat sdf = new SimpleDateFormat("有效期至yyyy-MM-dd");
		
		String text = "来自" + packet.senderName + " " + sdf.format(packet.expirationDate);
		holder.expiryText.setText(text);
		
		// Type 1 gets the single runner icon; any other value gets the multiple runner icon.
		if(packet.type==1){
			holder.typeIcon.setImageResource(R.mipmap.packet_list_item_single_runner);
		}else{
			holder.typeIcon.setImageResource(R.mipmap.packet_list_item_multiple_runner);
		}
		return convertView;
	}

	class RunPacketHolder {
		LinearLayout container;
		ImageView typeIcon;
		TextView remainAmount;
		TextView totalAmount;
		TextView expiryText;
		TextView thisTimeAmount;
	}
}
