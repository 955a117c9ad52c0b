/*
 * Lists fund records with name, creation time, a signed and coloured amount, and a status line.
 * Colours are resolved once in the constructor. getView reads each record and picks sign, colour
 * and status text from its fundType and status. The records list can be replaced or appended to,
 * and rows are recycled through a FundRecordViewHolder.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmenia.snake.ApiResult.FundRecordResult;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FundRecordAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    private List<FundRecordResult> records = new ArrayList<FundRecordResult>();

    private int greenColor;
    private int redColor;

    public FundRecordAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // The colours are read once here rather than on every bind.
        greenColor = this.context.getResources().getColor(R.color.fund_record_green);
        redColor = this.context.getResources().getColor(R.color.fund_record_red);
    }

    public void setRecords(List<FundRecordResult> records) {
        this.records = records;
    }

    public void addRecords(List<FundRecordResult> records) {
        this.records.addAll(records);
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the row id, so a row's id changes when records are inserted
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FundRecordViewHolder holder = null;
        if (convertView != null && convertView.getTag() instanceof FundRecordViewHolder) {
            holder = (FundRecordViewHolder) convertView.getTag();
        }
        if (holder == null) {
            convertView = inflater.inflate(R.layout.activity_fund_record_list_item, null);
            holder = new FundRecordViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.amount = (TextView) convertView.findViewById(R.id.tv_amount);
            convertView.setTag(holder);
        }

        FundRecordResult item = records.get(position);
        holder.name.setText(item.name);
        // Times are shown as year-month-day hour:minute, with a new formatter created on each
        // bind.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.time.setText(format.format(item.createdTime));
        String prefix = "";
        // fundType 1 shows a minus sign in green; every other type shows a plus sign in red. For
        // example, an amount of 12.5 with fundType 1 reads "-", then the trimmed two-decimal
        // value, then the currency suffix.
        if (item.fundType == 1) {
            holder.amount.setTextColor(this.greenColor);
            prefix = "-";
        } else {
            holder.amount.setTextColor(this.redColor);
            prefix = "+";
        }
        holder.amount.setText(prefix + StringUtils.formatDecimalTrimmed(item.amount, 2, false) + "元");
        // Status 2 shows the balance after the record, status 1 a processing label, and any other
        // status the record's remarks.
        if (item.status == 2) {
            holder.status.setText("余额：" + StringUtils.formatDecimalTrimmed(item.balance, 2, false));
        } else if (item.status == 1) {
            holder.status.setText("处理中");
        } else {
            holder.status.setText(item.remarks);
        }
        return convertView;
    }

    class FundRecordViewHolder {
        TextView name;
        TextView time;
        TextView status;
        TextView amount;
    }
}
