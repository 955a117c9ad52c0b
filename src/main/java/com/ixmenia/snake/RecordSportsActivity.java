/*
 * Drives the live exercise-recording screen: a map with the route drawn on it, readouts for
 * distance, time, speed, pace and calories, and controls to pause, resume and finish. The activity
 * binds to RecordSportsService and then starts it, after a 3-2-1 countdown for a new run or after
 * one second when continuing a run. The service calls back through the ServiceListener methods,
 * which update the readouts and extend the map polylines. The service status (1 running, 2 paused,
 * 3 completed) is read and set through the service, and it decides which buttons are shown. The
 * activity is also the map's LocationSource, so the map's position marker follows the points the
 * service reports instead of the map's own locating.
 */
package com.ixmenia.snake;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.baidu.location.BDLocation;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.RecentLocationDao;
import com.ixmenia.snake.entities.RecordingSportsRoute;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.SportsRoutePoint;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.utils.DialogUtils;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class RecordSportsActivity extends AppCompatActivityBase implements OnClickListener, OnTouchListener, LocationSource,
	RecordSportsService.ServiceListener
{
	/**
	 * Read to centre the map at startup when no live point exists yet, and written with each point
	 * recorded while running.
	 */
	private RecentLocationDao recentLocationDao;
	
	private MapView mapView;
	private AMap aMap;
	
	/**
	 * Distance and duration each have two views, and every update writes the same text to both so
	 * they stay in step.
	 */
	private TextView mileageText, mileageText2, durationText, durationText2;
	private TextView speedText, paceText, calorieText;
	private Button pauseButton, myLocationButton, resumeButton;
	private View info1Layout, info3Layout, bottomBar;
	private View countdownLayout, mainLayout;
	private TextView countdownNumber, gpsText;
	/**
	 * Taken from the logged-in user and replaced by 60.0 when it is missing or not positive, so
	 * the calorie formula never gets null or zero.
	 */
	private Double weight;
	
	// Service status: 1 running, 2 paused, 3 completed
	private RecordSportsService service;
	
	/**
	 * Handed over by the map in activate and cleared in deactivate; synthetic Location objects are
	 * pushed into it to move the position marker.
	 */
	private LocationSource.OnLocationChangedListener locationChangedListener;
	/**
	 * The solid line that onPointAdded extends; onSegment replaces it with a fresh line for each
	 * new stretch.
	 */
	private Polyline routePolyline;
	/**
	 * Last point received from the service; moveToLastLocation prefers it over the position stored
	 * in the database.
	 */
	private LatLng currentLatLng;
	private RelativeLayout.LayoutParams pauseButtonParams, bottomBarParams;
	
	/**
	 * The margins are read from the layout at startup so that a drag on the pause button can be
	 * snapped back to them.
	 */
	private int touchStartY, pauseButtonDefaultMargin, bottomBarDefaultMargin;
	/**
	 * Drag limits: the pause button can go down to -90dp and the bottom bar up to 20dp.
	 */
	private int pauseButtonMinMargin, bottomBarMaxMargin;
	private int lineWidth;
	
	Intent serviceIntent;

	@Override
	protected void initView(Bundle savedInstanceState) 
	{
		logMessage("doCreate");
		
		// Must be set before moveToLastLocation below, which reads the stored position through it.
		recentLocationDao = AppDatabaseHelper.getInstance(this).getRecentLocationDao();
		
		setContentView(R.layout.activity_record_sports);
		
		mileageText = (TextView)findViewById(R.id.tv_mileage);
		mileageText2 = (TextView)findViewById(R.id.tv_mileage2);
		
		durationText = (TextView)findViewById(R.id.tv_duration);
		durationText2 = (TextView)findViewById(R.id.tv_duration2);
		
		bottomBar = findViewById(R.id.ll_bottomBar);
		info1Layout = findViewById(R.id.ll_info1);
		info3Layout = findViewById(R.id.ll_info3);
		
		speedText = (TextView)findViewById(R.id.tv_speed);
		paceText = (TextView)findViewById(R.id.tv_pace);
		calorieText = (TextView)findViewById(R.id.tv_calorie);
		
		findViewById(R.id.ll_info).setOnClickListener(this);
		findViewById(R.id.btn_collapse).setOnClickListener(this);
		
		pauseButton = (Button)findViewById(R.id.btn_pause);
		pauseButton.setOnTouchListener(this);
		pauseButtonParams = (RelativeLayout.LayoutParams)pauseButton.getLayoutParams();
		pauseButtonDefaultMargin = pauseButtonParams.bottomMargin;
		pauseButtonMinMargin = -ViewUtils.dpToPx(this, 90);
		bottomBarParams = (RelativeLayout.LayoutParams)bottomBar.getLayoutParams();
		bottomBarDefaultMargin = bottomBarParams.bottomMargin;
		bottomBarMaxMargin = ViewUtils.dpToPx(this, 20);
		
		myLocationButton = (Button)findViewById(R.id.btn_mylocation);
		myLocationButton.setOnClickListener(this);
		
		resumeButton = (Button)findViewById(R.id.btn_resume);
		resumeButton.setOnClickListener(this);
		
		findViewById(R.id.btn_complete).setOnClickListener(this);
		
		countdownLayout = findViewById(R.id.rl_countdown);
		mainLayout = findViewById(R.id.rl_main);
		countdownNumber = (TextView)findViewById(R.id.tv_countdown_number);
		countdownNumber.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		gpsText = (TextView)findViewById(R.id.tv_gps);
		
		// Set before initMap because configureMap uses it as the width of the first polyline.
		lineWidth = ViewUtils.dpToPx(this, 4.5f);
		
		mapView = (MapView)findViewById(R.id.map);
		// MapView needs the activity lifecycle forwarded to it, which is why onResume, onPause,
		// onSaveInstanceState and onDestroy below also call into mapView.
		mapView.onCreate(savedInstanceState);
		initMap();
		// currentLatLng is still null here, so the camera goes to the stored position; the marker
		// moves only if the map has already called activate.
		moveToLastLocation();
		
		serviceIntent = new Intent(this, RecordSportsService.class);
		// Binding with BIND_AUTO_CREATE creates the service for the connection; the later
		// startService call keeps it running as a started service until stopService.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		
		// A new run shows the countdown and starts the service after 2700 ms, roughly when the
		// three ticks end. A continued run skips the countdown and starts the service after 1000
		// ms.
		if (getIntent().getBooleanExtra("INTENT_EXTRA_CONTINUE_RUN", false) == false)
		{
			startCountdown();
			
			(new Handler()).postDelayed(new Runnable() {
				
				@Override
				public void run() 
				{
					mainLayout.setVisibility(View.VISIBLE);
					countdownLayout.setVisibility(View.GONE);
					
					// The countdown listener also reveals mainLayout when its last tick ends, so
					// whichever of the two comes first shows the screen.
					startService(serviceIntent);
				}
				
			}, 2700);
		} 
		else 
		{
			mainLayout.setVisibility(View.VISIBLE);
			countdownLayout.setVisibility(View.GONE);
			
			(new Handler()).postDelayed(new Runnable() {
				
				@Override
				public void run()
				{
					startService(serviceIntent);
				}
			}, 1000L);
		}
		
		User user = UserManager.getLoggedInUser(this);
		
		if (user != null)
		{
			weight = user.weight;
		}
		
		if (weight == null || weight <= 0.0)
		{
			weight = 60.0;
		}
		
		setupVoiceButton();
	}

	private void setupVoiceButton()
	{
		// The left header button becomes a voice toggle whose icon mirrors
		// service.isVoiceEnabled().
		final Button button = getLeftButton();
		button.setBackgroundResource(R.mipmap.abc_ic_voice_on);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps made before the service connects are ignored.
				if (service != null)
				{
					if (service.isVoiceEnabled())
					{
						button.setBackgroundResource(R.mipmap.abc_ic_voice_off);
						service.setVoiceEnabled(false);
					}
					else
					{
						button.setBackgroundResource(R.mipmap.abc_ic_voice_on);
						service.setVoiceEnabled(true);
					}
				}
			}
		});
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Swipe-down-to-pause: dragging the pause button down slides it down and slides the bottom
		// bar up; releasing with the bar at its cap pauses recording.
		if (v.getId() == R.id.btn_pause)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					touchStartY = (int)event.getRawY();
					bottomBar.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					// Only downward movement (larger raw Y) changes the margins; dragging upward
					// leaves them as they are.
					if (touchStartY < event.getRawY())
					{
						int dy = (int)event.getRawY() - touchStartY;
						// With a default pause margin of 40 and dy of 200, the margin becomes -160
						// and is raised to pauseButtonMinMargin if that is higher. A bar margin of
						// -50 plus 200 becomes 150 and is capped at bottomBarMaxMargin.
						int bottomMargin = pauseButtonDefaultMargin - dy;
						
						if (bottomMargin < pauseButtonMinMargin)
							bottomMargin = pauseButtonMinMargin;
						
						pauseButtonParams.bottomMargin = bottomMargin;
						pauseButton.requestLayout();
						
						bottomMargin = bottomBarDefaultMargin + dy;
						
						if (bottomMargin > bottomBarMaxMargin)
							bottomMargin = bottomBarMaxMargin;
						
						bottomBarParams.bottomMargin = bottomMargin;
						bottomBar.requestLayout();
					}
					
					break;
				case MotionEvent.ACTION_UP:
					// The bar reaches the cap only if the drag went far enough. A shorter drag
					// puts both margins back to their defaults.
					if (bottomBarParams.bottomMargin >= bottomBarMaxMargin)
					{
						pauseRecording();
					}
					else
					{
						bottomBarParams.bottomMargin = bottomBarDefaultMargin;
						pauseButtonParams.bottomMargin = pauseButtonDefaultMargin;
						pauseButton.requestLayout();
					}
					
					break;
			}
		}
		
		// Returning false leaves the event unconsumed, so the button's normal touch handling still
		// runs.
		return false;
	}
	
	private void startCountdown()
	{
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.countdown_number);
		
		// Starts with 3. Each listener loads the next tick when its animation ends, so one
		// countdown needs only this call.
		animation.setAnimationListener(new CountdownAnimationListener(3));
		countdownNumber.startAnimation(animation);
	}
	
	private void moveToLastLocation() 
	{
		LatLng latLng = currentLatLng;
		
		if (latLng == null)
		{
			latLng = recentLocationDao.getRecentLatLng();
		}
		
		if (latLng != null)
		{
			if (locationChangedListener != null)
			{
				// A synthetic fix built from stored coordinates, used only to place the map's
				// position marker.
				Location location = new Location(LocationManager.NETWORK_PROVIDER);  
				location.setLatitude(latLng.latitude);
				location.setLongitude(latLng.longitude);
				locationChangedListener.onLocationChanged(location);
			}
			
			moveCamera(latLng);
		}
	}
	
	private void moveCamera(LatLng latLng)
	{
		if(latLng != null)
		{
			// Zoom level 18 is used for every camera move on this screen.
			aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
		}
	}
	
	private void addStartMarker(LatLng latLng)
	{
		// An anchor of (0.5, 1) puts the bottom centre of the icon on the point, so the pin tip
		// marks the start.
		aMap.addMarker(new MarkerOptions()
			.position(latLng)
			.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_route_start_marker))
			.anchor(0.5f, 1));
	}
	
	private void initMap()
	{
		// The guard makes configuration run once even if initMap is called again.
		if (aMap == null)
		{
			aMap = mapView.getMap();
			configureMap();
		}
	}

	private void configureMap() 
	{
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_position_marker));
		// Transparent stroke and fill hide the accuracy circle, leaving only the marker icon.
		myLocationStyle.strokeColor(getResources().getColor(android.R.color.transparent));
		myLocationStyle.radiusFillColor(getResources().getColor(android.R.color.transparent));
		
		aMap.setMyLocationStyle(myLocationStyle);
		// Makes the map call activate on this activity, which receives the listener used to feed
		// positions.
		aMap.setLocationSource(this);
		aMap.getUiSettings().setMyLocationButtonEnabled(false);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationEnabled(true);

		// Starts empty; onPointAdded appends each running point to it.
		routePolyline = aMap.addPolyline(new PolylineOptions()
				.color(getResources().getColor(R.color.main_color))
				.width(lineWidth));
	}
	
	@Override
	protected void onResume() 
	{
		logMessage("onResume");
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() 
	{
		logMessage("onPause");
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		logMessage("onSaveInstanceState");
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() 
	{
		logMessage("onDestroy");
		
		super.onDestroy();
		mapView.onDestroy();
		// Unbinding before deactivate detaches the service listener first, so no callback reaches
		// the map after it is destroyed.
		unbindRecordService();
		deactivate();
	}
	
	private void unbindRecordService()
	{
		if (service != null)
		{
			// Clearing the listener stops the service from calling back into this destroyed
			// activity while it may keep running as a started service.
			service.setListener(null);
		}
		unbindService(serviceConnection);
		service = null;
	}
	
	public void toggleInfo(View v) 
	{
		// Collapsing hides the pause button and shows info3Layout once the animation ends.
		// Expanding hides info3Layout at once and shows the pause button only while status is 1.
		if (info1Layout.getVisibility() == View.VISIBLE)
		{
			pauseButton.setVisibility(View.GONE);
			ViewUtils.collapse(info1Layout, new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) 
				{}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					info3Layout.setVisibility(View.VISIBLE);
				}
			});
		}
		else
		{
			if (service.getStatus() == 1)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			
			ViewUtils.expand(info1Layout, new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation)
				{
					info3Layout.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{}
			});
		}
	}

	class CountdownAnimationListener implements AnimationListener
	{
		private int remainingCount;
		
		public CountdownAnimationListener(int count)
		{
			remainingCount = count;
		}
		
		@Override
		public void onAnimationStart(Animation animation) 
		{}
		
		@Override
		public void onAnimationRepeat(Animation animation) 
		{}
		
		@Override
		public void onAnimationEnd(Animation animation) 
		{
			// Trace: the listener for 3 ends, shows "2" and chains a listener for 2; that one
			// shows "1" and chains 1; when 1 ends, the main layout appears.
			if (remainingCount > 1)
			{
				Animation newAnimation = AnimationUtils.loadAnimation(RecordSportsActivity.this, R.anim.countdown_number);
				
				newAnimation.setAnimationListener(new CountdownAnimationListener(remainingCount - 1));
				countdownNumber.setText(String.valueOf(remainingCount - 1));
				countdownNumber.startAnimation(newAnimation);
			}
			else
			{
				mainLayout.setVisibility(View.VISIBLE);
				countdownLayout.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onRouteLoaded(RecordingSportsRoute route, List<SportsRoutePoint> points) 
	{
		// Restores the controls for the state the service reports. Running shows pause and locate;
		// paused shows the bottom bar already at its raised margin, as after a swipe.
		if (service.getStatus() == 1)
		{
			pauseButton.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			myLocationButton.setVisibility(View.VISIBLE);
		}
		else if (service.getStatus() == 2)
		{
			pauseButton.setVisibility(View.GONE);
			bottomBar.setVisibility(View.VISIBLE);
			myLocationButton.setVisibility(View.GONE);
			bottomBarParams.bottomMargin = bottomBarMaxMargin;
			bottomBar.requestLayout();
		}
		
		if (route != null)
		{
			// Mileage is divided by 1000 and shown with two decimals, the same way onPointAdded
			// does.
			String mileage = StringUtils.formatDecimalTrimmed(route.mileage / 1000, 2, false);
			
            mileageText.setText(mileage);
            mileageText2.setText(mileage);
            
			double calorie = calorieForMileage(route.mileage);
			
			calorieText.setText(StringUtils.formatDecimal(calorie, 1));
			
			// Reuses the duration formatting for the loaded route.
			onRouteUpdated(route);
			
			if (points.size() != 0)
			{
				LatLng lastLatLng = null, latLng = null;
				// Starting at 0 puts points with index 0 in the first group without starting a new
				// one.
				int lastRouteIndex = 0;
				PolylineOptions polylineOptions = new PolylineOptions()
					.color(getResources().getColor(R.color.main_color))
					.width(lineWidth);
				boolean isNewRoute = false;
				
				LatLng firstLatLng = null;
				
				// Points arrive grouped by increasing routeIndex, one group per stretch between
				// pauses. When the index grows, the finished group is drawn if it has at least two
				// points, and a new options object is started for the next group either way.
				for (SportsRoutePoint point: points)
				{
					latLng = new LatLng(point.latitude, point.longtitude);
					
					if (firstLatLng == null)
					{
						firstLatLng = latLng;
					}
					
					// Trace with indices 0, 0, 1: A and B form the first group, and lastLatLng is
					// B. At C the index grows, so A–B is drawn, a new group starts with C, and a
					// dotted grey line joins B to C.
					if (lastRouteIndex < point.routeIndex)
					{
						isNewRoute = true;
						lastRouteIndex = point.routeIndex;
						
						if (polylineOptions.getPoints().size() > 1)
						{
							aMap.addPolyline(polylineOptions);
						}
						
						polylineOptions = new PolylineOptions()
							.color(getResources().getColor(R.color.main_color))
							.width(lineWidth);
					}
					else
					{
						// Updated only for points that stay in the current group, so at a boundary
						// it still holds the previous group's last point for the dotted gap.
						lastLatLng = latLng;
					}
					
					polylineOptions.add(latLng);
					
					// Dotted gap between the end of the previous segment and the new one
					if (isNewRoute)
					{
						isNewRoute = false;
						aMap.addPolyline(new PolylineOptions()
								.color(Color.GRAY)
								.width(lineWidth)
								.setDottedLine(true)
								.add(lastLatLng, latLng));
					}
				}
				
				// The last group has no following index increase, so it is drawn here if it has
				// two or more points.
				if (polylineOptions.getPoints().size() > 1)
				{
					aMap.addPolyline(polylineOptions);
				}
				
				if (firstLatLng != null)
				{
					addStartMarker(firstLatLng);
				}
				
				if (latLng != null)
				{
					// Centres on currentLatLng or the stored position, not on the last loaded
					// point.
					moveToLastLocation();
				}
			}
		}
	}
	
	@Override
	public void onStartPoint(LatLng latLng)
	{
		moveCamera(latLng);
		addStartMarker(latLng);
	}
	
	@Override
	public void onSegment(LatLng lastLatLng, LatLng latLng) 
	{
		// Called when a new stretch begins, so the running controls are shown again.
		pauseButton.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.GONE);
		myLocationButton.setVisibility(View.VISIBLE);
		
		// The dotted connector stays on the map, but the next assignment keeps only the new solid
		// line in routePolyline for onPointAdded to extend.
		routePolyline = aMap.addPolyline(new PolylineOptions()
				.color(Color.GRAY)
				.width(lineWidth)
				.setDottedLine(true)
				.add(lastLatLng, latLng)
			);
		
		routePolyline = aMap.addPolyline(new PolylineOptions()
				.width(lineWidth)
				.color(getResources().getColor(R.color.main_color))
				.add(latLng));
		
		aMap.invalidate();
	}
	
	@Override
	public void onRouteUpdated(RecordingSportsRoute route) 
	{
		int duration = route.duration;
		
		// Example: 3725 s gives hour 1, minute 2 and second 5, shown as "01:02:05". Because the
		// hour goes through HOUR_OF_DAY, the display wraps every 24 hours.
		int hour = duration / 3600;
		int minute = (duration - hour * 3600) / 60;
		int second = duration - hour * 3600 - minute * 60;
		
		Calendar calendar = Calendar.getInstance();
    	calendar.set(Calendar.HOUR_OF_DAY, hour);
    	calendar.set(Calendar.MINUTE, minute);
    	calendar.set(Calendar.SECOND, second);
    	String text = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());
    	
    	durationText.setText(text);
    	durationText2.setText(text);
	}
	
	@Override
	public void onLocation(BDLocation location)
	{
		SportsFragment.showGpsStatusFor(location, gpsText);
	}
	
	@Override
	public void onPointAdded(RecordingSportsRoute route, SportsRoutePoint point) 
	{
		logMessage("location changed");
		
		if (service == null)
		{
			logMessage("service is null, do nothing");
		}
		else if (route != null && point != null)
		{
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			
			location.setLatitude(point.latitude);
			location.setLongitude(point.longtitude);
			
			locationChangedListener.onLocationChanged(location);
			// Updated whether running or paused, so the locate button follows the latest fix; the
			// database copy is written only while running.
			currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

			if (service.getStatus() == 1)
			{
				logMessage("point.currentSpeed = " + point.currentSpeed);
				
				// Must run before speed and pace are read below.
				route.computeSpeed();
				
				// Speed is divided by 1000 and multiplied by 3600, so 2.5 shows as 9.0.
				speedText.setText(StringUtils.formatDecimal(route.speed / 1000 * 3600, 1));
				paceText.setText(SportsRouteActivity.formatPace(route.pace, "%d'%d''"));
				
				String mileage = StringUtils.formatDecimalTrimmed(route.mileage / 1000, 2, false);
				mileageText.setText(mileage);
				mileageText2.setText(mileage);
				
				double calorie = calorieForMileage(route.mileage);
				calorieText.setText(StringUtils.formatDecimal(calorie, 1));
				
				LatLng latLng = new LatLng(point.latitude, point.longtitude);
				// The list is read, extended and passed back through setPoints, which is what
				// redraws the line.
				List<LatLng> points = routePolyline.getPoints();
				points.add(latLng);
				routePolyline.setPoints(points);
				
				recentLocationDao.saveLocation(currentLatLng);
				moveCamera(latLng);
			}
			else
			{
				logMessage("running status is " + service.getStatus());
			}
			
			
			aMap.invalidate();
		}
	}
	
	private double calorieForMileage(double mileage)
	{
		return calculateCalorie(mileage, weight);
	}
	
	public static double calculateCalorie(double mileage, double weight)
	{
		// Example: 5000 mileage at weight 60 gives 5 × 60 × 1.036 = 310.8.
		return mileage / 1000 * weight * 1.036;
	}
	
	@Override
	public void activate(OnLocationChangedListener listener) 
	{ 
		logMessage("activate");
		locationChangedListener = listener; 
	}
	
	@Override
	public void deactivate() 
	{
		logMessage("deactive");
		locationChangedListener = null;
	}
	
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name) 
        {
        	logMessage("onServiceDisconnected");
        	// Android calls this only when the connection is lost unexpectedly, not on
        	// unbindService.
        	service.setListener(null);
        	service = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) 
        {
        	RecordSportsService service = ((RecordSportsService.LocalBinder)binder).getService();
        	
        	service.setListener(RecordSportsActivity.this);
        	RecordSportsActivity.this.service = service;
        	
        	// Location updates start as soon as the binding exists, before the delayed
        	// startService call.
        	service.startLocating();
        }
    };

	private void recenterMap() 
	{
		moveToLastLocation();
	}
	
	public void pauseRecording()
	{
		// A completed session can't be paused, so the screen just closes.
		if (service.getStatus() == 3)
		{
			finish();
		}
		else
		{
			pauseButton.setVisibility(View.GONE);
			pauseButtonParams.bottomMargin = pauseButtonDefaultMargin;
			pauseButton.requestLayout();
			bottomBar.setVisibility(View.VISIBLE);
			myLocationButton.setVisibility(View.GONE);
			
			// Status 2 means paused. The pause button's margin is reset here because the swipe
			// left it dragged down.
			service.setStatus(2);
		}
	}
	
	private void resumeRecording()
	{
		if (service.getStatus() == 3)
		{
			finish();
		}
		else
		{
			pauseButton.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.GONE);
			bottomBarParams.bottomMargin = bottomBarDefaultMargin;
			bottomBar.requestLayout();
			service.setStatus(1);
			myLocationButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void finishRecording()
	{
		if (service.getStatus() == 3)
		{
			finish();
		}
		else
		{
			NumberSoundPlayer.playSound(R.raw.sound_relax);
			SportsRoute route = service.getRoute();
			
			// The calorie value is stored on the route before saveRoute so that it is saved with
			// the route.
			route.calorie = calorieForMileage(route.mileage);
			service.saveRoute();
			service.setStatus(3);
			// The status is set to completed before the service is stopped; the binding itself is
			// released in onDestroy.
			stopService(serviceIntent);
			
			Intent intent = new Intent(this, SportsRouteActivity.class);
			
			// The summary screen gets the saved route's id and the isCreating flag.
			intent.putExtra("ROUTE_ID", route._id);
			intent.putExtra("isCreating", true);
			startActivity(intent);
			
			finish();
		}
	}
	
	private void confirmCompletion()
	{
		// Below 1000 mileage the user is asked first. Saving goes through finishRecording;
		// discarding marks the session completed and closes the screen without saveRoute.
		if (service.getRoute().mileage < 1000)
		{
			DialogUtils.showCustomDialog(this, "里程过短", "您本次运动里程过短，是否保存该运动记录？", "保存", "不保存",
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							finishRecording();
						}
					},
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							service.setStatus(3);
							stopService(serviceIntent);
							finish();
						}
					});
		}
		else
		{
			finishRecording();
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.ll_info:
			case R.id.btn_collapse:
				toggleInfo(v);
				break;
			case R.id.btn_mylocation:
				recenterMap();
				break;
			case R.id.btn_complete:
				confirmCompletion();
				break;
			case R.id.btn_resume:
				resumeRecording();
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is blocked while a session is running or paused. Before the service connects,
		// service is null and back works normally.
		if (service != null && service.getStatus() != 3)
		{
			DialogUtils.showToast(this, "您正在跑步，跑完后才能退出");
		}
		else
		{
			super.onBackPressed();
		}
	}
}
