/*
 * Collects the device identifier, OS release, manufacturer, model and push registration id into a
 * plain object. Gson serializes that object as the body of the account bind and unbind requests,
 * and logout in AccountActivity sends the same object.
 */
package com.ixmenia.device;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.umeng.message.UmengRegistrar;
import com.ixmenia.api.ApiClient;

/**
 * 描述设备信息
 */
public class DeviceInfo {
	public String imei;
	public String manufacturer;
	public String model;
	public String os;
	public int version;
	public String pusherId;
	public int platform = 1; //1 表示是android设备
	
	/**
	 * 读取设备信息
	 */
	public static DeviceInfo loadDeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.imei = tm.getDeviceId(); //<uses-permission android:name="android.permission.READ_PHONE_STATE" />
		deviceInfo.os = android.os.Build.VERSION.RELEASE;
		deviceInfo.manufacturer = android.os.Build.MANUFACTURER;
		deviceInfo.model = android.os.Build.MODEL;
		deviceInfo.pusherId = UmengRegistrar.getRegistrationId(context);
		// A fixed value is written on every load; it is not read from the device.
		deviceInfo.version = 19;
		return deviceInfo;
	}

	/**
	 * 绑定设备
	 */
	public static void bindUserDevice(Context context){
		DeviceInfo deviceInfo = loadDeviceInfo(context);
	    // The null callback means the server reply is neither awaited nor checked.
	    ApiClient.post(context, "account/bindDevice", (JsonObject) new Gson().toJsonTree(deviceInfo), null);
	}
	
	public static void unBindUserDevice(Context context){
		DeviceInfo deviceInfo = loadDeviceInfo(context);
	    ApiClient.post(context, "account/unbindDevice", (JsonObject) new Gson().toJsonTree(deviceInfo), null);
	}
}
