/*
 * Fills a list view with coupon results, one row per coupon, showing the amount in yuan, the
 * description, the source and the validity end date as yyyy-MM-dd. setCoupons replaces the whole
 * list, and each row's text views are cached in a holder stored as the row's tag.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixmenia.snake.ApiResult.CouponResult;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CouponAdapter extends BaseAdapter {
	private List<CouponResult> coupons = new ArrayList<CouponResult>();
	private Context context;
	private LayoutInflater inflater;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public CouponAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	/**
	 * Keeps the caller's list itself, without copying it and without calling notifyDataSetChanged,
	 * so the caller must notify the adapter to redraw.
	 */
	public void setCoupons(List<CouponResult> coupons) {
		this.coupons = coupons;
	}

	@Override
	public int getCount() {
		return coupons.size();
	}

	@Override
	public Object getItem(int position) {
		return coupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return coupons.get(position).id;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		CouponViewHolder holder = null;
		// A recycled row is reused only when its tag is a CouponViewHolder; anything else gets a
		// fresh row inflated.
		if (itemView != null && itemView.getTag() instanceof CouponViewHolder) {
			holder = (CouponViewHolder) itemView.getTag();
		}
		if (holder == null) {
			itemView = inflater.inflate(R.layout.coupon_list_item, null);
			holder = new CouponViewHolder();
			holder.amountView = (TextView) itemView.findViewById(R.id.tv_amount);
			holder.descView = (TextView) itemView.findViewById(R.id.tv_desc);
			holder.fromView = (TextView) itemView.findViewById(R.id.tv_from);
			holder.validityView = (TextView) itemView.findViewById(R.id.tv_valdityEnd);
			itemView.setTag(holder);
		}
		CouponResult coupon = coupons.get(position);
		// The amount goes through StringUtils.formatTwoDecimals, gets the ￥ prefix, and the whole
		// text then passes through toHalfWidth before it is shown.
		String amountText = String.format("￥%s", StringUtils.formatTwoDecimals(coupon.amount));
		holder.amountView.setText(StringUtils.toHalfWidth(amountText));
		holder.descView.setText(coupon.description);
		holder.fromView.setText(coupon.from);
		holder.validityView.setText(dateFormat.format(coupon.valdityEnd));
		return itemView;
	}

	class CouponViewHolder {
		TextView amountView;
		TextView descView;
		TextView fromView;
		TextView validityView;
	}
}
