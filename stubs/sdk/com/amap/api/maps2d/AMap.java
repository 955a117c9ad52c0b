// Stand-in for the AMap 2D SDK's map (a renderer): keeps the lines and the location source, draws nothing.
package com.amap.api.maps2d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;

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
	private LocationSource locationSource;

	/** The location layer is not drawn, so the fixes handed to it are dropped. */
	private final LocationSource.OnLocationChangedListener myLocationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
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

	/**
	 * Nothing is kept or returned, unlike the SDK's addMarker, which returns the Marker it draws.
	 */
	public void addMarker(MarkerOptions options) {
	}

	public void moveCamera(CameraUpdate update) {
	}

	public void setMyLocationStyle(MyLocationStyle style) {
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/**
	 * Turning the location layer on activates the location source set before.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled) {
			// Turning the layer off does nothing here, so deactivate is never called; the SDK's
			// AMap calls the source's deactivate then.
			locationSource.activate(myLocationListener);
		}
	}

	public void invalidate() {
		mapView.invalidate();
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}
}
