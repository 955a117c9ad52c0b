// Stand-in for the AMap 2D SDK's marker: the position it was added at.
package com.amap.api.maps2d.model;

public class Marker {
	private final LatLng position;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}
}
