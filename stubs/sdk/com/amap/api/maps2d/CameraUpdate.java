// Stand-in for the AMap 2D SDK's camera move: the camera is not drawn, so it holds nothing.
package com.amap.api.maps2d;

public final class CameraUpdate {
	CameraUpdate() {
	}
}
