/*
 * Shows the screen for starting a run: an AMap 2D map centred on the user, a GPS strength label,
 * and buttons to start a run, recentre the map and open CanRunPacketListActivity. Baidu's
 * LocationClient delivers a fix about every five seconds to onReceiveLocation. That method filters
 * the fix, hands it to the listener AMap passed to activate, and stores the point in memory and in
 * recentLocationDao. Locating starts in onResume and activate and stops in onPause, deactivate and
 * onDestroy. Starting a run passes a GPS check, a mock-location check and a signal check before
 * RecordSportsActivity opens.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.RecentLocationDao;
import com.ixmenia.snake.db.RecordingRouteDao;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.session.UserManager.UserCallback;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.LocationUtils;
import com.ixmenia.utils.LocationUtils.LocationAccuracy;
import com.ixmenia.utils.Logger;
import com.ixmenia.widgets.ViewPager;

public class SportsFragment extends BaseFragment implements View.OnClickListener, LocationSource, BDLocationListener, UserCallback,
		ViewPager.SwipeLockPage {
	/**
	 * Inflated once and kept across onCreateView calls, so the views looked up in it stay valid
	 * for the fragment's life.
	 */
	private View rootView;
	public LocationClient locationClient;
	private LocationSource.OnLocationChangedListener locationChangedListener;
	private Button runButton;
	private Button locationButton;
	private TextView gpsStatusView;
	private TextView packetTipView;
	private MapView mapView;
	private AMap aMap;
	// 最新位置
	private LatLng lastLatLng;
	/**
	 * The raw last fix, stored even when the fix is unusable, for the signal check in startRun.
	 */
	private BDLocation lastLocation;
	private RecentLocationDao recentLocationDao;
	private RecordingRouteDao recordingRouteDao;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The DAO must exist before notifyLastLocation runs below, because it reads the DAO when
		// no fix is held in memory.
		if (recentLocationDao == null) {
			recentLocationDao = AppDatabaseHelper.getInstance(getActivity()).getRecentLocationDao();
		}
		setHasOptionsMenu(true);
		Logger.log("sports-gps", "on created viewd");
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sports, container, false);
			gpsStatusView = (TextView) rootView.findViewById(R.id.tv_gps);
			runButton = (Button) rootView.findViewById(R.id.btn_run);
			runButton.setOnClickListener(this);
			locationButton = (Button) rootView.findViewById(R.id.btn_location);
			locationButton.setOnClickListener(this);
			packetTipView = (TextView) rootView.findViewById(R.id.tv_packet_tip);
			packetTipView.setOnClickListener(this);

			mapView = (MapView) rootView.findViewById(R.id.map);
			mapView.onCreate(savedInstanceState);
			initMap();
			// Centres the map on the last known point, from memory or the DAO, before the first
			// new fix arrives.
			notifyLastLocation();

			recordingRouteDao = AppDatabaseHelper.getInstance(getActivity()).getRecordingRouteDao();
			// If the database still holds a route being recorded, recording resumes at once in
			// RecordSportsActivity.
			openContinueRun();
		} else {
			// A reused root may still be attached to the previous container, so it is detached and
			// the caller can add it again.
			if (rootView.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		return rootView;
	}

	// 配置定位SDK参数
	private void configureLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setProdName("yibuapp");
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 定位模式：高精度
		// GCJ-02 is the coordinate system AMap draws in, so fixes reach the map without
		// conversion.
		option.setCoorType("gcj02");
		// Asks for a fix every 5000 ms while the client is started.
		option.setScanSpan(5000);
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

	// 开始定位
	private void startLocating() {
		// The client is created and configured on demand. After stopLocating clears it, the next
		// call builds a new one. When a client already exists, only start and requestLocation run,
		// which happens when both activate and onResume call this method.
		if (locationClient == null) {
			locationClient = new LocationClient(getActivity().getApplicationContext());
			configureLocation();
			locationClient.registerLocationListener(this);
		}
		locationClient.start();
		locationClient.requestLocation();
	}

	// 结束定位
	private void stopLocating() {
		if (locationClient != null) {
			locationClient.unRegisterLocationListener(this);
			locationClient.stop();
			// Clearing the field makes the next startLocating build a new client.
			locationClient = null;
		}
	}

	private void openContinueRun() {
		if (recordingRouteDao.getRecordingRoute() != null) {
			Intent intent = new Intent(getActivity(), RecordSportsActivity.class);
			intent.putExtra("INTENT_EXTRA_CONTINUE_RUN", true);
			startActivity(intent);
		}
	}

	/**
	 * 跳到最新定位
	 */
	private void notifyLastLocation() {
		// Uses the in-memory fix from this session first and falls back to the point saved by the
		// DAO. With neither, nothing happens.
		LatLng latLng = lastLatLng;
		if (latLng == null) {
			latLng = recentLocationDao.getRecentLatLng();
		}
		if (latLng != null) {
			if (locationChangedListener != null) {
				// The point is wrapped in a platform Location because that is the type AMap's
				// listener accepts. This moves the my-location marker.
				Location location = new Location("network");
				location.setLatitude(latLng.latitude);
				location.setLongitude(latLng.longitude);
				locationChangedListener.onLocationChanged(location);
			}
			moveCameraTo(latLng);
		}
	}

	/**
	 * 跳到指定的经纬度
	 *
	 * @param latLng
	 */
	private void moveCameraTo(LatLng latLng) {
		if (latLng != null) {
			// Zoom level 16 is used both for the first fix and for manual recentring.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_sports, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		if (item.getItemId() == R.id.action_sport_record) {
			startActivity(new Intent(getActivity(), SportsRouteListActivity.class));
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
			setupMyLocationStyle();
		}
	}

	/**
	 * 配置地图的定位图标和图层
	 */
	private void setupMyLocationStyle() {
		MyLocationStyle locationStyle = new MyLocationStyle();
		locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_position_marker));
		locationStyle.strokeColor(android.R.color.transparent);
		locationStyle.radiusFillColor(android.R.color.transparent);
		this.aMap.setMyLocationStyle(locationStyle);
		// Registers this fragment as the map's location source, so the map calls activate and
		// deactivate on it.
		this.aMap.setLocationSource(this);// 设置定位监听
		this.aMap.getUiSettings().setMyLocationButtonEnabled(false);// 设置默认定位按钮是否显示
		this.aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		Logger.log("sports-gps", "onResume");
		Logger.log("SportsFragment", "onResume");
		// The fetched user comes back through onResult.
		UserManager.fetchUserInfo(getActivity(), this);
		super.onResume();
		// MapView needs each lifecycle call forwarded, in step with the fragment's own.
		mapView.onResume();
		startLocating();
	}

	@Override
	public void onPause() {
		Logger.log("sports-gps", "onPause");
		super.onPause();
		mapView.onPause();
		// Locating stops whenever the fragment pauses, so no fixes arrive while the fragment is
		// paused.
		stopLocating();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.log("sports-gps", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroy() {
		Logger.log("sports-gps", "onDestroy");
		super.onDestroy();
		mapView.onDestroy();
		// Clears the map listener and stops the client even if onPause already did. stopLocating
		// does nothing when the client is already null.
		deactivate();
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener locationChangedListener) {
		Logger.log("sports-gps", "activate");
		// This listener is the only path from Baidu fixes to the map. While it is null,
		// onReceiveLocation neither moves the marker nor stores the point.
		this.locationChangedListener = locationChangedListener;
		startLocating();
	}

	@Override
	public void deactivate() {
		Logger.log("sports-gps", "deactive");
		locationChangedListener = null;
		stopLocating();
	}

	/**
	 * Static and given the label to update, so it reads no fragment state.
	 */
	public static void showGpsStatus(LocationAccuracy accuracy, TextView gpsStatusView) {
		if (!LocationUtils.isGpsEnabled(gpsStatusView.getContext())) {
			gpsStatusView.setText("GPS 未开启");
			gpsStatusView.setBackgroundResource(R.drawable.gps_weak_bg);
		} else {
			// GPS being switched off wins over any accuracy. STRONG and NORMAL have their own text
			// and background, and every other value, WEAK included, shows the weak state.
			if (accuracy == LocationAccuracy.STRONG) {
				gpsStatusView.setText("GPS 强");
				gpsStatusView.setBackgroundResource(R.drawable.gps_strong_bg);
			} else if (accuracy == LocationAccuracy.NORMAL) {
				gpsStatusView.setText("GPS 中");
				gpsStatusView.setBackgroundResource(R.drawable.gps_normal_bg);
			} else {
				gpsStatusView.setText("GPS 弱");
				gpsStatusView.setBackgroundResource(R.drawable.gps_weak_bg);
			}
		}
	}

	public static void showGpsStatusFor(BDLocation location, TextView gpsStatusView) {
		LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(location);
		showGpsStatus(accuracy, gpsStatusView);
	}

	/**
	 * Created on the first weak-signal start and reused afterwards. onReceiveLocation updates its
	 * status while it is showing.
	 */
	private GpsWeakDialog gpsWarningDialog;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_run) {
			startRun(false);
		} else if (v.getId() == R.id.btn_location) {
			// 刷新当前位置
			refreshLocation();
		} else if (v.getId() == R.id.tv_packet_tip) {
			Intent intent = new Intent(getActivity(), CanRunPacketListActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Checks run in this order: GPS on, mock locations off, then signal strength. ignoreCheck
	 * skips only the signal check, and it is true only when the user confirms from the weak-GPS
	 * dialog.
	 */
	private void startRun(boolean ignoreCheck) {
		if (!LocationUtils.isGpsEnabled(getActivity())) {
			// 提示打开GPS
			DialogUtils.showTwoButtonDialog(getActivity(), null, "打开GPS之后，才能准确记录运动轨迹。您是否要打开GPS？", "打开", "取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LocationUtils.openLocationSettings(getActivity());
						}
					});
		} else if (LocationUtils.isMockLocationEnabled(getActivity())) {
			// 检查是否允许了模拟地址
			DialogUtils.showDialogWithPositiveButton(getActivity(), null, "我们检测到您允许了模拟地点，为了更准确的记录您的轨迹，请禁用地点模拟", "去设置",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LocationUtils.openDevelopmentSettings(getActivity());
						}
					});
		} else {
			if (!ignoreCheck) {
				// 检查GPS信号质量
				LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(lastLocation);
				if (accuracy == LocationAccuracy.WEAK) {
					// 提示GPS质量弱
					if (gpsWarningDialog == null) {
						gpsWarningDialog = new GpsWeakDialog(getActivity());
						gpsWarningDialog.setListener(new GpsWeakDialog.OnStartRunListener() {
							@Override
							public void onStartRun() {
								startRun(true);
							}
						});
					}
					// The dialog is shown before its status is set, and later fixes refresh that
					// status. Returning here leaves starting the run to the dialog's listener.
					gpsWarningDialog.show();
					gpsWarningDialog.setLocationStatus(accuracy);
					return;
				}
			}
			startActivity(new Intent(getActivity(), RecordSportsActivity.class));
		}
	}

	private void refreshLocation() {
		notifyLastLocation();
	}

	@Override
	public void onResult(User user) {
		// The tip appears only when the fetched user has at least one packet.
		if (user.packetCount > 0) {
			packetTipView.setVisibility(View.VISIBLE);
		} else {
			packetTipView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		Logger.log("sports-gps", "location changed");
		// Stored before any filtering, so the GPS label and startRun's signal check also see
		// failed fixes.
		this.lastLocation = location;
		LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(location);
		showGpsStatus(accuracy, gpsStatusView);
		if (gpsWarningDialog != null && gpsWarningDialog.isShowing()) {
			gpsWarningDialog.setLocationStatus(accuracy);
		}
		int errorCode = location.getLocType();
		// Only GPS, network and offline results are used. Other result types still update the
		// label above but not the map.
		if (errorCode == BDLocation.TypeGpsLocation || errorCode == BDLocation.TypeNetWorkLocation || errorCode == BDLocation.TypeOffLineLocation) {// GPS定位成功 或离线定位成功
			// 过滤经纬度为0或Double.MIN_VALUE(4.9E-324)的异常定位
			if (!(location.getLatitude() == 0 && location.getLongitude() == 0)
					&& (location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE)) {
				// With no map listener, even a good fix is neither remembered nor saved.
				if (locationChangedListener != null) {
					Location newLocation = new Location("network");
					newLocation.setLatitude(location.getLatitude());
					newLocation.setLongitude(location.getLongitude());
					locationChangedListener.onLocationChanged(newLocation);
					LatLng newLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
					// Only the first usable fix of a session moves the camera. Later fixes move
					// only the marker and leave the camera where it is.
					if (lastLatLng == null) {
						lastLatLng = newLatLng;
						moveCameraTo(lastLatLng);
					}
					lastLatLng = newLatLng;
					// Each accepted fix, about every five seconds, is saved so that
					// notifyLastLocation still has a point when the fragment is built again.
					recentLocationDao.saveLocation(newLatLng);
					aMap.invalidate();
				}
			}
		}
	}
}
