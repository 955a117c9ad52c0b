/*
 * Factory that returns a new Baidu-backed LocationService on every call.
 */
package com.ixmenia.location;

public final class LocationServices {
	public static LocationService create(){
		return new BaiduLocationService();
	}
}
