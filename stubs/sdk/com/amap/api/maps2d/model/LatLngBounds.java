// Stand-in for the AMap 2D SDK's bounds: the camera is not drawn, so the points included are not kept.
package com.amap.api.maps2d.model;

public class LatLngBounds {
	LatLngBounds() {
	}

	public static class Builder {
		public Builder include(LatLng point) {
			return this;
		}

		public LatLngBounds build() {
			return new LatLngBounds();
		}
	}
}
