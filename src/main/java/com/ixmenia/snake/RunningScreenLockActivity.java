/*
 * Shows a screen over the keyguard while a run is being recorded. It displays the clock and date;
 * the run's duration, distance, pace and status from RecordSportsService; and an unlock hint with
 * a sliding highlight. A rightward swipe closes it. onCreate calls startClock, which draws the
 * clock, registers the time broadcasts and the settings observer, binds the service and starts the
 * shimmer thread. The once-a-second info timer starts only after the service connects. onDestroy
 * undoes all of this: it unregisters, unbinds, removes every handler callback and stops the
 * shimmer loop.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.StringUtils;
import com.ixmenia.utils.ViewUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 当设备锁屏时显示的界面。
 */
public class RunningScreenLockActivity extends Activity implements View.OnTouchListener {

    /**
     * Created on the main thread with the activity. TimeTickReceiver and the running-info timer
     * post through it, so their updates run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Shared by updateTime and TimeTickReceiver, and replaced after a time-zone change.
     */
    private Calendar calendar;
    private String datePattern = "yyyy-MM-dd EEE";
    private TimeFormatHelper timeFormatHelper = new TimeFormatHelper();
    /**
     * Holds either "kk:mm" or "h:mm", chosen by updateTimeFormat from the system 24-hour setting.
     */
    private String timeFormat;

    TextView timeView;
    TextView amPmView;
    TextView dateView;
    TextView unlockView;
    TextView durationView;
    TextView mileageView;
    TextView paceView;
    TextView statusView;

    View rootLayout;

    private RecordSportsService recordService;
    private SportsRoute route;
    private ShimmerThread shimmerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_screen_lock);
        // FLAG_SHOW_WHEN_LOCKED puts the window above the lock screen, and FLAG_DISMISS_KEYGUARD
        // asks the system to dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        ViewUtils.setTransparentStatusBar(this);

        timeView = (TextView) findViewById(R.id.tv_time);
        amPmView = (TextView) findViewById(R.id.tv_am_pm);
        dateView = (TextView) findViewById(R.id.tv_date);
        unlockView = (TextView) findViewById(R.id.tv_unlock);
        durationView = (TextView) findViewById(R.id.tv_duration);
        mileageView = (TextView) findViewById(R.id.tv_mileage);
        paceView = (TextView) findViewById(R.id.tv_pace);
        statusView = (TextView) findViewById(R.id.tv_status);

        rootLayout = findViewById(R.id.rl_root);
        // onTouch moves the root view by changing these margins. The cast assumes the root's
        // parent is a RelativeLayout.
        layoutParams = (RelativeLayout.LayoutParams) rootLayout.getLayoutParams();

        rootLayout.setOnTouchListener(this);

        startClock();
    }

    private void startClock() {
        calendar = Calendar.getInstance();

        // The format is set first so that updateTime uses the right pattern and AM/PM visibility.
        // calendar must already exist for updateTime.
        updateTimeFormat();
        updateDate();
        updateTime();
        registerReceivers();

        serviceIntent = new Intent(this, RecordSportsService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The running-info timer waits
        // for onServiceConnected.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        shimmerThread = new ShimmerThread();
        // ShimmerThread reads unlockView in a field initializer, so it can only be built after the
        // views are found in onCreate.
        shimmerThread.start();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // While this is null, updateRunningInfo returns early, so timer ticks change nothing
            // on screen.
            recordService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast works only for the local binder returned by the service in this process.
            RecordSportsService.LocalBinder binder = (RecordSportsService.LocalBinder) service;
            recordService = binder.getService();

            startTimer();
        }
    };

    /**
     * First runs after 100 ms, then re-posts itself every 1000 ms on the main thread until
     * onDestroy removes it.
     */
    private void startTimer() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateRunningInfo();
                handler.postDelayed(this, 1000);
            }
        }, 100);
    }

    private void updateRunningInfo() {

        if (recordService == null)
            return;

        // The route is taken from the service once and kept, and each later tick redraws from its
        // current fields.
        if (route == null) {
            route = recordService.getRoute();
        }

        if (route == null)
            return;

        int totalSeconds = route.duration;

        // The total seconds are split into hours, minutes and seconds. For example, 3725 s gives
        // hour 1, minute 2 and second 5, so the "HH:mm:ss" text is "01:02:05".
        int hour = totalSeconds / 3600;
        int minute = (totalSeconds - hour * 3600) / 60;
        int second = totalSeconds - hour * 3600 - minute * 60;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        String time = new SimpleDateFormat("HH:mm:ss").format(calendar.getTime());

        durationView.setText(time);

        paceView.setText(SportsRouteActivity.formatPace(route.pace, "%d'%d''"));
        // mileage is divided by 1000 and shown with at most two decimals.
        mileageView.setText(StringUtils.formatDecimalTrimmed(route.mileage / 1000d, 2, false));

        int status = recordService.getStatus();

        // 1: running, 2: paused, anything else: stopped
        if (status == 1) {
            statusView.setText("正在跑步");
        } else if (status == 2) {
            statusView.setText("已暂停");
        } else {
            statusView.setText("已停止");
        }

    }

    private RelativeLayout.LayoutParams layoutParams;
    private float downX, rawX;
    private VelocityTracker velocityTracker;
    Intent serviceIntent;

    @Override
    protected void onDestroy() {
        unregisterReceivers();
        handler.removeCallbacksAndMessages(null);
        shimmerThread.running = false;
        super.onDestroy();
    }

    /**
     * Update time format due to system settings
     */
    private void updateTimeFormat() {
        timeFormat = DateFormat.is24HourFormat(this) ? "kk:mm" : "h:mm";
        timeFormatHelper.setAmPmVisible(timeFormat.equals("h:mm"));
    }

    /**
     * Update time text view
     */
    private void updateTime() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        CharSequence timeText = DateFormat.format(timeFormat, calendar);
        timeView.setText(timeText);
        // The label follows the calendar's current half of the day; it is visible only in 12-hour
        // mode.
        timeFormatHelper.setAmPmText(calendar.get(Calendar.AM_PM) == Calendar.AM);
    }

    /**
     * Update date text view
     */
    private void updateDate() {
        // Formats the current time directly, not the shared calendar.
        CharSequence dateText = DateFormat.format(datePattern, new Date());
        dateView.setText(dateText);
    }

    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            // The observer is built on the main thread from onCreate, so onChange is delivered on
            // the UI thread.
            super(new Handler());
        }

        /**
         * Runs for any change under Settings.System, because the observer is registered with
         * descendants included. It re-reads the 24-hour setting each time.
         */
        public void onChange(boolean selfChange) {
            updateTimeFormat();
            updateTime();
        }
    };

    public SettingsObserver settingsObserver;
    private BroadcastReceiver timeReceiver;

    class TimeFormatHelper {
        private String amLabel;
        private String pmLabel;

        TimeFormatHelper() {
            // Uses the default locale's labels: index 0 is AM and index 1 is PM.
            String[] ampm = new DateFormatSymbols().getAmPmStrings();
            amLabel = ampm[0];
            pmLabel = ampm[1];
        }

        void setAmPmVisible(boolean value) {
            amPmView.setVisibility(value ? View.VISIBLE : View.GONE);
        }

        void setAmPmText(boolean isAm) {
            amPmView.setText(isAm ? amLabel : pmLabel);
        }
    }

    class TimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // TIMEZONE_CHANGED replaces the calendar so the new default zone applies. Each action
            // redraws the time and the date, which changes at midnight.
            final boolean timezoneChanged = intent.getAction().equals("android.intent.action.TIMEZONE_CHANGED");
            handler.post(new Runnable() {
                public void run() {
                    if (timezoneChanged)
                        calendar = Calendar.getInstance();
                    updateTime();
                    updateDate();
                }
            });
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event is added before the velocity is read, so the tracker always exists when
        // getSwipeVelocity runs, even on ACTION_DOWN.
        trackVelocity(event);

        rawX = event.getRawX();

        // This is computed before the switch, so on ACTION_DOWN it uses the previous downX; that
        // branch ignores it.
        int scrollX = (int) (rawX - downX);
        // computeCurrentVelocity(1000) gives pixels per second, and the absolute value is used.
        int scrollVelocity = getSwipeVelocity();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                // Closing needs a rightward drag of more than 150 px and a speed above 200 px/s. A
                // 200 px drag at 150 px/s snaps back instead.
                if (scrollX > 150 && scrollVelocity > 200) {
                    finish();
                } else {
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                    rootLayout.requestLayout();
                }
                // The tracker is freed after each gesture, and the next event obtains a new one.
                recycleVelocity();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only rightward drags move the view. A negative right margin equal to the left
                // one keeps the width while the view shifts.
                if (scrollX >= 0) {
                    layoutParams.leftMargin = scrollX;
                    layoutParams.rightMargin = -scrollX;
                    rootLayout.requestLayout();
                }
                break;
        }

        // Consumes every touch, so the root view receives the whole gesture.
        return true;
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void recycleVelocity() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    private int getSwipeVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            // Back and Menu are not passed to super and return false, so the activity's default
            // key handling never sees them.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_HOME:
                finish();
                result = super.onKeyDown(keyCode, event);
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }


        return result;
    }

    public void registerReceivers() {
        // The null checks make a second call register nothing new.
        if (timeReceiver == null) {
            timeReceiver = new TimeTickReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.TIME_TICK");
            intentFilter.addAction("android.intent.action.TIME_SET");
            intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED");
            registerReceiver(timeReceiver, intentFilter);
        }

        if (settingsObserver == null) {
            settingsObserver = new SettingsObserver();
            // true also delivers changes for URIs below Settings.System.CONTENT_URI.
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        }
    }

    public void unregisterReceivers() {
        if (timeReceiver != null)
            unregisterReceiver(timeReceiver);

        if (settingsObserver != null)
            getContentResolver().unregisterContentObserver(settingsObserver);

        if (serviceConnection != null) {
            // This pairs with bindService in startClock.
            unbindService(serviceConnection);
        }

        // The fields are cleared so that registerReceivers would register fresh instances.
        settingsObserver = null;
        timeReceiver = null;
    }

    class ShimmerThread extends Thread {
        private int sleepInterval = 100;
        int highlightLength = 3;
        int spanStart = 0;
        int spanEnd = highlightLength;
        /**
         * Read once when the thread is built. The highlight only re-spans the same text, so the
         * length stays the same.
         */
        int textLength = unlockView.getText().length();

        /**
         * Cleared in onDestroy, which ends the loop.
         */
        volatile boolean running = true;

        public ShimmerThread() {
        }

        @Override
        public void run() {
            super.run();

            while (running) {
                try {
                    // The sleep runs on this background thread; only the span update is posted to
                    // the UI thread.
                    Thread.sleep(sleepInterval);

                    RunningScreenLockActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Spannable span = new SpannableString(unlockView.getText().toString());
                            // Paints the characters from spanStart up to, but not including,
                            // spanEnd in white.
                            span.setSpan(new ForegroundColorSpan(Color.WHITE), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            unlockView.setText(span);

                            // Worked example with a 5-character hint: the windows are (0,3),
                            // (1,4), (2,5), (3,5) and (4,5). Then spanStart wraps to 0 and the
                            // window resets to (0,3), so the highlight shrinks at the end before
                            // restarting.
                            spanStart++;
                            spanEnd++;
                            spanEnd = spanEnd % (textLength + highlightLength);
                            spanStart = spanStart % textLength;

                            if (spanStart == 0) {
                                spanEnd = highlightLength;
                                spanStart = 0;
                            }

                            if (spanEnd > textLength) {
                                spanEnd = textLength;
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, is printed, and the loop goes
                    // on while running is true.
                    e.printStackTrace();
                }
            }
        }
    }
}
