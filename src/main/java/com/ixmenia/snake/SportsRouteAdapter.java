/*
 * Turns a list of sports routes into list rows, with a yyyy年MM月 month header before the first
 * route of each month. setRoutes and appendRoutes rebuild the flat items list, which mixes header
 * Strings and SportsRoute objects, and getView chooses the row kind from each item's type.
 * rebuildItems also numbers each route within its group in route.position, and bindRouteView uses
 * that number to alternate row backgrounds.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SportsRouteAdapter extends BaseAdapter {
	private List<SportsRoute> routes = new ArrayList<SportsRoute>();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The flat row list built by rebuildItems. Count, items and ids are all read from it, not from
	 * routes.
	 */
	private List<Object> items = new ArrayList<Object>();
	/**
	 * Only its keys are read, as the set of months that already have a header.
	 */
	private Map<String, Integer> seenGroups = new HashMap<String, Integer>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

	public SportsRouteAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	public void setRoutes(List<SportsRoute> routes) {
		this.routes = routes;
		rebuildItems();
	}

	public List<SportsRoute> getRoutes() {
		return routes;
	}

	public void appendRoutes(List<SportsRoute> routes) {
		// Adds to the list object last passed to setRoutes, so the caller's list grows too.
		this.routes.addAll(routes);
		rebuildItems();
	}

	public SportsRoute getRouteById(long id) {
		SportsRoute foundRoute = null;
		for (SportsRoute route : routes) {
			// Linear search in which the first match wins. Returns null when no route has this id.
			if (route._id == id) {
				foundRoute = route;
				break;
			}
		}
		return foundRoute;
	}

	/**
	 * Start time of the last route with submitStatus 0 (submitted), in list order. Null if there
	 * is none or routes is null.
	 */
	public Long getLastSubmittedStartTime() {
		Long time = null;
		if (routes != null) {
			for (int i = routes.size() - 1; i >= 0; i--) {
				SportsRoute route = routes.get(i);
				if (route.submitStatus == 0 && route.startTime != null) {
					time = route.startTime.getTime();
					break;
				}
			}
		}
		return time;
	}

	/**
	 * 重新编排items
	 */
	public void rebuildItems() {
		items.clear();
		seenGroups.clear();
		SimpleDateFormat headerDateFormat = new SimpleDateFormat("yyyy年MM月");
		int index = 0;
		String currentGroup = null;
		for (SportsRoute route : routes) {
			String group = headerDateFormat.format(route.startTime);
			// A header is added only the first time a month appears. Routes from month A, month A,
			// then month B give the items header A, route 1, route 2, header B, route 1. A month
			// that appears again later gets no new header, and its routes keep counting from the
			// group before.
			if (!seenGroups.containsKey(group)) {
				seenGroups.put(group, 0);
				currentGroup = group;
				items.add(currentGroup);
				index = 0;
			}
			index++;
			// position starts at 1 in each group, so the first row under a header gets the plain
			// background and the second gets the alternative one.
			route.position = index;
			items.add(route);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
		Object item = getItem(position);
		// Header rows have id 0.
		if (item instanceof SportsRoute) {
			id = ((SportsRoute) item)._id;
		}
		return id;
	}

	private View bindRouteView(SportsRoute route, View itemView) {
		RouteViewHolder holder = null;
		// Both row kinds share one recycle pool, so a recycled view is reused only when its tag
		// holds this kind's holder. Otherwise a fresh row is inflated.
		if (itemView != null && itemView.getTag() instanceof RouteViewHolder) {
			holder = (RouteViewHolder) itemView.getTag();
		}
		if (holder == null) {
			itemView = inflater.inflate(R.layout.activity_sports_route_list_item, null);
			holder = new RouteViewHolder();
			holder.timeView = (TextView) itemView.findViewById(R.id.tv_time);
			holder.durationView = (TextView) itemView.findViewById(R.id.tv_duration);
			holder.mileageView = (TextView) itemView.findViewById(R.id.tv_mileage);
			holder.calorieView = (TextView) itemView.findViewById(R.id.tv_calorie);
			holder.unsubmitIcon = (ImageView) itemView.findViewById(R.id.iv_unsubmit);
			itemView.setTag(holder);
		}
		// Set on every bind, as a recycled row may have had the other stripe.
		if (route.position % 2 == 0) {
			itemView.setBackgroundResource(R.drawable.list_alternative_item_bg_selector);
		} else {
			itemView.setBackgroundResource(R.drawable.list_item_bg_selector);
		}
		holder.timeView.setText(dateFormat.format(route.startTime));
		holder.durationView.setText(SportsRouteActivity.formatDuration(route.duration));
		// mileage is divided by 1000 before formatting, so 5234 becomes 5.234, shown with two
		// decimals.
		holder.mileageView.setText(StringUtils.formatDecimal((route.mileage / 1000d), 2));
		holder.calorieView.setText(StringUtils.formatDecimal(route.calorie, 1));
		// submitStatus 0 hides the unsubmitted marker, and any other value shows it.
		if (route.submitStatus == 0) {
			holder.unsubmitIcon.setVisibility(View.GONE);
		} else {
			holder.unsubmitIcon.setVisibility(View.VISIBLE);
		}
		return itemView;
	}

	private View bindGroupView(String group, View convertView) {
		GroupViewHolder holder = null;
		if (convertView != null && convertView.getTag() instanceof GroupViewHolder) {
			holder = (GroupViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = inflater.inflate(R.layout.activity_sports_route_list_group, null);
			holder = new GroupViewHolder();
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			convertView.setTag(holder);
		}
		holder.dateView.setText(group);
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = null;
		Object item = getItem(position);
		SportsRoute route = null;
		String group = null;
		if (item instanceof SportsRoute) {
			route = (SportsRoute) item;
		} else {
			// Anything that is not a SportsRoute is treated as a header string.
			group = String.valueOf(item);
		}
		if (route != null) {
			itemView = bindRouteView(route, convertView);
		} else {
			itemView = bindGroupView(group, convertView);
		}
		return itemView;
	}

	class RouteViewHolder {
		TextView timeView;
		TextView durationView;
		/**
		 * 里程
		 */
		TextView mileageView;
		TextView calorieView;
		ImageView unsubmitIcon;
	}

	class GroupViewHolder {
		TextView dateView;
	}
}
