/*
 * Wraps the Baidu location client behind LocationService: set the context and callback, then call
 * start(), which builds the client on first use, registers this object as listener and requests a
 * fix. Each fix reaches onReceiveLocation. It drops zero or missing coordinates and offline or
 * error types, then passes the rest to the callback. stop() discards the client, while
 * removeCallback() detaches the listener but leaves the client running.
 */
package com.ixmenia.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.ixmenia.utils.Logger;

public class BaiduLocationService implements BDLocationListener, LocationService{
	private LocationClient locationClient;
	private Context context;
	private LocationCallback callback;
	/**
	 * Interval handed to setScanSpan for repeated fixes; it is read only when a new client is
	 * configured.
	 */
	private int scanSpan = 5000;
	
	@Override
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void setCallback(LocationCallback callback) {
		this.callback = callback;
	}
	@Override
	public void start() {
		// The client is built and configured once. Later start() calls reuse it, and stop() clears
		// it so the next start() builds a new one. The listener is registered on every start(),
		// as removeCallback() unregisters it.
		if (locationClient == null) {
			locationClient = new LocationClient(context);
			
			configureClient();
		}
		locationClient.registerLocationListener(this);

		locationClient.start();

		// Asks for a fix right away instead of waiting for the first periodic scan.
		locationClient.requestLocation();
	}

	private void configureClient() {
		LocationClientOption option = new LocationClientOption();
		option.setProdName("yibuapp");

		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("gcj02");
		option.setScanSpan(this.scanSpan);
		option.setIsNeedAddress(false);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(false);
		option.setIsNeedLocationPoiList(false);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		locationClient.setLocOption(option);
	}

	private void logDebug(String msg){
		if(Logger.enabled){
			Logger.log("BDLocationService", msg);
		}
	}
	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		logDebug("onReceiveLocation called");
		logDebug("location getLocType() = " + bdLocation.getLocType());
		// 忽略无效坐标
		if(bdLocation.getLatitude()==0 && bdLocation.getLongitude()==0) return;
		// Coordinates equal to Double.MIN_VALUE are treated as no value, like the zero pair above.
		if (bdLocation.getLatitude() == Double.MIN_VALUE || bdLocation.getLongitude() == Double.MIN_VALUE) return; 
		
		// GPS, network and any type not named below fall through to the callback; offline and the
		// three error types only log and return.
		if (bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
			logDebug("TypeGpsLocation");
		} else if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
			logDebug("TypeNetWorkLocation");
		} else if (bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {
			logDebug("TypeOffLineLocation");
			return;
		} else if (bdLocation.getLocType() == BDLocation.TypeServerError) {
			logDebug("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
			return;
		} else if (bdLocation.getLocType() == BDLocation.TypeNetWorkException) {
			logDebug("网络不同导致定位失败，请检查网络是否通畅");
			return;
		} else if (bdLocation.getLocType() == BDLocation.TypeCriteriaException) {
			logDebug("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
			return;
		}
		
		if(callback!=null){
			// Any exception thrown by the callback is discarded here and does not leave this
			// method.
			try{
				callback.onLocationReceived(bdLocation);
			}catch(Exception e){
			}
		}
	}

	@Override
	public void removeCallback(LocationCallback callback) {
		// The argument is ignored: whatever callback is set gets cleared.
		this.callback = null;
		if(locationClient!=null){
			locationClient.unRegisterLocationListener(this);
		}
	}
	@Override
	public void stop() {
		if(locationClient != null) {
			locationClient.stop();
		}
		
		locationClient = null;
	}
	@Override
	public boolean isStarted() {
		return locationClient != null ? locationClient.isStarted() : false;
	}
}
