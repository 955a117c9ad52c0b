// Stand-in for the AMap 2D SDK's marker image: nothing is drawn, so it holds nothing.
package com.amap.api.maps2d.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
