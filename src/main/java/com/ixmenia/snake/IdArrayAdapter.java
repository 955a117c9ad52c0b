package com.ixmenia.snake;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * getView只返回item布局中textViewResourceId对应的子View
 */
public class IdArrayAdapter<T> extends ArrayAdapter<T> {

	private int viewId;

	public IdArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
		this.viewId = textViewResourceId;
	}

	public IdArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
		this.viewId = textViewResourceId;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Drop-down rows are left to ArrayAdapter and return the whole row.
		return super.getDropDownView(position, convertView, parent);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row layout is still inflated, but only its child with textViewResourceId is
		// returned, taken out of the inflated row so the list can add it. findViewById gives null
		// if the layout lacks that id.
		View view = super.getView(position, convertView, parent).findViewById(viewId);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;
	}
}
