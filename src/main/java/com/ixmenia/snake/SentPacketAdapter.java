/*
 * Feeds a list view with packet rows. Each row shows the remaining amount, the per-run condition,
 * the earned and total amounts, the sender and expiry date, a type icon, and a status badge on a
 * red or grey background. Rows are built or recycled in getView through a holder kept in the view
 * tag.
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

import com.ixmenia.snake.ApiResult.ReceivedPacketDetailsResult;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SentPacketAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<ReceivedPacketDetailsResult> packets = new ArrayList<ReceivedPacketDetailsResult>();

	public SentPacketAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Keeps the caller's list itself; addPackets appends to it, and neither method calls
	 * notifyDataSetChanged.
	 */
	public void setPackets(List<ReceivedPacketDetailsResult> packets) {
		this.packets = packets;
	}

	public void addPackets(List<ReceivedPacketDetailsResult> packets) {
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
		SentPacketHolder holder = null;
		// A recycled view is reused only when its tag holds a SentPacketHolder; otherwise a new
		// row is inflated without a parent.
		if (convertView != null) {
			if (convertView.getTag() instanceof SentPacketHolder) {
				holder = (SentPacketHolder) convertView.getTag();
			}
		}
		if (holder == null) {
			convertView = inflater.inflate(R.layout.activity_sent_packet_list_item, null);
			holder = new SentPacketHolder();
			holder.container = (LinearLayout) convertView.findViewById(R.id.ll_container);
			holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_packet_type);
			holder.remainAmount = (TextView) convertView.findViewById(R.id.tv_remainAmount);
			holder.everyTimeAmount = (TextView) convertView.findViewById(R.id.tv_everyTimeAmount);
			holder.totalAmount = (TextView) convertView.findViewById(R.id.tv_totalAmount);
			holder.expiryText = (TextView) convertView.findViewById(R.id.tv_valdityEnd);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_packet_status);
			convertView.setTag(holder);
		}
		ReceivedPacketDetailsResult packet = packets.get(position);
		holder.remainAmount.setText(StringUtils.formatDouble("￥%s", packet.remainAmount));
		

		
		// minMileage is divided by 1000 to give the kilometres in the text, so 3000 becomes 3; the
		// per-run amount is formatted with 2 decimal places.
		String total = String.format("每次跑步超过%s公里可获得%s元",StringUtils.formatDecimalTrimmed(packet.minMileage/1000.0,4,true),StringUtils.formatDecimal(packet.everyTimeAmount,2));

		holder.everyTimeAmount.setText(total);
		
		// One label carries both the amount earned by running and the packet's total.
		String desc = StringUtils.formatDouble("赚到￥%s，",packet.runAmount)+StringUtils.formatDouble("共￥%s", packet.totalAmount);
		holder.totalAmount.setText(desc);
		// The prefix has no ASCII letters, so SimpleDateFormat keeps it as literal text in front
		// of the date.
		SimpleDateFormat sdf = new SimpleDateFormat("有效期至yyyy-MM-dd");
		
		String text = "来自" + packet.senderName + " " + sdf.format(packet.expirationDate);
		holder.expiryText.setText(text);
		// Type 1 gets the single runner icon; any other value gets the multiple runner icon.
		if(packet.type==1){
			holder.typeIcon.setImageResource(R.mipmap.packet_list_item_single_runner);
		}else{
			holder.typeIcon.setImageResource(R.mipmap.packet_list_item_multiple_runner);
		}
		// setBackgroundResource resets the padding, so it is restored afterwards
		int paddingLeft = holder.container.getPaddingLeft();
		int paddingTop = holder.container.getPaddingTop();
		int paddingRight = holder.container.getPaddingRight();
		int paddingBottom = holder.container.getPaddingBottom();
		// Made visible first because a recycled row may have had the badge hidden by the last
		// branch.
		holder.statusIcon.setVisibility(View.VISIBLE);
		// Status 3 and 4 each get a badge and the grey background; any other status hides the
		// badge and uses the red background.
		if (packet.status == 3) {
			holder.statusIcon.setImageResource(R.mipmap.packet_list_item_status_completed);
			holder.container.setBackgroundResource(R.mipmap.packet_list_item_grey_bg);

		} else if(packet.status==4){
			holder.statusIcon.setImageResource(R.mipmap.packet_list_item_status_expired);

			holder.container.setBackgroundResource(R.mipmap.packet_list_item_grey_bg);

		}else{
			holder.statusIcon.setVisibility(View.GONE);

			holder.container.setBackgroundResource(R.mipmap.packet_list_item_red_bg);

		}
		holder.container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		
		return convertView;
	}

	class SentPacketHolder {
		LinearLayout container;
		TextView expiryText;
		TextView remainAmount;
		TextView everyTimeAmount;

		TextView totalAmount;
		ImageView typeIcon;
		ImageView statusIcon;
	}
}
