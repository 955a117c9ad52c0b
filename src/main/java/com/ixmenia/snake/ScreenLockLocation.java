/*
 * Keeps location updates running while the screen is locked. A partial wake lock keeps the CPU
 * awake, and a repeating alarm broadcast restarts the service's location client once a minute.
 * start acquires the lock, registers a receiver on the application context for a private action
 * and schedules the alarm. stop unregisters the receiver and cancels the alarm but leaves the lock
 * held; releaseWakeLock drops it.
 */
package com.ixmenia.snake;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.ixmenia.location.LocationService;

/**
 * 锁屏后定位。
 */
class ScreenLockLocation {

    private AlarmManager alarmManager = null;
    private TimerReceiver timerReceiver = null;
    private PendingIntent pendingIntent = null;

    private Context appContext = null;

    private String timerAction = "com.ixmenia.snake.recordsports.timer";

    private PowerManager.WakeLock wakeLock = null;

    private RecordSportsService recordService;

    public ScreenLockLocation(RecordSportsService recordService) {
        this.recordService = recordService;
        this.appContext = recordService.getApplicationContext();
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationWackLock");
        // The lock is not reference-counted, so the repeated acquire calls in start and on each
        // alarm are all undone by a single release.
        wakeLock.setReferenceCounted(false);
    }

    public void start () {
        wakeLock.acquire();

        alarmManager = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
        timerReceiver = new TimerReceiver();
        appContext.registerReceiver(timerReceiver, new IntentFilter(timerAction));

        // 启动Receiver的PendingIntent对象
        // 类似于Intent，用于执行某个动作，但是它是在将来某个条件成立时执行
        Intent i = new Intent(timerAction);
        // The same action and request code 0 always map to the same PendingIntent, so cancel in
        // stop removes this alarm.
        pendingIntent = PendingIntent.getBroadcast(appContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // A trigger time of 0 elapsed ms is already past, so the first broadcast fires at once,
        // then every 60,000 ms; ELAPSED_REALTIME_WAKEUP wakes the device for it.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP
                , 0, 1000 * 60, pendingIntent);
    }

    public void stop() {

        appContext.unregisterReceiver(timerReceiver);
        alarmManager.cancel (pendingIntent);
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recordService != null) {
                LocationService locationService = recordService.locationClient;
                // Only a client that reports itself started is restarted, and the wake lock is
                // re-acquired each time before starting it.
                if (locationService != null && locationService.isStarted()) {
                    wakeLock.acquire();
                    locationService.start();
                }
            }
        }
    }
}
