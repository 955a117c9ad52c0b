/*
 * Tests MainActivity and the screens and services it starts: the home tab's totals and its cached
 * class list, tab and back-button behaviour, badges driven by MainService, update downloads, the
 * in-app browser, the pre-run checks, and push-notification routing. Each test signs in first, and
 * most build a fresh activity with startMain. They seed the server's store or the local database,
 * then check views, launched intents and dialogs. Pending server replies are settled through the
 * inherited waitFor and answerAll. tabBadged and homeClasses wrap the view digging and the
 * cache-then-server sequence that several tests repeat.
 */
package com.ixmenia.snake;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixmenia.server.ClassApi;
import com.ixmenia.server.FriendApi;
import com.ixmenia.server.Packets;
import com.ixmenia.server.Store;
import com.ixmenia.snake.ApiResult.ClassResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.entities.RecordingSportsRoute;
import com.ixmenia.snake.entities.User;
import com.ixmenia.utils.UpdateManager;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {
    private static final String PHONE = "13800000010";

    /**
     * setup runs create, start and resume, so the activity is ready to click once this returns.
     */
    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private static boolean tabBadged(MainActivity main, int tab) {
        // Relies on the indicator's layout: each tab's first child holds the badge at index 1, and
        // a visible badge means the tab is badged.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(tab)).getChildAt(0);
        return content.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensOnTheHomeTabWithTheUsersTotalsAndClasses() throws Exception {
        Store.User user = server.store.users.get(signIn(PHONE).id);
        // 12345 shows as 12.3: 12345 / 1000 is 12.345, which is shown with one decimal.
        user.mileage = 12345;
        user.calorie = 800;
        ClassApi.RunClass running = new ClassApi.RunClass();
        running.name = "晨跑班";
        ClassApi.RunClass ended = new ClassApi.RunClass();
        // Date(0) has long passed, so this class has expired and only the running one is listed.
        ended.expirationTime = new Date(0);
        server.api(ClassApi.class).join(user.id, running);
        server.api(ClassApi.class).join(user.id, ended);

        MainActivity main = startMain();
        final ListView classes = (ListView) main.findViewById(R.id.listView);
        // Lets work posted with a short delay run before waiting on the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        waitFor(() -> "12.3公里".equals(text(main, R.id.tv_mileage)) && classes.getAdapter().getCount() == 1);
        assertEquals("800大卡", text(main, R.id.tv_calorie));
        assertEquals("晨跑班", ((ClassResult) classes.getAdapter().getItem(0)).name);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_view_his_class).getVisibility());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        // The home tab hides the shared toolbar.
        assertEquals(View.GONE, main.getToolbar().getVisibility());
    }

    @Test
    public void theHomeTabCachesTheNewestClassesAndClearsThemWhenNoneRun() throws Exception {
        Store.User user = server.store.users.get(signIn(PHONE).id);
        ClassApi.RunClass morning = new ClassApi.RunClass();
        morning.name = "晨跑班";
        ClassApi.RunClass evening = new ClassApi.RunClass();
        evening.name = "夜跑班";
        server.api(ClassApi.class).join(user.id, morning);
        assertEquals("晨跑班", ((ClassResult) homeClasses().getItemAtPosition(0)).name);
        // Expiring the morning class makes the evening class the only running one on the next
        // fetch.
        morning.expirationTime = new Date(0);
        server.api(ClassApi.class).join(user.id, evening);
        assertEquals("夜跑班", ((ClassResult) homeClasses().getItemAtPosition(0)).name);

        // Offline the home tab shows the cached list, which is the newest one.
        setNetwork(false);
        assertEquals("夜跑班", ((ClassResult) homeClasses().getItemAtPosition(0)).name);
        setNetwork(true);
        // Once nothing runs, the fetch returns no classes and the cached list must be cleared too.
        evening.expirationTime = new Date(0);
        ListView classes = homeClasses();
        assertEquals(0, classes.getCount());
        assertEquals(View.VISIBLE, classes.getEmptyView().getVisibility());
    }

    /** The home tab's class list once a new main screen has shown its cache and heard the server. */
    private ListView homeClasses() throws Exception {
        ListView classes = (ListView) startMain().findViewById(R.id.listView);
        // Posted work runs first, so the cached list is shown before answerAll settles the
        // server's reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        answerAll();
        return classes;
    }

    @Test
    public void anUnfinishedRunIsReopenedFromTheHomeTab() throws Exception {
        signIn(PHONE);
        // A route left in the local database marks a run that never finished.
        AppDatabaseHelper.getInstance(app).getRecordingRouteDao().saveRecordingRoute(new RecordingSportsRoute());
        startMain();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordSportsActivity.class.getName(), reopened.getComponent().getClassName());
        // The flag tells the recording screen to continue the run rather than start a new one.
        assertTrue(reopened.getBooleanExtra("INTENT_EXTRA_CONTINUE_RUN", false));
    }

    @Test
    public void tabsSwitchTheToolbarAndBackReturnsHomeThenLeavesOnTheSecondPress() throws Exception {
        signIn(PHONE);
        MainActivity main = startMain();
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.indicator);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        tabs.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, main.getToolbar().getVisibility());
        assertEquals("发现", text(main, R.id.toolbar_title));
        // Tab 2 swaps the shared toolbar for its own packet toolbar.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.getPacketToolbar().getVisibility());
        assertEquals(View.GONE, main.getToolbar().getVisibility());

        // Back from any tab except home returns to tab 0 first.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, main.getPacketToolbar().getVisibility());
        // On home, the first press only warns with a toast and the second finishes.
        main.onBackPressed();
        assertEquals("再按一次退出壹步", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRecommendationOrAPacketOnTheServerBadgesItsTab() throws Exception {
        User me = signIn(PHONE);
        final MainActivity main = startMain();
        // The main screen starts MainService; the test builds it from that intent and runs a
        // command so it fetches reminds.
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> MainService.latestRemind != null);
        assertFalse(tabBadged(main, 1) || tabBadged(main, 2));

        Store.User friend = server.store.newUser();
        // A friend request to me is what badges tab 1, with a count of 1.
        server.api(FriendApi.class).add(friend.id, me.id);
        // This broadcast makes the app fetch reminds again.
        app.sendBroadcast(new Intent("BROADCAST_REFRESH_MESSAGE_REMIND"));
        waitFor(() -> tabBadged(main, 1));
        assertEquals("1", text(main, R.id.tv_new_friends_badgeNumber));
        assertFalse(tabBadged(main, 2));
        Packets.Packet packet = server.store.packets.newPacket(friend.id);
        server.store.packets.pay(packet, BigDecimal.ZERO, null);
        // A packet from the friend, paid with zero, with me added as a running runner, is what
        // badges tab 2.
        server.store.packets.addRunner(packet, me.id, Packets.RUNNING);
        app.sendBroadcast(new Intent("BROADCAST_REFRESH_MESSAGE_REMIND"));
        waitFor(() -> tabBadged(main, 2));

        // A remind that comes without a time still replaces the cached one.
        server.route("/message/reminds", r -> new JsonObject());
        app.sendBroadcast(new Intent("BROADCAST_REFRESH_MESSAGE_REMIND"));
        waitFor(() -> !tabBadged(main, 1) && !tabBadged(main, 2));
    }

    @Test
    public void anOfferedUpdateIsDownloadedAndThenInstalled() throws Exception {
        signIn(PHONE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server advertises version 20; startMain offers it, and confirm accepts.
        server.store.newest.version = 20;
        startMain();
        confirm();

        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(downloads).getRequest(UpdateManager.downloadId);
        // The download URL is built from the server's base URL and the advertised version.
        assertEquals(server.baseUrl() + "/files/snake_20.apk", shadowOf(request).getUri().toString());
        // What Android does with the manifest's receiver when the download ends.
        new UpdateManager.CompleteReceiver().onReceive(app, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, UpdateManager.downloadId));
        // Completing the download starts an install intent typed as an APK.
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void theActivitiesPageOpensWithSignedHeadersAndGetsTheBridge() throws Exception {
        User user = signIn(PHONE);
        startMain().findViewById(R.id.rl_game).performClick();
        WebBrowserActivity browser = (WebBrowserActivity) startNext();
        WebView webView = (WebView) browser.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        assertEquals("http://m.runapp.example/hd/list", page.getLastLoadedUrl());
        assertEquals(user.token, page.getLastAdditionalHttpHeaders().get("X-Token"));
        assertEquals("活动", browser.getTitle().toString());

        page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
        // After the page finishes, the bridge script is loaded as a URL wrapping atob('…'); the
        // regex keeps only the Base64 argument so it can be decoded and checked.
        String script = page.getLastLoadedUrl().replaceAll(".*atob\\('([^']*)'\\).*", "$1");
        assertTrue(new String(Base64.decode(script, Base64.DEFAULT)).contains("window.YibuJsBridge"));
        assertNotNull(page.getJavascriptInterface("YibuJsBridge"));
    }

    @Test
    public void theBrowserSignsOnlyItsOwnSiteRetriesAfterAnErrorAndSkipsABadTitleColor() throws Exception {
        User user = signIn(PHONE);
        WebBrowserActivity browser = open(WebBrowserActivity.class, new Intent().putExtra("INTENT_EXTRA_URL", "http://m.runapp.example/hd/list"));
        WebView webView = (WebView) browser.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(webView);
        // Links on the app's own site reload with the token header.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://m.runapp.example/hd/1");
        assertEquals(user.token, page.getLastAdditionalHttpHeaders().get("X-Token"));
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example.org/a");
        // Other sites load without the token.
        assertEquals("http://news.example.org/a", page.getLastLoadedUrl());
        assertNull(page.getLastAdditionalHttpHeaders().get("X-Token"));

        // After an error the web view is hidden and an error view is added as the parent's last
        // child.
        page.getWebViewClient().onReceivedError(webView, -2, "offline", "http://m.runapp.example/hd/1");
        ViewGroup parent = (ViewGroup) webView.getParent();
        View error = parent.getChildAt(parent.getChildCount() - 1);
        assertEquals(View.GONE, webView.getVisibility());
        // Tapping the error view reloads the URL that failed and hides the error again.
        error.performClick();
        assertEquals("http://m.runapp.example/hd/1", page.getLastLoadedUrl());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, error.getVisibility());

        WebBrowserActivity.JsBridge bridge = (WebBrowserActivity.JsBridge) page.getJavascriptInterface("YibuJsBridge");
        // A colour that cannot be parsed is skipped without a crash; the valid one then applies as
        // opaque red, 0xffff0000.
        bridge.setTitlebarColor("blue-ish");
        bridge.setTitlebarColor("#ff0000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xffff0000, browser.getWindow().getStatusBarColor());
    }

    @Test
    public void startRunChecksGpsThenMockLocationsThenTheSignal() throws Exception {
        signIn(PHONE);
        MainActivity main = startMain();
        View start = main.findViewById(R.id.btn_start_run);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The checks run in order: GPS off stops the run with a prompt to enable it.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("打开GPS"));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, allowed mock locations stop the run next.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "1");
        start.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("模拟地点"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, "0");

        // With no fix yet, the weak-signal dialog lets the user start anyway.
        start.performClick();
        GpsWeakDialog weak = (GpsWeakDialog) ShadowDialog.getLatestDialog();
        weak.findViewById(R.id.tv_start_run).performClick();
        assertEquals(RecordSportsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.5);
        // A 5-metre fix stamped now counts as a good signal.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        start.performClick();
        // With a good fix the weak-signal dialog is skipped and the run starts directly.
        assertFalse(weak.isShowing());
        assertEquals(RecordSportsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachPushActionOpensItsScreen() {
        // Each row gives the action, the extra's key and value, the intent extra it should become,
        // and the screen it should open. A row with a null extra name only checks the screen.
        String[][] pushes = {
                {"send_packet", "packetId", "7", "PACKET_ID", ReceivedPacketDetailsActivity.class.getName()},
                {"request_packet", null, null, null, PacketRequestListActivity.class.getName()},
                {"friend_request", "userId", "8", "USER_ID", FriendDetailsActivity.class.getName()},
                {"refund_packet", "packetId", "9", "PACKET_ID", SentPacketApplyersActivity.class.getName()},
                {"open_web", "url", "http://m.runapp.example/hd/1", "INTENT_EXTRA_URL", WebBrowserActivity.class.getName()}};
        for (String[] push : pushes) {
            UMessage message = new UMessage();
            message.extra = new HashMap<>();
            message.extra.put("action", push[0]);
            // For request_packet this puts a null key and value, which HashMap accepts.
            message.extra.put(push[1], push[2]);
            message.title = "消息";
            PushAgent.getInstance(app).clickNotification(message);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(push[4], opened.getComponent().getClassName());
            if (push[3] != null) {
                // Compared as strings because the screen may store the id as a number while the
                // push carried text.
                assertEquals(push[2], String.valueOf(opened.getExtras().get(push[3])));
            }
        }
    }
}
