/*
 * Grades a BDLocation fix into three accuracy levels and wraps system checks for GPS and mock
 * locations, plus helpers that open the matching settings screens. Each settings opener tries the
 * specific screen first. When no activity handles it, the opener falls back to the general
 * settings screen and swallows any further failure.
 */
package com.ixmenia.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.baidu.location.BDLocation;

public class LocationUtils {
	public static enum LocationAccuracy {
		STRONG, 	// 很准确
		NORMAL, 	// 一般
		WEAK 		// 很模糊
	}

	/**
	 * A null location counts as WEAK, so callers always get a value.
	 */
	public static LocationAccuracy getLocationAccuracy(BDLocation location) {
		LocationAccuracy accuracy;
		if( location == null )
		{
			accuracy = LocationAccuracy.WEAK;
			return accuracy;
		}

		//判断精度
		int location_errorcode = location.getLocType();

		// Only GPS, network and offline fixes count as results; every other type code is graded
		// WEAK.
		boolean success = (location_errorcode == BDLocation.TypeGpsLocation) || (location_errorcode == BDLocation.TypeNetWorkLocation)
				|| (location_errorcode == BDLocation.TypeOffLineLocation);
		if(!success)
		{
			accuracy = LocationAccuracy.WEAK;
		}
		else {
			//排除（经纬度都为0，或 MIN_VALUE）的情况
			if(location.getLatitude() == 0 && location.getLongitude() == 0
					|| location.getLatitude() == Double.MIN_VALUE
					|| location.getLongitude() == Double.MIN_VALUE) {
				accuracy = LocationAccuracy.WEAK;
			}
			else {
				// A radius of 12 gives STRONG, 25 gives NORMAL, and 40 or more gives WEAK.
				float radius = location.getRadius();
				if (radius < 20) {
					accuracy = LocationAccuracy.STRONG;
				} else if (radius >= 20 && radius < 40) {
					accuracy = LocationAccuracy.NORMAL;
				} else {
					accuracy = LocationAccuracy.WEAK;
				}
			}
		}
		return accuracy;
	}

	// 判断GPS是否开启
	public static boolean isGpsEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gps) {
			return true;
		}
		return false;
	}
	public static void openLocationSettings(Context context){
		try{
			Intent callGPSSettingIntent = new Intent();
			callGPSSettingIntent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such
			// as an application context.
			callGPSSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callGPSSettingIntent);
		}catch(ActivityNotFoundException ex){
			ex.printStackTrace();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try{
				context.startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public static boolean isMockLocationEnabled(Context context) {
		String loc = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
		// A missing setting counts as disabled; any value other than "0" counts as enabled.
		if("0".equals(loc) || loc == null) {
			return false;
		}
		return true;
	}
	public static void openDevelopmentSettings(Context context){
		try{
			Intent callGPSSettingIntent = new Intent();
			callGPSSettingIntent.setAction(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			callGPSSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callGPSSettingIntent);
		}catch(ActivityNotFoundException ex){
			ex.printStackTrace();
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try{
				context.startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

}
