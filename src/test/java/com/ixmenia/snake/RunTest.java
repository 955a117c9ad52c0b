/*
 * Exercises run recording end to end under Robolectric: a real RecordSportsService is created and
 * bound to RecordSportsActivity, simulated GPS fixes are fed through the shadow LocationManager
 * while the main looper's clock advances, and the screen's mileage and duration text is checked.
 * Finishing a run moves on to the route screen, which submits the run to the test server. The
 * packet helpers give the signed-in user red packets beforehand, so payouts, refunds and the
 * packet dialogs can be checked. Other tests cover the history list, pause and restart, the lock
 * screen and the location service's callbacks, and played sounds are counted through the
 * media-info provider set before each test.
 */
package com.ixmenia.snake;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.baidu.location.BDLocation;
import com.ixmenia.location.LocationService;
import com.ixmenia.location.LocationServices;
import com.ixmenia.server.Funds;
import com.ixmenia.server.Packets;
import com.ixmenia.server.RunApi;
import com.ixmenia.server.Store;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.snake.entities.User;
import com.ixmenia.widgets.ShareDialog;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RunTest extends AppTestBase {
    /**
     * Data sources of every MediaPlayer the code prepares, in order; tests count them to check the
     * spoken kilometre splits.
     */
    private final List<Object> sounds = new ArrayList<>();
    private LocationManager locations;
    /**
     * Kept across openRecording so a later screen binds the same service instance; startRecording
     * replaces it with a new one.
     */
    private ServiceController<RecordSportsService> recorder;
    /**
     * Kept so a test can pause, stop and destroy the screen to act out the app dying.
     */
    private ActivityController<RecordSportsActivity> recording;

    @Before
    public void gpsOn() {
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);   // as Android: only a crash disconnects
        // Every source becomes a one-millisecond clip with no preparation delay, so a queue of
        // sounds plays through after a short idle of the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1, 0);
        });
    }

    /** Opens the recording screen as the app does; the service it binds and starts is a real one. */
    private RecordSportsActivity startRecording(boolean continueRun) {
        // The service is only created here; the shadow returns its binder for the bind call, so
        // the activity binds to this very instance.
        recorder = Robolectric.buildService(RecordSportsService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecordSportsService.class),
                recorder.get().onBind(null));
        return openRecording(continueRun);
    }

    /** Opens the recording screen over the service that is already there. */
    private RecordSportsActivity openRecording(boolean continueRun) {
        recording = Robolectric.buildActivity(RecordSportsActivity.class,
                new Intent(app, RecordSportsActivity.class).putExtra("INTENT_EXTRA_CONTINUE_RUN", continueRun)).setup();
        RecordSportsActivity screen = recording.get();
        // Three seconds of looper time let the bind and the activity's posted startup run; the
        // start intent the activity issued is then handed to the service's onStartCommand by hand,
        // since no system does that here.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        recorder.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        return screen;
    }

    /** After seconds, a GPS fix metres north of the run's start. */
    private void fix(int seconds, double metres, float accuracy) {
        // The clock is advanced first, so the fix carries the later time set by setTime and
        // setElapsedRealtimeNanos, which the speed checks compare.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111194.93 m is one degree of latitude on a sphere of mean Earth radius 6371 km, so this
        // turns metres into degrees north; 1010 m adds about 0.00908°.
        location.setLatitude(30.0 + metres / 111194.93);
        // By metres mod 3 the offset is 0, 1 or 2 times 0.00001°: 100 m gives 0.00001° and 1010 m
        // gives 0.00002°, about one to two metres east, small beside the northward steps.
        location.setLongitude(120.0 + metres % 3 * 0.00001);   // the small wobble of real fixes
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        // Idling again runs the work the fix posted to the main looper, so the screen is updated
        // before the caller reads it.
        ShadowLooper.idleMainLooper();
    }

    /** A packet of 2 yuan a run over 1 km, with 3 yuan left, that the signed-in user holds. */
    private Packets.Packet heldPacket(User runner) {
        return heldPacket(runner, 1000, 3);
    }

    /**
     * Each call makes a new sender, so a refund lands on a balance of its own. remain is what the
     * packet can still pay, minMileage the run length in metres that earns a payout, and the
     * runner joins with RUNNING status.
     */
    private Packets.Packet heldPacket(User runner, double minMileage, double remain) {
        Store.User sender = newUser(null, "老王");
        Packets.Packet packet = server.store.packets.newPacket(sender.id);
        packet.type = Packets.SINGLE;
        packet.totalAmount = Funds.yuan(5);
        packet.remainAmount = Funds.yuan(remain);
        packet.everyTimeAmount = Funds.yuan(2);
        packet.minMileage = minMileage;
        packet.expirationDate = Packets.expiration(1);
        packet.status = Packets.VALID;
        server.store.packets.addRunner(packet, runner.id, Packets.RUNNING);
        return packet;
    }

    /** Records a run of 1.01 km, finishes it and returns the route screen once the run is submitted. */
    private SportsRouteActivity finishRun() throws InterruptedException {
        RecordSportsActivity screen = startRecording(false);
        // Eleven fixes: one at 0 m, then one every 30 s at 100, 200 … 900 m and last at 1010 m, so
        // the run passes the 1000 m heldPacket asks for and the route has 11 points.
        for (int i = 0; i <= 10; i++) {
            fix(i == 0 ? 0 : 30, i == 10 ? 1010 : i * 100, 5);
        }
        // MainService is made bindable before completing, so whichever screen binds it gets this
        // real instance.
        MainService main = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class), main.onBind(null));
        screen.findViewById(R.id.btn_complete).performClick();
        assertTrue(screen.isFinishing());
        SportsRouteActivity route = (SportsRouteActivity) startNext();
        // Submission is asynchronous; the run is done once the server holds it and the packet
        // dialog is showing.
        waitFor(() -> server.api(RunApi.class).runs.size() == 1 && ShadowDialog.getLatestDialog() instanceof RunPacketDialog);
        return route;
    }

    @Test
    public void fixesMakeTheRunsDistanceDurationAndKmSplit() {
        RecordSportsActivity screen = startRecording(false);
        fix(0, 0, 5);
        for (int i = 1; i < 10; i++) {
            fix(30, i * 100, 5);
        }
        // Nine fixes 30 s apart give 900 m in 270 s, shown as 0.90 km and 00:04:30, and no
        // kilometre sound has played yet.
        assertEquals("0.90", text(screen, R.id.tv_mileage));
        assertEquals("00:04:30", text(screen, R.id.tv_duration));
        assertTrue(sounds.isEmpty());
        fix(30, 1010, 5);
        assertEquals("1.01", text(screen, R.id.tv_mileage));
        // The 1010 m fix at 300 s crosses the first kilometre; one more second lets the queued
        // sounds play, nine in all.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // ding-dong, "have run", 1, km, "taking", 5, minutes, 0, seconds
        assertEquals(9, sounds.size());
        assertEquals(1, recorder.get().getKms().get(0).completed);
    }

    @Test
    public void aNewRunOnTheSameServiceStartsFromNothing() {
        RecordSportsActivity screen = startRecording(false);
        fix(0, 0, 5);
        fix(30, 100, 5);
        screen.findViewById(R.id.btn_complete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // don't keep it
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());

        // The lock screen still holds the service, so the next run starts on the same one.
        screen = openRecording(false);
        fix(0, 0, 5);
        fix(30, 100, 5);
        // Only the second run's 100 m and 30 s appear; nothing from the dropped run is carried
        // over.
        assertEquals("0.10", text(screen, R.id.tv_mileage));
        assertEquals("00:00:30", text(screen, R.id.tv_duration));
    }

    @Test
    public void weakNearAndTooFastFixesAreDropped() {
        RecordSportsActivity screen = startRecording(false);
        // Fixes arrive at 0, 10, 20 … 60 s. Kept are 0 m and 30 m, and speed is measured from the
        // last kept fix: 1530 m at 40 s is 30 s after the 30 m fix at 10 s. The last fix is 100 m
        // past 30 m, giving 130 m, shown as 0.13.
        fix(0, 0, 5);
        fix(10, 30, 5);
        fix(10, 60, 50);    // weak: accuracy of 40 m or more
        fix(10, 35, 5);     // under 10 m from the last kept fix
        fix(10, 1530, 5);   // 1500 m in 30 s: over 40 m/s for a strong fix
        fix(10, 630, 30);   // 600 m in 40 s: over 11 m/s for a fix that is not strong
        fix(10, 130, 5);
        assertEquals("0.13", text(screen, R.id.tv_mileage));
    }

    @Test
    public void finishingShowsTheRouteSubmitsItAndPaysTheHeldPacket() throws Exception {
        User user = signIn("13800000011");
        Packets.Packet packet = heldPacket(user);
        SportsRouteActivity screen = finishRun();

        AMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
        // Every one of the 11 fixes is drawn on the route line.
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
        RunApi.Run run = server.api(RunApi.class).runs.get(0);
        assertEquals(1010, run.mileage, 1);
        assertTrue(server.store.files.containsKey(run.pointFile));
        Store.User runner = server.store.users.get(user.id);
        // The packet pays its everyTimeAmount of 2 yuan out of the 3 left, so 1 yuan remains and
        // the runner's balance is 2.0.
        assertEquals(2.0, runner.balance, 0);
        assertEquals(Funds.yuan(1), packet.remainAmount);
        assertEquals(1, server.store.packets.runner(packet.id, user.id).runTimes);
        assertEquals(Funds.PACKET_WIN, server.store.funds.records(user.id).get(0).transType);
        assertEquals("本次跑步赢得1个红包，共2.00元", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_desc_haspacket));
        // The share button is pressed only once the run's picture is on the server.
        waitFor(() -> run.pic != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_share).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog);
    }

    @Test
    public void aRunIsPaidOnlyByValidPacketsItHoldsAndReachesAtMostWhatRemains() throws Exception {
        User user = signIn("13800000015");
        Packets.Packet last = heldPacket(user, 1000, 1);
        Packets.Packet far = heldPacket(user, 3000, 3);
        Packets.Packet expired = heldPacket(user, 1000, 3);
        expired.expirationDate = new Date(System.currentTimeMillis() - 1000);
        Packets.Packet applied = heldPacket(user, 1000, 3);
        server.store.packets.runner(applied.id, user.id).status = Packets.APPLICANT;
        finishRun();

        // Of the four packets, only last pays: far needs 3000 m, expired ended a second ago, and
        // applied's runner is only an applicant. last pays its remaining 1 yuan, not the
        // everyTimeAmount of 2, and becomes COMPLETED; expired returns its 3 yuan to its sender;
        // and the run counts 2 packets in all.
        RunApi.Run run = server.api(RunApi.class).runs.get(0);
        assertEquals(Funds.yuan(1), run.amount);
        assertEquals(1, run.packetCount);
        assertEquals(2, run.totalPacketCount);
        assertEquals(Packets.COMPLETED, last.status);
        assertEquals(Funds.yuan(3), far.remainAmount);
        assertEquals(Packets.EXPIRED, expired.status);
        assertEquals(3.0, server.store.users.get(expired.senderId).balance, 0);   // refunded
        assertEquals(Funds.yuan(3), applied.remainAmount);
        assertEquals(1.0, server.store.users.get(user.id).balance, 0);
    }

    @Test
    public void myFundShowsTheBalanceAfterARunsPayout() throws Exception {
        heldPacket(signIn("13800000014"));
        finishRun();
        MyFundActivity fund = Robolectric.buildActivity(MyFundActivity.class).setup().get();
        // The balance is fetched asynchronously after the screen opens, hence the wait.
        waitFor(() -> "￥2.00".equals(text(fund, R.id.tv_balance)));
    }

    @Test
    public void thePacketsWonOnARunAreListed() throws Exception {
        heldPacket(signIn("13800000012"));
        finishRun();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_details).performClick();
        RunPacketListActivity list = (RunPacketListActivity) settle(startNext());
        ListView rows = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 2);   // the header and one packet
        assertEquals("￥2.00", text(list, R.id.tv_amount));
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("￥2.00", text(row, R.id.tv_thisTimeAmount));
        assertEquals("剩余￥1.00", text(row, R.id.tv_remainAmount));
    }

    @Test
    public void loadingMoreHistoryReadsTheKeptRunsBeforeAskingTheServer() throws Exception {
        User user = signIn("13800000016");
        SportsRouteDao routes = AppDatabaseHelper.getInstance(app).getSportsRouteDao();
        // Milliseconds are dropped, so every start time is a whole second.
        long now = System.currentTimeMillis() / 1000 * 1000;
        // Two runs of the server, kept from an earlier list, and ten newer ones not yet submitted.
        for (int i = 0; i < 12; i++) {
            SportsRoute route = new SportsRoute();
            route.userId = user.id;
            // Route i starts 12 − i days ago, so route 0 is the oldest and route 11 started a day
            // ago.
            route.startTime = new Date(now - TimeUnit.DAYS.toMillis(12 - i));
            route.submitStatus = 1;
            // The two oldest share their ids with server runs and carry submitStatus 0; the other
            // ten carry 1 and exist only locally.
            if (i < 2) {
                RunApi.Run run = new RunApi.Run();
                run.id = route.id = server.store.nextId();
                run.userId = user.id;
                run.start = route.startTime;
                server.api(RunApi.class).runs.add(run);
                route.submitStatus = 0;
            }
            routes.saveRoute(route);
        }

        SportsRouteListActivity history = open(SportsRouteListActivity.class, new Intent());
        // A pull at the bottom asks for the next, older page.
        history.onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        answerAll();
        ListView rows = (ListView) history.findViewById(R.id.listView);
        // Twelve in the list and twelve in the table mean the server's two runs were matched to
        // their kept rows, not added a second time.
        assertEquals(12, ((SportsRouteAdapter) rows.getAdapter()).getRoutes().size());
        assertEquals(12, routes.getBuildInDao().countOf());
    }

    @Test
    public void anEmptyHistoryAsksForGpsBeforeARunAndStaysOpen() throws Exception {
        signIn("13800000017");
        // GPS is turned off after the @Before method turned it on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SportsRouteListActivity history = open(SportsRouteListActivity.class, new Intent());
        answerAll();
        // The empty view starts a run; with GPS off it must show a dialog instead, and the list
        // must stay open.
        history.findViewById(R.id.view_empty_result).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(history.isFinishing());
    }

    @Test
    public void aBottomPullThatFailsSkipsNoPageOfTheRunsPackets() throws Exception {
        User user = signIn("13800000016");
        // Eleven packets, all paid by the one 1.01 km run, make the details list run to twelve
        // rows with its header.
        for (int i = 0; i < 11; i++) {
            heldPacket(user);
        }
        finishRun();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_details).performClick();
        pullFailsThenLoads(settle(startNext()), 12);   // the header and 11 packets
    }

    @Test
    public void theHistoryListsTheServersRunsAndDrawsTheDownloadedRoute() throws Exception {
        signIn("13800000013");
        finishRun();
        long runId = server.api(RunApi.class).runs.get(0).id;
        // As on a new phone: no route rows, no point files.
        AppDatabaseHelper.getInstance(app).getSportsRouteDao().getBuildInDao().deleteBuilder().delete();
        // The route's points live in a database named rp_ followed by the run id; assertTrue
        // proves finishRun made one.
        assertTrue(app.deleteDatabase("rp_" + runId + ".sqlite"));

        SportsRouteListActivity history = open(SportsRouteListActivity.class, new Intent());
        ListView rows = (ListView) history.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 2);   // the month and the run
        View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("1.01", text(row, R.id.tv_mileage));
        shadowOf(rows).performItemClick(1);
        SportsRouteActivity route = (SportsRouteActivity) startNext();
        AMap map = ((MapView) route.findViewById(R.id.map)).getMap();
        // The points are downloaded from the server's point file, so the line appears only later.
        waitFor(() -> !map.getPolylines().isEmpty());
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void pausedFixesAndTimeDontCountAndTheRunContinuesAfterARestart() {
        RecordSportsActivity screen = startRecording(false);
        fix(0, 0, 5);
        fix(30, 100, 5);
        View pause = screen.findViewById(R.id.btn_pause);
        // A drag from y 100 to y 400 on the pause button, sent as down, move and up, is what
        // pauses the run; a plain click is not used.
        pause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 100, 0));
        pause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 400, 0));
        pause.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 400, 0));
        // While paused, 60 s pass and a fix at 200 m arrives; neither the time nor the distance
        // may count.
        fix(60, 200, 5);
        assertEquals("0.10", text(screen, R.id.tv_mileage));

        // The app and its service die; the route and its points were kept, and the run goes on.
        recording.pause().stop().destroy();
        recorder.destroy();
        // With continueRun true the screen restores 0.10 and 00:00:30 from the kept route and
        // shows the bottom bar, since the run is still paused.
        screen = startRecording(true);
        assertEquals("0.10", text(screen, R.id.tv_mileage));
        assertEquals("00:00:30", text(screen, R.id.tv_duration));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_bottomBar).getVisibility());
        screen.findViewById(R.id.btn_resume).performClick();
        fix(30, 300, 5);   // counted from the last recorded point, at 100 m
        assertEquals("0.30", text(screen, R.id.tv_mileage));
        // The 30 s before the pause and the 30 s after resuming add up to one minute.
        assertEquals("00:01:00", text(screen, R.id.tv_duration));
    }

    @Test
    public void theLockScreenShowsTheRunWhileTheScreenIsOff() throws Exception {
        startRecording(false);
        fix(0, 0, 5);
        fix(30, 120, 5);
        // The screen-off broadcast makes the app start the lock activity; the test builds that
        // activity from the intent it started.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ActivityController<RunningScreenLockActivity> lockScreen = Robolectric.buildActivity(RunningScreenLockActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        RunningScreenLockActivity lock = lockScreen.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The 120 m run so far shows as 0.12.
        assertEquals("0.12", text(lock, R.id.tv_mileage));
        assertEquals("正在跑步", text(lock, R.id.tv_status));

        // Once closed, it no longer follows the run and its shimmer stops.
        lockScreen.pause().stop().destroy();
        fix(30, 240, 5);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After the destroy, the 240 m fix must no longer reach the lock screen, so it still shows
        // 0.12.
        assertEquals("0.12", text(lock, R.id.tv_mileage));
        // Polls until no ShimmerThread belonging to this lock screen is left alive.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> shimmers(thread, lock)));
    }

    /**
     * Tells whether a thread is a ShimmerThread of this lock screen by reading its
     * enclosing-instance field this$0; a thread whose class has no such field throws and counts as
     * not shimmering.
     */
    private static boolean shimmers(Thread thread, RunningScreenLockActivity lock) {
        try {
            Field outer = thread.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            return thread instanceof RunningScreenLockActivity.ShimmerThread && outer.get(thread) == lock;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    @Test
    public void aCallbackSetAfterRemovingTheOldOneGetsTheFixes() {
        List<BDLocation> got = new ArrayList<>();
        LocationService service = LocationServices.create();
        service.setContext(app);
        service.setCallback(got::add);
        service.start();
        // The old callback is removed before the new one is set.
        service.removeCallback(null);
        service.setCallback(got::add);
        service.start();
        fix(0, 0, 5);
        // One fix gives exactly one callback: the callback set after the removal receives it, and
        // the second start does not deliver it twice.
        assertEquals(1, got.size());
        service.stop();
    }
}
