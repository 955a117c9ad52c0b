/*
 * Shows the items of an Android Menu as popup rows with an icon, a title and an optional badge
 * count keyed by menu item id. Row count and order follow the menu. Badge numbers come from a map
 * shared with the caller, and setBadgeNumber writes into that same map.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

public class PopupMenuAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private Menu menu;
	/**
	 * Kept by reference: changes made by the caller or by setBadgeNumber both show on the next
	 * getView. Keys are menu item ids and values are counts.
	 */
	private Map<Integer, Integer> badgeCounts;
	
	public PopupMenuAdapter(Context context, Menu menu, Map<Integer, Integer> badgeCounts){
		this.menu = menu;
		this.context = context;
		this.badgeCounts = badgeCounts;
		inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * The new number appears only when rows are bound again, for example after
	 * notifyDataSetChanged.
	 */
	public void setBadgeNumber(int menuItemId, int badgeNumber){
		this.badgeCounts.put(menuItemId, badgeNumber);
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public Object getItem(int i) {
		return menu.getItem(i);
	}

	@Override
	public long getItemId(int i) {
		// Uses the menu item's own id, the same key the badge map uses.
		return menu.getItem(i).getItemId();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		if (view != null && view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		}
		if(holder == null){
			view = inflater.inflate(R.layout.popup_menu_item, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView)view.findViewById(R.id.iv_menu_icon);
			holder.badgeView = (TextView)view.findViewById(R.id.tv_badgeNumber);
			holder.titleView = (TextView)view.findViewById(R.id.tv_menu_text);
			view.setTag(holder);
		}
		
		MenuItem menuItem = menu.getItem(i);
		Drawable menuIcon = menuItem.getIcon();
		if(menuIcon != null){
			holder.iconView.setImageDrawable(menuIcon);
		}else{
			// A recycled row may still hold another item's icon.
			holder.iconView.setImageDrawable(null);
		}
		holder.titleView.setText(menuItem.getTitle());
		Integer badgeNumber = badgeCounts.get(menuItem.getItemId());
		// The badge shows only for a count above zero. A missing entry, 0 or a negative hides it,
		// so 3 shows "3" and 0 shows nothing.
		if(badgeNumber != null && badgeNumber > 0){
			holder.badgeView.setText(String.valueOf(badgeNumber));
			holder.badgeView.setVisibility(View.VISIBLE);
		}else{
			holder.badgeView.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	class ViewHolder {
		ImageView iconView;
		TextView titleView;
		TextView badgeView;
	}

}
