// Stand-in for the AMap 2D SDK's map (a renderer): keeps the camera, lines, markers and location source, draws nothing.
package com.amap.api.maps2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;

import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapScreenShotListener {
		void onMapScreenShot(Bitmap bitmap);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Polyline> polylines = new ArrayList<>();
	private final List<Marker> markers = new ArrayList<>();
	private CameraUpdate cameraUpdate;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;

	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The map counts as loaded once its view has been attached, so the listener runs from the
	 * view's queue.
	 */
	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		mapView.post(new Runnable() {
			@Override
			public void run() {
				listener.onMapLoaded();
			}
		});
	}

	/**
	 * Calls back at once with what the view draws.
	 */
	public void getMapScreenShot(OnMapScreenShotListener listener) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
				Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		listener.onMapScreenShot(bitmap);
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options.getPoints());
		polylines.add(polyline);
		return polyline;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition());
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraUpdate = update;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setLocationSource(LocationSource source) {
		if (locationSource != null && myLocationEnabled) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (locationSource != null && myLocationEnabled) {
			locationSource.activate(myLocationListener);
		}
	}

	/**
	 * Turning the location layer on activates the location source; turning it off deactivates it.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (locationSource != null) {
			if (enabled) {
				locationSource.activate(myLocationListener);
			} else {
				locationSource.deactivate();
			}
		}
	}

	public void invalidate() {
		mapView.invalidate();
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public CameraUpdate getCameraUpdate() {
		return cameraUpdate;
	}

	public Location getMyLocation() {
		return myLocation;
	}
}
