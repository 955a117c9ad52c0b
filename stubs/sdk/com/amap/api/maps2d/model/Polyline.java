// Stand-in for the AMap 2D SDK's line on the map: its points.
package com.amap.api.maps2d.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
	private List<LatLng> points;

	public Polyline(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}

	/**
	 * Returns a copy; setPoints replaces the line's points.
	 */
	public List<LatLng> getPoints() {
		return new ArrayList<>(points);
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}
}
