// Stand-in for the AMap 2D SDK's line options: only the points are kept, the style is not drawn.
package com.amap.api.maps2d.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
	private final List<LatLng> points = new ArrayList<>();

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions setDottedLine(boolean dotted) {
		return this;
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
