// Stand-in for the Baidu location SDK's client (a device): hands on the GPS fixes of Android's LocationManager as BDLocation.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Starts listening to the GPS provider; a second call on a started client does nothing.
	 */
	public void start() {
		if (started) {
			return;
		}
		started = true;
		// scanSpan goes to LocationManager as the minimum time even when it is 0, so fixes keep
		// coming; the Baidu client locates only once for a span under 1000 ms.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0, gpsListener,
				Looper.getMainLooper());
	}

	public void stop() {
		if (!started) {
			return;
		}
		started = false;
		locationManager.removeUpdates(gpsListener);
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Hands the last known GPS fix, if any, to the listeners from the main looper.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		final Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (started) {
						deliver(last);
					}
				}
			});
		}
	}

	private void deliver(Location location) {
		// m/s to km/h
		BDLocation bdLocation = new BDLocation(BDLocation.TypeGpsLocation, location.getLatitude(),
				location.getLongitude(), location.getAccuracy(), location.getSpeed() * 3.6f);
		for (BDLocationListener listener : new ArrayList<>(listeners)) {
			listener.onReceiveLocation(bdLocation);
		}
	}
}
