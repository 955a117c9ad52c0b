// Stand-in for the AMap 2D SDK's marker options: markers are not drawn, so nothing is kept.
package com.amap.api.maps2d.model;

public class MarkerOptions {
	public MarkerOptions position(LatLng position) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}
}
