/*
 * Gives each Robolectric test a fresh app against its own server. startServer resets static state
 * and points ApiClient at a new port; stopServer cancels screen timers and drains every request
 * before the server stops. The helpers in between drive the app as a user and the network would:
 * they start screens from the intents the app records, sign in through real requests and idle the
 * main looper until background answers are handled. Tests reach app and server only after
 * startServer has set them.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.api.TaskQueue;
import com.ixmenia.api.image.AsyncImageLoader;
import com.ixmenia.server.ReplacementServer;
import com.ixmenia.server.Store;
import com.ixmenia.snake.ApiResult.LoginResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.entities.User;
import com.ixmenia.snake.session.UserManager;
import com.ixmenia.snake.wxapi.WXEntryActivity;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the replacement server on a free local port around each test, and clears
 * the app's static session and database helper, which would otherwise outlive the test's
 * Application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set anew in every startServer to the Application that Robolectric gives this test.
     */
    protected Application app;
    protected ReplacementServer server;
    /** The screens that startNext built in this test. */
    private final List<Activity> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields keep their values across tests in the same JVM, so currentUser and
        // latestRemind are cleared here.
        UserManager.currentUser = null;
        MainService.latestRemind = null;
        Field helper = AppDatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        // Nulls the private static instance field by reflection; because the field is static, set
        // takes null as its target.
        helper.set(null, null);
        // CrashHandler, installed by the Application, would end the test JVM (System.exit) when a
        // background thread throws; the thread's own failure is enough for a test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // A free port rather than api_base_url's, so that test runs side by side don't collide;
        // the app is pointed at it through ApiClient's address.
        int port;
        // Opening and closing a socket on port 0 asks the system for a free port, which the server
        // then binds a moment later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        pointAppAt("http://127.0.0.1:" + port);
        server = new ReplacementServer(port).start();
    }

    /** A bottom pull that fails for want of network, then one that goes through; the list then holds rows. */
    protected void pullFailsThenLoads(Activity screen, int rows) throws Exception {
        // Drains earlier traffic, so the failed pull is the only request in flight when the
        // network drops.
        answerAll();
        setNetwork(false);
        ((SwipyRefreshLayout.OnRefreshListener) screen).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        // The failed pull must be answered before the address is restored, or it could still reach
        // the server.
        answerAll();
        setNetwork(true);
        ((SwipyRefreshLayout.OnRefreshListener) screen).onRefresh(SwipyRefreshLayoutDirection.BOTTOM);
        answerAll();
        // The screen's class name is the assertion message, so a failure names the screen that
        // held the wrong row count.
        assertEquals(screen.getClass().getSimpleName(), rows, ((ListView) screen.findViewById(R.id.listView)).getCount());
    }

    /** Cuts the app off from the server (a closed port: requests fail as with no network) or joins it again. */
    protected void setNetwork(boolean up) throws Exception {
        pointAppAt(up ? server.baseUrl() : "http://127.0.0.1:1");
    }

    /** Sets the server address that ApiClient read from api_base_url. */
    protected static void pointAppAt(String baseUrl) throws Exception {
        // baseUrl is a private static field, so it is set by reflection with a null target.
        Field field = ApiClient.class.getDeclaredField("baseUrl");
        field.setAccessible(true);
        field.set(null, baseUrl);
    }

    /**
     * Lets the requests and image loads still on their way answer within this test: an answer that
     * came later would reach the next test's main looper, over screens that are gone.
     */
    @After
    public void stopServer() throws Exception {
        // Timers are cancelled first so no tick can post new work while answerAll drains; the
        // server stops last so every pending request can still be answered.
        stopCountdowns();
        answerAll();
        server.stop();
    }

    /**
     * Cancels the screens' countdowns (a java.util.Timer that ticks for 60 s): a tick after the test
     * would lay out a screen that is gone on the next test's looper.
     */
    private void stopCountdowns() throws IllegalAccessException {
        for (Activity screen : started) {
            // getDeclaredFields sees only fields declared on the screen's own class, not inherited
            // ones.
            for (Field field : screen.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    field.setAccessible(true);
                    Timer timer = (Timer) field.get(screen);
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
    }

    /** Waits until every request and image load sent has been answered and its answer handled. */
    protected void answerAll() throws Exception {
        // The private lists and the loader's static set are reached by reflection; loadingUrls is
        // static, hence the null target in get.
        TaskQueue queue = TaskQueue.getInstance();
        Field running = TaskQueue.class.getDeclaredField("running");
        Field pending = TaskQueue.class.getDeclaredField("pending");
        Field loadingImages = AsyncImageLoader.class.getDeclaredField("loadingUrls");
        running.setAccessible(true);
        pending.setAccessible(true);
        loadingImages.setAccessible(true);
        waitFor(() -> {
            synchronized (queue) {
                try {
                    // An idle main looper is also required, since an answered request may still
                    // have its callback posted there.
                    return ((List<?>) running.get(queue)).isEmpty() && ((List<?>) pending.get(queue)).isEmpty()
                            && ((Set<?>) loadingImages.get(null)).isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
                } catch (IllegalAccessException e) {
                    // Reflection failure becomes a test failure, since a BooleanSupplier cannot
                    // throw a checked exception.
                    throw new AssertionError(e);
                }
            }
        });
    }

    /** Idles the main looper until condition holds: ApiTask's answers arrive from other threads. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idling plus a 50 ms sleep, about 15 s, before giving up.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is read once more, so a success on the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches the app as Android's launcher does and returns the screen SplashActivity opens. */
    protected Activity startApp() {
        // setup runs the splash screen's lifecycle to resumed; the intent it then starts is picked
        // up by startNext.
        Robolectric.buildActivity(SplashActivity.class, SplashActivity.createIntent(app)).setup();
        return startNext();
    }

    /** Starts the activity that the app last asked for, as Android would. */
    protected Activity startNext() {
        // getNextStartedActivity removes the intent it returns, so each started screen is taken
        // only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        System.out.println("[app] screen: " + next.getComponent().getShortClassName());
        try {
            // asSubclass throws ClassCastException if the intent names a class that is not an
            // Activity.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            // Recorded so that stopServer can cancel its timers.
            started.add(screen);
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the screen and runs the loads that it delays after setup. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass overwrites any component the caller set, so the intent only needs its extras.
        return settle(Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get());
    }

    /** Runs the loads that a screen just started delays after setup (by up to 500 ms). */
    protected static <T extends Activity> T settle(T activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    /** Signs a user in through the server (SMS code and loginByPhone) and saves it as the app does. */
    protected User signIn(final String phone) throws InterruptedException {
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        params.addProperty("taskType", 1);
        // No callback is needed: the wait below polls the server's record of the SMS code.
        ApiClient.post(app, "account/sendPhoneVerify", params, null);
        waitFor(() -> server.lastSmsCode(phone) != null);
        // The same params object now carries phone, taskType and the code into loginByPhone.
        params.addProperty("verifyCode", server.lastSmsCode(phone));
        // A one-element array, because the anonymous callback can only capture an effectively
        // final local.
        final LoginResult[] result = new LoginResult[1];
        ApiClient.post(app, "account/loginByPhone", params, new ApiClient.DefaultCallback(app) {
            @Override
            public void onSuccess(ApiResponse response) {
                result[0] = new Gson().fromJson(response.data, LoginResult.class);
            }
        });
        waitFor(() -> result[0] != null);
        // Saved as the app would after a phone login, then read back through UserManager, so the
        // returned user is the stored one.
        UserManager.saveLogin(app, User.LoginType.PHONE, result[0]);
        return UserManager.getLoggedInUser(app);
    }

    /** Posts name/value pairs as the signed-in user and returns the answer's code. */
    protected int post(String path, Object... params) throws InterruptedException {
        JsonObject body = new JsonObject();
        for (int i = 0; i < params.length; i += 2) {
            // Pairs are a name then a number; an odd count throws ArrayIndexOutOfBoundsException,
            // and a value that is not a Number throws ClassCastException.
            body.addProperty((String) params[i], (Number) params[i + 1]);
        }
        int[] code = new int[1];
        ApiClient.post(app, path, body, new ApiClient.DefaultCallback(app) {
            @Override
            public void onSuccess(ApiResponse response) {
                // Any non-zero value ends the wait below; 0 means no answer has arrived yet.
                code[0] = 1;
            }

            @Override
            public void onFailed(ApiResponse response) {
                code[0] = response.code;
            }
        });
        waitFor(() -> code[0] != 0);
        return code[0];
    }

    /** A user that the server knows, by phone (or none) and nickname. */
    protected Store.User newUser(String phone, String nickname) {
        Store.User user = server.store.newUser();
        user.phone = phone;
        user.nickname = nickname;
        return user;
    }

    /** WeChat answers the auth request by starting WXEntryActivity with the response. */
    protected void answerWeChat(String authCode) {
        Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_wxapi_baseresp_errcode", 0)
                .putExtra("_wxapi_sendauth_resp_token", authCode)).setup();
    }

    /** Presses the positive button of the dialog that asks once it shows (not of a wait dialog). */
    protected void confirm() throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Requiring a visible positive button skips progress dialogs, which show without one.
            return dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE;
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView with this id under parent, or null while there is none. */
    protected static String text(View parent, int id) {
        View view = parent.findViewById(id);
        // Null both when no view has the id and when the view found is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    protected static String text(Activity activity, int id) {
        // Searches the whole window, starting from the decor view.
        return text(activity.getWindow().getDecorView(), id);
    }
}
