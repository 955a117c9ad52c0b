/*
 * Binds a list of class results to the rows of a list. setClasses swaps in the backing list, and
 * the BaseAdapter methods read count, items and ids from it. getView looks up the row's item and
 * hands it to getClassView, which can also be called directly to build or refill a single row.
 * Rows are recycled through a ClassViewHolder kept in the view's tag, so each bind must overwrite
 * every field it shows.
 */
package com.ixmenia.snake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.ApiResult.ClassResult;
import com.ixmenia.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Starts empty, so getCount returns 0 before any list is set.
	 */
	private List<ClassResult> classes = new ArrayList<ClassResult>();

	public ClassListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	
	/**
	 * Stores the caller's list itself, not a copy, and requests no redraw.
	 */
	public void setClasses(List<ClassResult> classes) {
		this.classes = classes;
	}

	@Override
	public int getCount() {
		return this.classes.size();
	}

	@Override
	public Object getItem(int position) {
		return this.classes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the class's own id, not its position.
		return this.classes.get(position).id;
	}
	
	public View getClassView(ClassResult classResult, View convertView) {

		ClassViewHolder holder = null;
		// A new row is inflated both when there is no view to reuse and when the recycled view's
		// tag is not this holder type.
		if (convertView != null && convertView.getTag() instanceof ClassViewHolder) {
			holder = (ClassViewHolder) convertView.getTag();
		}
		if (holder == null) {
			convertView = inflater.inflate(R.layout.index_class_list_item, null);
			holder = new ClassViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.figure = (ImageView) convertView.findViewById(R.id.iv_figure);
			holder.mileage = (TextView) convertView.findViewById(R.id.tv_mileage);
			holder.days = (TextView) convertView.findViewById(R.id.tv_days);
			holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_class_status);
			convertView.setTag(holder);
		}

		ImageView clazzFigureImageView = holder.figure;
		// The placeholder is set first so a recycled row does not show the previous class's figure
		// while the new image loads.
		clazzFigureImageView.setImageResource(R.mipmap.person_figure);
		ImageManager.instance.loadImage(classResult.figure, new ImageViewCallback(clazzFigureImageView));
		holder.name.setText(classResult.name);
		// Mileage is divided by 1000.0 and formatted with four decimals in trimmed form; for
		// example 12345 becomes 12.345 before formatting.
		holder.mileage.setText(StringUtils.formatDecimalTrimmed(classResult.mileage / 1000.0, 4, true));
		holder.days.setText(String.valueOf(classResult.timesPerWeek));
		// Only statuses 1 to 3 have an icon. Any other status clears it, so a recycled row does
		// not keep another class's icon.
		if(classResult.status==1) {
			holder.statusIcon.setImageResource(R.mipmap.class_list_item_status_1);
		}
		else if(classResult.status==2) {
			holder.statusIcon.setImageResource(R.mipmap.class_list_item_status_2);
		}
		else if (classResult.status == 3) {
			holder.statusIcon.setImageResource(R.mipmap.class_list_item_status_3);
		}
		else {
			holder.statusIcon.setImageDrawable(null);
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClassResult classResult = this.classes.get(position);
		return getClassView(classResult, convertView);
	}

	class ClassViewHolder {
		ImageView figure;
		ImageView statusIcon;
		TextView name;
		TextView mileage;
		TextView days;
	}

}
