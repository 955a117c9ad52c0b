/*
 * Renders the user's sent packets as list rows: remaining amount, reward per run, total with a
 * single or multiple runner suffix, expiry date, and a background and icon that depend on status.
 * getView reuses rows through the SentPacketViewHolder tag and sets every field on each call. The
 * packet list is held by reference, and addPackets appends into it.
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

import com.ixmenia.snake.ApiResult.SentPacketDetailsResult;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SentPacketListAdapter extends BaseAdapter {

    private List<SentPacketDetailsResult> packets = new ArrayList<SentPacketDetailsResult>();
    private Context context;
    private LayoutInflater inflater;

    public SentPacketListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public void setPackets(List<SentPacketDetailsResult> packets) {
        // Keeps the caller's list itself; addPackets appends into that same list.
        this.packets = packets;
    }

    public void addPackets(List<SentPacketDetailsResult> packets) {
        this.packets.addAll(packets);
    }

    @Override
    public int getCount() {
        return this.packets.size();
    }

    @Override
    public Object getItem(int position) {
        return this.packets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return this.packets.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SentPacketViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof SentPacketViewHolder) {
            holder = (SentPacketViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_sent_packet_list_item, null);
            holder = new SentPacketViewHolder();
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            holder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_packet_type);
            holder.remainAmountView = (TextView) convertView.findViewById(R.id.tv_remainAmount);
            holder.everyTimeAmountView = (TextView) convertView.findViewById(R.id.tv_everyTimeAmount);
            holder.totalAmountView = (TextView) convertView.findViewById(R.id.tv_totalAmount);
            holder.validityView = (TextView) convertView.findViewById(R.id.tv_valdityEnd);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_packet_status);
            convertView.setTag(holder);
        }


        SentPacketDetailsResult packet = this.packets.get(position);

        holder.remainAmountView.setText(StringUtils.formatDouble("￥%s", packet.remainAmount));

        // minMileage is divided by 1000 for the kilometre figure, so 2500 becomes 2.5; the reward
        // is formatted with two decimals.
        String amountDesp = String.format("每次跑步超过%s公里可获得%s元",
                StringUtils.formatDecimalTrimmed(packet.minMileage / 1000.0, 4, true),
                StringUtils.formatDecimal(packet.everyTimeAmount, 2));
        holder.everyTimeAmountView.setText(amountDesp);
        holder.totalAmountView.setText(StringUtils.formatDouble("共￥%s", packet.totalAmount));

        // The prefix text sits inside the pattern; its characters are not ASCII letters, so
        // SimpleDateFormat copies them unchanged before the date.
        SimpleDateFormat df = new SimpleDateFormat("有效期至yyyy-MM-dd");
        holder.validityView.setText(df.format(packet.expirationDate));

        // Type 1 means a single runner; any other value is treated as multiple runners. The suffix
        // is appended to the text set just above, so that line must run first.
        if (packet.type == 1) {
            holder.typeIcon.setImageResource(R.mipmap.packet_list_item_single_runner);
            String text = holder.totalAmountView.getText().toString();
            text += " 单人享";
            holder.totalAmountView.setText(text);
        } else {
            holder.typeIcon.setImageResource(R.mipmap.packet_list_item_multiple_runner);
            String text = holder.totalAmountView.getText().toString();
            text += " 多人抢";
            holder.totalAmountView.setText(text);
        }


        // setBackgroundResource resets the padding, so it is restored afterwards
        int paddingLeft = holder.container.getPaddingLeft();
        int paddingTop = holder.container.getPaddingTop();
        int paddingRight = holder.container.getPaddingRight();
        int paddingBottom = holder.container.getPaddingBottom();

        // Made visible first because the last branch hides it, and a recycled row may still have
        // it hidden.
        holder.statusIcon.setVisibility(View.VISIBLE);
        // Statuses 3 and 4 get a grey background with a status icon; any other status gets the red
        // background and no icon.
        if (packet.status == 3) {
            holder.statusIcon.setImageResource(R.mipmap.packet_list_item_status_completed);
            holder.container.setBackgroundResource(R.mipmap.packet_list_item_grey_bg);
        } else if (packet.status == 4) {
            holder.statusIcon.setImageResource(R.mipmap.packet_list_item_status_expired);
            holder.container.setBackgroundResource(R.mipmap.packet_list_item_grey_bg);
        } else {
            holder.statusIcon.setVisibility(View.GONE);
            holder.container.setBackgroundResource(R.mipmap.packet_list_item_red_bg);
            String totalAmountDesp = holder.totalAmountView.getText().toString();
            // Status 5 notes that the recipient limit is reached instead of showing a count.
            if (packet.status == 5) {
                totalAmountDesp += " 已达人数上限";
            } else {
                // Recipients left is maxPerson minus claimNumber, shown only below 100 and never
                // below 0; for example max 10 with 12 claims gives "0人", and max 500 with 3 claims
                // adds no suffix.
                int numberLeft = packet.maxPerson - packet.claimNumber;
                if (numberLeft < 100){
                    if (numberLeft < 0) {
                        numberLeft = 0;
                    }
                    totalAmountDesp += " 还可以发送给" + numberLeft + "人";
                }
            }
            // Builds on the text that already has the type suffix, so the row reads total, type,
            // then the recipient note.
            holder.totalAmountView.setText(totalAmountDesp);

        }

        holder.container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        return convertView;
    }

    class SentPacketViewHolder {
        LinearLayout container;
        ImageView typeIcon;
        ImageView statusIcon;
        TextView remainAmountView;
        TextView everyTimeAmountView;
        TextView totalAmountView;
        TextView validityView;
    }
}
