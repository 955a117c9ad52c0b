/*
 * Records a run as a started and bound service. onStartCommand loads or creates the in-progress
 * route and its points from the recording tables, restores the clock and shows a foreground
 * notification; a new route is switched straight to running. Fixes reach onLocationReceived once
 * startLocating has run, and those passing the accuracy, distance and speed filters add mileage,
 * extend per-kilometre splits and are saved as points. Run time is SystemClock.elapsedRealtime
 * minus baseElapsed and the accumulated paused milliseconds, refreshed every 200 ms by the ticker.
 * setStatus drives the transitions, and saveRoute has to run before stopping, which clears the
 * recording data.
 */
package com.ixmenia.snake;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.baidu.location.BDLocation;
import com.ixmenia.location.LocationCallback;
import com.ixmenia.location.LocationService;
import com.ixmenia.location.LocationServices;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.BackupSqliteHelper;
import com.ixmenia.snake.db.RecordingRouteDao;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.db.SportsRoutePointDbHelper;
import com.ixmenia.snake.entities.RecordingSportsRoute;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.SportsRoutePoint;
import com.ixmenia.snake.entities.User;
import com.ixmenia.utils.LocationUtils;
import com.ixmenia.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordSportsService extends Service implements LocationCallback {

  /**
   * Gates every spoken cue: the pause and resume sounds in setStatus and the kilometre
   * announcements in announceKm.
   */
  private boolean voiceEnabled = true;
  /**
   * Per-kilometre splits; once running has begun the last entry is the kilometre in progress, and
   * the list is serialized into the route when it changes.
   */
  private List<SportsRoute.Km> kms = new ArrayList<>();

  /**
   * Null until the first onStartCommand and again after reset; getStatus reports a null route as
   * stopped.
   */
  private RecordingSportsRoute route;
  /**
   * lastLatLng is the latest fix that was not filtered out, prevLatLng the one before it while
   * running, and pauseLatLng the position at the last pause, used to draw the gap segment on
   * resume.
   */
  private LatLng startLatLng, lastLatLng, prevLatLng, pauseLatLng;
  private SportsRoutePoint lastPoint;
  /**
   * Set when a route that was running is restored after a restart; the next usable fix clears it
   * and resumes recording.
   */
  private boolean resumePending = false;
  /**
   * Both are SystemClock.elapsedRealtime readings: baseElapsed is the clock's zero for the run,
   * pauseElapsed the moment the current pause began, or 0 when not paused.
   */
  private long baseElapsed, pauseElapsed;
  /**
   * lastTickSeconds is the route duration at the last saved point, the base for seconds between
   * points; notificationId is the startId of the start that loaded the route.
   */
  private int lastTickSeconds, notificationId;

  private SportsRouteDao routeStore;
  private RecordingRouteDao recordingRouteDao;
  private SportsRoutePointDbHelper pointDao;

  /**
   * Every call site checks this for null, so the service records without a listener.
   */
  private ServiceListener listener;

  /**
   * Callbacks for a bound screen: raw fixes, accepted points, the start marker, the line bridging
   * a pause, per-second route updates and a full reload of stored points.
   */
  public static interface ServiceListener {
    void onRouteUpdated(RecordingSportsRoute route);

    void onLocation(BDLocation location);

    void onPointAdded(RecordingSportsRoute route, SportsRoutePoint point);

    void onStartPoint(LatLng latLng);

    void onSegment(LatLng from, LatLng to);

    void onRouteLoaded(RecordingSportsRoute route, List<SportsRoutePoint> points);
  }

  /**
   * Handed out by onBind so a client in the same process can call the service's methods directly.
   */
  public class LocalBinder extends Binder {
    public RecordSportsService getService() {
      return RecordSportsService.this;
    }
  }

  /**
   * ticking keeps the 200 ms ticker loop alive; updating stops updateDuration from running inside
   * itself.
   */
  private boolean ticking = false, updating = false;

  /**
   * Registers the quit, stop and screen receivers, which release unregisters, opens the DAOs and
   * initializes the sound player before any start command arrives.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    IntentFilter in = new IntentFilter();
    in.addAction("MAIN_ACTIVITY_QUIT");
    quitReceiver = new MainQuitReceiver();
    registerReceiver(quitReceiver, in);


    IntentFilter in1 = new IntentFilter();
    in1.addAction("ACTION_STOP_RUNNING_RECORD");
    stopReceiver = new StopRecordReceiver();
    registerReceiver(stopReceiver, in1);

    IntentFilter in2 = new IntentFilter();
    in2.addAction(Intent.ACTION_SCREEN_ON);
    in2.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(screenReceiver, in2);

    routeStore = AppDatabaseHelper.getInstance(this).getSportsRouteDao();
    recordingRouteDao = AppDatabaseHelper.getInstance(this).getRecordingRouteDao();
    pointDao = new SportsRoutePointDbHelper(this);

    NumberSoundPlayer.init(this);
  }

  MainQuitReceiver quitReceiver;
  StopRecordReceiver stopReceiver;

  /**
   * Reopens SplashActivity when the main activity broadcasts that it is quitting.
   */
  private class MainQuitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("MAIN_ACTIVITY_QUIT".equals(action)) {
        context.startActivity(SplashActivity.createIntent(context));
      }
    }
  }


  /**
   * Stops recording from outside: status 3 discards the recording tables and releases resources,
   * then the service stops itself, and onDestroy finds no route and does not restart.
   */
  private class StopRecordReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("ACTION_STOP_RUNNING_RECORD".equals(action)) {
        setStatus(3);
        stopSelf();
      }
    }
  }


  private ScreenLockLocation screenLock;

  /**
   * Starts the screen-lock location helper and promotes the service to the foreground with an
   * ongoing notification that opens the launcher activity, using Notification.Builder from API 16
   * and the older constructor below it.
   */
  @SuppressLint("NewApi")
  private void showNotification() {

    screenLock = new ScreenLockLocation(this);
    screenLock.start();

    Intent notificationIntent = new Intent(this, SplashActivity.class);
    notificationIntent.setAction(Intent.ACTION_MAIN);
    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    Notification notification;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      Notification.Builder build = new Notification.Builder(this)
        .setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.umeng_push_notification_default_large_icon))
        .setAutoCancel(false)
          .setContentTitle(getResources().getString(R.string.app_name))
          .setContentText("正在跑步").setContentIntent(intent);
      notification = build.build();
    } else {
      notification = new Notification(R.mipmap.ic_launcher, null,
        0); // 第一个参数为图标
      notification.setLatestEventInfo(this, getResources().getString(R.string.app_name), "正在跑步", intent);
    }
    // Ongoing, no-clear and foreground flags keep the notification from being swiped away while
    // recording.
    notification.flags = Notification.FLAG_ONGOING_EVENT;
    notification.flags |= Notification.FLAG_NO_CLEAR;
    notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

    this.startForeground(notificationId, notification);
  }

  // route status: 1 running, 2 paused, 3 stopped
  public void setStatus(int status) {
    // Setting the current status again is a no-op, so repeated broadcasts do not replay sounds or
    // clear data twice.
    if (route.status != status) {
      int prevStatus = route.status;
      route.status = status;
      if (status == 1) {
        // Resuming from a pause: the listener bridges the pause position to the latest fix, and
        // the last point gets a new routeIndex with locationIndex 0, so points after the pause
        // form a new segment.
        if (prevStatus == 2) {
          if (listener != null)
            listener.onSegment(pauseLatLng, lastLatLng);
          if (voiceEnabled) NumberSoundPlayer.playSound(R.raw.sound_sports_resume);
          if (lastPoint != null) {
            lastPoint.routeIndex++;
            lastPoint.locationIndex = 0;
            pointDao.savePoint(lastPoint);
          }
        }
        // Also reached from stopped for a fresh route; startTicker adds the pause just ended to
        // pausedMillseconds.
        startTicker();
      } else {
        // Pausing and stopping both freeze the clock and remember where it happened.
        pauseLatLng = lastLatLng;
        markPaused();
        if (status == 3) {
          // Clears the recording tables and, through release, the route itself, so saveRoute has
          // to be called before this.
          recordingRouteDao.clearRecordingRoutes();
          pointDao.clearPoints();
          release();
          cancelAlarm(this, RecordSportsService.class);
        } else {
          if (status == 2) {
            if (voiceEnabled) NumberSoundPlayer.playSound(R.raw.sound_sports_paused);
            // Persists the route with pausedTime, which onStartCommand uses to rebuild the pause
            // if the process is restarted.
            recordingRouteDao.saveRecordingRoute(route);
          }

        }

      }
    }
  }

  public int getStatus() {
    // A service with no loaded route counts as stopped.
    return route != null ? route.status : 3;
  }

  public boolean isVoiceEnabled() {
    return voiceEnabled;
  }

  public void setVoiceEnabled(boolean enable) {
    this.voiceEnabled = enable;
  }

  public void setListener(ServiceListener listener) {
    this.listener = listener;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent; it is handled like a start without an action.
    String action = intent != null ? intent.getAction() : "";
    // An alarm wake-up changes nothing while the route is still in memory.
    if ("ACTION_START_BY_ALARMMANAGER".equals(action) && (route != null)) {
      return START_STICKY;
    }
    notificationId = startId;

    // Points are read first because both restoring a running route and the listener reload need
    // them.
    List<SportsRoutePoint> points = pointDao.getAllPoints();
    // Only the first start in a process loads state; later starts just re-sync the listener.
    if (route == null) {
      route = recordingRouteDao.getRecordingRoute();
      if (route == null) {
        route = new RecordingSportsRoute();
        // Created as stopped so the status check at the end switches it to running through
        // setStatus, which starts the ticker.
        route.status = 3;
        route.startTime = new Date();
        long millisFromServer = com.ixmenia.api.ApiClient.firstTimeDiff();
        // The start time is shifted by the server clock difference from ApiClient.firstTimeDiff.
        route.startTime = new Date(millisFromServer + route.startTime.getTime());
        // Drops points left by an earlier recording before saving the empty route.
        pointDao.clearPoints();
        recordingRouteDao.saveRecordingRoute(route);
      } else {
        long nowMillseconds = new Date().getTime();
        if (route.status == 2) {
          // Rebuilds the pause in elapsed-realtime terms: the wall-clock time since pausedTime is
          // subtracted from now, and baseElapsed is chosen so the duration formula gives
          // route.duration at the pause; e.g. duration 600 s, 20,000 paused ms and pauseElapsed
          // 1,000,000 give baseElapsed 380,000.
          pauseElapsed = SystemClock.elapsedRealtime() - (nowMillseconds - route.pausedTime);
          baseElapsed = pauseElapsed - route.duration * 1000 - route.pausedMillseconds;
        }

        if (route.status == 1) {
          // A route that was running when the process died resumes from the last stored point's
          // duration, so time after that point is not counted.
          if (points.size() > 0) {
            SportsRoutePoint lastPoint = points.get(points.size() - 1);
            route.duration = lastPoint.duration;
          }
          baseElapsed = SystemClock.elapsedRealtime() - route.duration * 1000;
          route.pausedMillseconds = 0;
          route.pausedTime = 0;
          pauseElapsed = 0;

          // Kept paused until the next usable fix; startTicker then adds the wait since
          // pauseElapsed to pausedMillseconds, keeping it out of the run time.
          route.status = 2;
          resumePending = true;
          pauseElapsed = SystemClock.elapsedRealtime();
        }
      }
      // Splits and the notification are restored only when the route is first loaded.
      kms = route.deserializeKms();
      showNotification();
    }
    // Without a listener the start, last and pause positions stay null; with one they are filled
    // once from the stored points, and the listener redraws all points.
    if (listener != null) {
      if (points.size() > 0) {
        if (startLatLng == null) {
          SportsRoutePoint point = points.get(0);
          startLatLng = new LatLng(point.latitude, point.longtitude);
        }
        if (lastPoint == null) {
          lastPoint = points.get(points.size() - 1);
          lastLatLng = new LatLng(lastPoint.latitude, lastPoint.longtitude);
        }
        if (pauseLatLng == null) pauseLatLng = lastLatLng;
      }
      listener.onRouteLoaded(route, points);
    }
    // A freshly created route starts running at once; a restored paused route stays paused.
    if (route.status == 3) setStatus(1);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // A route still running or paused makes the service start itself again with a "restart" extra
    // before releasing, so recording continues in a new instance.
    if (route != null && (route.status == 2 || route.status == 1)) {
      Intent service = new Intent(this, RecordSportsService.class);
      service.putExtra("restart", true);
      startService(service);
    }
    release();
  }

  public List<SportsRoute.Km> getKms() {
    // Returns the list itself, so callers see splits added to it later.
    return kms;
  }


  public SportsRoute getRoute() {
    return route;
  }


  /**
   * Archives the finished route: fills identifiers and cheating flags, computes speeds, stores
   * splits, copies the point database into a per-route database named by getPointDatabaseName and
   * saves the route with both ids reset to 0.
   */
  public void saveRoute() {
    // The client id is generated once, so saving again reuses it.
    if (StringUtils.isEmpty(route.clientId)) route.clientId = StringUtils.generateUuid();
    route.gpsCheating = pointDao.isTrackDegenerate();
    route.gpsMock = LocationUtils.isMockLocationEnabled(this);
    route.computeSpeed();
    route.serializeKms(getKms());
    route.submitStatus = 1;
    route.id = 0;
    BackupSqliteHelper bk = new BackupSqliteHelper(this, route.getPointDatabaseName());
    // A failed copy is only logged; the route is still saved.
    try {
      bk.copyDatabaseFrom(pointDao.getFilePath());
    } catch (IOException e) {
      e.printStackTrace();
    }
    route._id = 0;
    final User user = UserManager.getLoggedInUser(this);
    // Without a logged-in user the userId is left unchanged.
    if (user != null) route.userId = user.id;
    routeStore.saveRoute(route);
  }

  /**
   * Clears in-memory run state, stops the ticker and screen lock helper and leaves the foreground,
   * but keeps the receivers and the location client.
   */
  public void reset() {
    route = null;
    lastPoint = null;
    startLatLng = null;
    prevLatLng = pauseLatLng = lastLatLng = null;
    lastTickSeconds = 0;
    // With route already null this only stops the ticker and sets pauseElapsed, which the next
    // step zeroes.
    markPaused();
    // The next run starts its own clock in startTicker.
    baseElapsed = pauseElapsed = 0;
    // The next run's showNotification starts a new screen lock helper.
    if (screenLock != null) {
      screenLock.stop();
      screenLock.releaseWakeLock();
      screenLock = null;
    }
    // Also removes the ongoing notification.
    stopForeground(true);
  }

  /**
   * Full teardown used on stop and destroy: reset plus detaching the location client,
   * unregistering each receiver and releasing the sound player; nulled fields make a repeat call
   * skip the unregister steps.
   */
  private void release() {
    reset();
    if (locationClient != null) {
      locationClient.removeCallback(this);
      locationClient.stop();
      locationClient = null;
    }
    if (quitReceiver != null) {
      unregisterReceiver(quitReceiver);
      quitReceiver = null;
    }

    if (stopReceiver != null) {
      unregisterReceiver(stopReceiver);
      stopReceiver = null;
    }

    if (screenReceiver != null) {
      unregisterReceiver(screenReceiver);
      screenReceiver = null;
    }
    NumberSoundPlayer.release();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder, all pointing to this instance.
    return new LocalBinder();
  }


  /**
   * Speaks a duration in seconds as hours, minutes and seconds, leaving hours out when zero; e.g.
   * 3725 s gives 1 hour, 2 minute, 5 second.
   */
  private void addDurationSounds(List<Integer> sounds, int duration) {
    int hour = duration / 3600;
    int min = (duration - hour * 3600) / 60;
    int second = duration - hour * 3600 - min * 60;
    if (hour > 0) {
      addNumberSounds(sounds, hour, true);
      sounds.add(R.raw.sound_hour);
    }
    addNumberSounds(sounds, min, false);
    sounds.add(R.raw.sound_minute);
    addNumberSounds(sounds, second, true);
    sounds.add(R.raw.sound_second);
  }

  /**
   * Speaks the hundreds digit with a hundred sound, then the remainder, adding a zero sound when
   * the remainder is a single digit after hundreds; e.g. 105 gives 1, hundred, 0, 5, while 42
   * gives getSoundResId(42) alone.
   */
  private void addNumberSounds(List<Integer> sounds, int number, boolean withZero) {
    int hundred = number / 100;
    number = number - hundred * 100;
    if (hundred > 0 && hundred < 100) {
      sounds.add(NumberSoundPlayer.getSoundResId(hundred));
      sounds.add(R.raw.sound_number_hundred);
    }
    if ((number < 10) && hundred > 0) sounds.add(R.raw.sound_number_0);
    sounds.add(NumberSoundPlayer.getSoundResId(number));
  }


  /**
   * Speaks only when the last split is completed, which is why onLocationReceived calls it right
   * after marking a kilometre complete and before appending the next: the kilometre number and
   * total time, then the split's pace past the first kilometre.
   */
  public void announceKm() {
    if (!voiceEnabled || kms.size() == 0) return;
    SportsRoute.Km km = kms.get(kms.size() - 1);

    if (km.completed == 0) return;
    List<Integer> sounds = new ArrayList<>();
    sounds.add(R.raw.sound_dingdong);
    sounds.add(R.raw.sound_have_run);
    addNumberSounds(sounds, km.num, false);
    sounds.add(R.raw.sound_km);
    sounds.add(R.raw.sound_cost_hour);
    addDurationSounds(sounds, route.duration);
    if (km.num > 1 && kms.size() > 1 && km.pace < Integer.MAX_VALUE) {
      sounds.add(R.raw.sound_last_km);
      sounds.add(R.raw.sound_cost_hour);
      addDurationSounds(sounds, (int) km.pace);
      if (km.pace < 180 || km.pace <= 660) {
      }
    }
    NumberSoundPlayer.playSequence(sounds);
  }


  @Override
  public void onLocationReceived(BDLocation loc) {
    // The listener sees every fix, even when stopped or too weak to record.
    if (listener != null) listener.onLocation(loc);
    if (getStatus() == 3) return;
    LocationUtils.LocationAccuracy accuracy = LocationUtils.getLocationAccuracy(loc);
    if (accuracy == LocationUtils.LocationAccuracy.WEAK) return;
    final SportsRoutePoint point = new SportsRoutePoint();
    point.latitude = loc.getLatitude();
    point.longtitude = loc.getLongitude();
    point.accuracy = loc.getRadius();
    // New points inherit the previous point's mileage, speed and pace, so a fix saved without a
    // speed update keeps the last values.
    point.duration = route.duration;
    point.timeStamp = new Date().getTime();
    // locationIndex counts fixes within the current segment; routeIndex names the segment and
    // changes only on resume.
    if (lastPoint != null) {
      point.locationIndex = lastPoint.locationIndex + 1;
      point.routeIndex = lastPoint.routeIndex;
      point.mileage = lastPoint.mileage;
      point.aveSpeed = lastPoint.aveSpeed;
      point.currentSpeed = lastPoint.currentSpeed;
      point.pace = lastPoint.pace;

      point.latitudeDiff = point.latitude - lastPoint.latitude;
      point.longtitudeDiff = point.longtitude - lastPoint.longtitude;
    }
    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
    // Paused fixes skip this block: they are not saved but still become the last position and
    // point.
    boolean running = route.status == 1;
    if (running) {
      // The clock is advanced first so the point and the speed calculation use the current second.
      updateDuration();
      point.duration = route.duration;
      prevLatLng = lastLatLng;
      float distance = 0;
      if (prevLatLng != null) {
        distance = AMapUtils.calculateLineDistance(prevLatLng, latLng);
        // Fixes under 10 m from the last accepted one are dropped without moving lastLatLng, so
        // slow movement adds up until it passes 10 m; the first running fix has no previous one
        // and counts 0 m.
        if (distance < 10) return;
      }
      // Speed is only checked when at least one second passed since the last saved point;
      // otherwise the fix is accepted unchecked.
      int secondsBetween = route.duration - lastTickSeconds;
      double currSpeed = 0;
      if (secondsBetween > 0) {
        // Location speed is taken as km/h and converted to m/s, e.g. 18 km/h gives 5 m/s; when it
        // is not positive, distance over elapsed seconds is used instead.
        double speedFromGps = loc.getSpeed();
        double computedSpeed = point.computedSpeed = distance / secondsBetween;
        double speed = speedFromGps;
        if (speedFromGps <= 0) speed = computedSpeed;
        else speed = speedFromGps * 1000 / 3600;
        // The larger of the two speeds is tested, e.g. 30 m in 2 s is 15 m/s, so a non-strong fix
        // is dropped even if its reported speed is lower.
        double higherSpeed = speed < computedSpeed ? computedSpeed : speed;
        currSpeed = speed;
        // drop points implying an implausible speed in m/s
        if ((accuracy == LocationUtils.LocationAccuracy.STRONG && higherSpeed > 40) || (accuracy != LocationUtils.LocationAccuracy.STRONG && higherSpeed > 11))
          return;
      }
      route.mileage += distance;
      route.locationChanged = true;
      point.mileage = route.mileage;
      SportsRoute.Km currKm;
      // The first accepted running fix opens kilometre 1.
      if (kms.size() == 0) {
        currKm = new SportsRoute.Km();
        currKm.num = 1;
        currKm.startSeconds = route.duration;
        currKm.startMileage = 0;
        kms.add(currKm);
        route.kmsChanged = true;
      } else {
        currKm = kms.get(kms.size() - 1);
      }
      currKm.endMileage = route.mileage;
      currKm.endSeconds = route.duration;
      // A split completes once mileage exceeds num × 1000 m; e.g. kilometre 1 ending at 1003 m
      // after 300 s gets speed 3.34 m/s and pace round(300000 / 1003) = 299 s, and the next split
      // is number 2 starting at 1003 m.
      if (route.mileage / 1000 > currKm.num) {
        currKm.completed = 1;
        double kmDistance = route.mileage - currKm.startMileage;
        int kmSeconds = route.duration - currKm.startSeconds;
        if (kmSeconds > 0) {
          currKm.speed = kmDistance / kmSeconds;
          if (kmDistance > 0) currKm.pace = Math.round(kmSeconds * 1000 / kmDistance);
        }

        announceKm();

        currKm = new SportsRoute.Km();
        // The next number comes from the mileage, so a jump over two boundaries skips a number.
        currKm.num = (int) route.mileage / 1000 + 1;
        currKm.startSeconds = route.duration;
        currKm.startMileage = route.mileage;
        kms.add(currKm);
        route.kmsChanged = true;
      }
      // Point pace is seconds per kilometre from the current speed, e.g. 4 m/s gives 250; the
      // split's running average is measured from its nominal start at (num − 1) × 1000 m and
      // copied to the point as aveSpeed.
      if (secondsBetween > 0) {
        point.currentSpeed = currSpeed;
        if (currSpeed > 0) {
          point.pace = (int) (1000 / currSpeed);
        } else {
          point.pace = 0;
        }
        double kmDistance = route.mileage - (currKm.num - 1) * 1000;
        int kmSeconds = route.duration - currKm.startSeconds;
        if (kmSeconds > 0) {
          currKm.speed = kmDistance / kmSeconds;
          if (kmDistance > 0) currKm.pace = Math.round(kmSeconds * 1000 / kmDistance);
          point.aveSpeed = currKm.speed;
        }
      }
      pointDao.savePoint(point);
      // Saved points set the base for the next point's elapsed seconds.
      lastTickSeconds = route.duration;

      // The first saved running point becomes the start marker.
      if (startLatLng == null) {
        startLatLng = latLng;
        if (listener != null) {
          listener.onStartPoint(latLng);
        }
      }
    }
    // Every fix that gets this far moves the last position and point, running or not.
    lastLatLng = latLng;
    lastPoint = point;
    if (listener != null) {
      listener.onPointAdded(route, point);
    }
    // A restored running route resumes on its first usable fix; that fix was handled as paused, so
    // it only sets the position.
    if (resumePending) {
      resumePending = false;
      setStatus(1);
    }
  }


  /**
   * Built on the first screen event and reused.
   */
  private Intent lockIntent = null;
  /**
   * Brings up the running lock screen: after 500 ms when the screen turns off, and at once when it
   * turns on unless a call is ringing or in progress.
   */
  private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

        if (null == lockIntent) {
          lockIntent = new Intent(RecordSportsService.this, RunningScreenLockActivity.class);
          lockIntent.putExtra("s", "1");
          lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
          Runnable mRunnable = new Runnable() {
            public void run() {

              startActivity(lockIntent);
            }
          };
          Handler handler = new Handler();
          handler.postDelayed(mRunnable, 500);

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
          TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
          if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            startActivity(lockIntent);
          }
        }


      }
    }
  };


  /**
   * Starts or resumes the clock: baseElapsed 0 means a new run starting now, and a pending
   * pauseElapsed is added to pausedMillseconds, e.g. paused at 500,000 ms and resumed at 530,000
   * adds 30,000.
   */
  private void startTicker() {
    // Speed after a resume is measured from this second, not from before the pause.
    lastTickSeconds = route.duration;
    ticking = true;
    long nowMillseconds = SystemClock.elapsedRealtime();
    if (baseElapsed == 0) baseElapsed = nowMillseconds;
    if (pauseElapsed > 0) {
      route.pausedMillseconds += nowMillseconds - pauseElapsed;
      pauseElapsed = 0;
      route.pausedTime = 0;
    }
    final Handler handler = new Handler();
    // The loop re-posts itself every 200 ms until markPaused clears ticking.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (ticking) {
          updateDuration();
          handler.postDelayed(this, 200);
        }
      }
    }, 200);

  }

  /**
   * Records the pause on both clocks: elapsedRealtime for this process and wall-clock pausedTime,
   * which survives a restart.
   */
  private void markPaused() {
    ticking = false;
    pauseElapsed = SystemClock.elapsedRealtime();
    if (route != null) route.pausedTime = new Date().getTime();
  }

  /**
   * Derives whole seconds of run time from elapsedRealtime minus baseElapsed and
   * pausedMillseconds, and acts only when the second advances, so duration never goes backwards.
   */
  private void updateDuration() {
    if (updating) return;
    if (route == null) return;
    updating = true;
    long nowMillseconds = SystemClock.elapsedRealtime();
    long duration = (nowMillseconds - route.pausedMillseconds - baseElapsed) / 1000;
    if (duration > route.duration) {
      try {
        route.duration = (int) duration;
        // Runs once per new second: the listener is told, and the route is saved when its splits
        // changed, re-serializing them, or on the 30-second mark.
        if (listener != null) listener.onRouteUpdated(route);
        boolean commit = false;
        if (route.kmsChanged) {
          route.serializeKms(kms);
          route.kmsChanged = false;
          commit = true;
        }
        // persist the route every 30 seconds
        if (route.duration > 0 && route.duration % 30 == 0) {
          commit = true;
        }
        if (commit) recordingRouteDao.saveRecordingRoute(route);
      } catch (Exception ignored) {

      }
    }
    // Reset whatever happened above, since exceptions there are swallowed.
    updating = false;
  }

  /**
   * Fixes only arrive after this; the client is created once with the application context and this
   * service as callback, and start is called on every invocation.
   */
  public void startLocating() {
    if (locationClient == null) {
      locationClient = LocationServices.create();
      locationClient.setContext(getApplicationContext());
      locationClient.setCallback(this);
    }
    locationClient.start();
  }

  /**
   * Cancels an alarm set with an equal PendingIntent: same class, ACTION_START_BY_ALARMMANAGER
   * action and request code 0; failures are ignored.
   */
  public static void cancelAlarm(Context mContext, Class<?> cls) {
    try {
      AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      Intent intent = new Intent(mContext, cls);
      intent.setAction("ACTION_START_BY_ALARMMANAGER");
      PendingIntent alarmSender = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      am.cancel(alarmSender);
    } catch (Exception ignored) {
    }
  }

  /**
   * Created by startLocating; release removes the callback, stops it and sets it to null.
   */
  public LocationService locationClient = null;

}
