// Stand-in for the AMap 2D SDK's map view (a renderer): a plain FrameLayout that holds an AMap and draws no map.
package com.amap.api.maps2d;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final AMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
	}

	public AMap getMap() {
		return map;
	}

	/**
	 * Lifecycle calls do nothing here, unlike the SDK's MapView.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
