/*
 * Started service that fetches the user's message reminds from /message/reminds on each start
 * command and on a refresh broadcast. It caches the newest remind in the static latestRemind field
 * and the database. When the remind is new or newer, it broadcasts
 * BROADCAST_MESSAGE_REMIND_CHANGED, and MessageRemindChangedReceiver instances then pass
 * latestRemind to their listener. onCreate seeds that cache from the database before any receiver
 * or fetch runs, and a logout broadcast clears it. Each start command also retries route-picture
 * uploads, and the static submitRun posts a finished run with its point database file and records
 * the submit status on the route.
 */
package com.ixmenia.snake;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixmenia.api.ApiClient;
import com.ixmenia.api.ApiResponse;
import com.ixmenia.snake.ApiResult.RundoneResult;
import com.ixmenia.snake.ApiResult.UploadRoutePicResult;
import com.ixmenia.snake.db.AppDatabaseHelper;
import com.ixmenia.snake.db.BackupSqliteHelper;
import com.ixmenia.snake.db.MessageRemindDao;
import com.ixmenia.snake.db.SportsRouteDao;
import com.ixmenia.snake.entities.MessageRemind;
import com.ixmenia.snake.entities.SportsRoute;
import com.ixmenia.utils.GsonFactory;
import com.ixmenia.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainService extends Service {

    /**
     * Static, so receivers in other components read it directly. It is null until onCreate loads a
     * stored remind, after a logout, or when nothing is stored.
     */
    public static MessageRemind latestRemind;

    private MessageRemindDao remindDao;

    private LogoutReceiver logoutReceiver;
    private RefreshRemindReceiver refreshReceiver;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the service.
     */
    private RemindHandler remindHandler = new RemindHandler();

    @Override
    public void onCreate() {
        super.onCreate();

        remindDao = AppDatabaseHelper.getInstance(this).getMessageRemindDao();
        // Seeds the cache from the database so that listeners get the last known remind before the
        // first network fetch finishes.
        latestRemind = remindDao.getRemind();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logMessage("onBind, hashcode is " + hashCode());
        // Returns a new binder for each bind; getService gives back this service instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logMessage("onUnbind, hashcode is " + hashCode());

        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        logMessage("onDestroy, hashcode is " + hashCode());

        // Each receiver is checked for null because the logout receiver may already have
        // unregistered itself.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        if (logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
            logoutReceiver = null;
        }

        super.onDestroy();
    }

    private void logMessage(String msg) {
        Logger.log("MainSvc", msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logMessage("onStartCommand, hashcode is " + hashCode());

        // Each receiver is registered once; after a logout the next start command registers a
        // fresh logout receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("BROADCAST_USER_LOGOUT");

        if (logoutReceiver == null) {
            logoutReceiver = new LogoutReceiver();
            registerReceiver(logoutReceiver, intentFilter);
        }

        if (refreshReceiver == null) {
            refreshReceiver = new RefreshRemindReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("BROADCAST_REFRESH_MESSAGE_REMIND");
            registerReceiver(refreshReceiver, intentFilter);
        }

        logMessage("remind onStartCommand");
        // Queued on the handler, so the fetch starts after onStartCommand returns, not inside it.
        remindHandler.sendEmptyMessage(0);

        // Runs on every start command, so uploads that failed earlier are retried each time the
        // service is started again.
        uploadPendingRoutes();

        // START_STICKY asks the system to recreate the service if its process is killed.
        return Service.START_STICKY;
    }

    public void uploadPendingRoutes() {
        logMessage("begin to find route capture which upload failed last time");
        SportsRouteDao dao = AppDatabaseHelper.getInstance(this).getSportsRouteDao();
        // Each returned route gets its own independent upload request; an empty list sends
        // nothing.
        List<SportsRoute> routes = dao.getRoutesPendingPic();
        logMessage("find " + routes.size() + " capture failed record, try to upload them");
        for (SportsRoute route : routes) {
            uploadRoutePic(route.id, route.routeCapture);
        }
    }

    public void uploadRoutePic(final long runId, String routeCapture) {
        // Routes without a server run id (0) or without a capture path are skipped.
        if (runId != 0 && routeCapture != null) {
            final SportsRouteDao sportsRouteDao = AppDatabaseHelper.getInstance(this).getSportsRouteDao();
            JsonObject params = new JsonObject();
            params.addProperty("runId", runId);
            Map<String, String> files = new HashMap<>();
            // Maps the multipart field "pic" to the local file path of the capture.
            files.put("pic", routeCapture);
            ApiClient.postWithParams(this, "/run/uploadRoutePic", params, files
                    , new ApiClient.DefaultCallback(this) {
                @Override
                public void onError(String err) {

                }

                @Override
                public void onSuccess(ApiResponse response) {
                    UploadRoutePicResult result = new Gson().fromJson(response.data, UploadRoutePicResult.class);
                    // Only success writes the returned pic for runId. The error and failure
                    // handlers are empty, so a failed upload leaves the stored route unchanged.
                    sportsRouteDao.setRoutePic(runId, result.pic);
                    logMessage("upload completed for runId " + runId);
                }

                @Override
                public void onFailed(ApiResponse resp) {

                }
            });
        }
    }

    public static void submitRun(final Context context, final SportsRoute route
            , final ApiClient.ApiCallback callback) {
        // Only a route with no server id (id <= 0) whose submitStatus is not 0 is submitted. The
        // code sets status 2 before the request, 0 after success and 1 after an error or failure.
        // Saving with status 2 first records that a submission is in flight.
        if ((route != null) && (route.id <= 0) && (route.submitStatus != 0)) {
            route.submitStatus = 2;
            final SportsRouteDao dao = AppDatabaseHelper.getInstance(context).getSportsRouteDao();
            dao.saveRoute(route);

            Map<String, String> files = new HashMap<>();
            // Opened with the point database name the route has before the server id is assigned.
            // Its file path is uploaded as pointFile.
            final BackupSqliteHelper helper
                    = new BackupSqliteHelper(context, route.getPointDatabaseName());
            files.put("pointFile", helper.getFilePath());

            JsonObject params = new JsonObject();
            if (route.kmsJson == null) {
                // A null kmsJson is filled from an empty list so that the kms parameter is always
                // set.
                route.serializeKms(new ArrayList<>());
            }
            params.addProperty("gpsMock", (route.gpsMock ? 1 : 0));
            params.addProperty("cheating", (route.gpsCheating ? 1 : 0));
            params.addProperty("uuid", route.clientId);
            // startTime must be non-null; it is sent as epoch milliseconds.
            params.addProperty("startTime", route.startTime.getTime());
            params.addProperty("duration", route.duration);
            params.addProperty("mileage", route.mileage);
            params.addProperty("speed", route.speed);
            params.addProperty("pace", route.pace);
            params.addProperty("calorie", route.calorie);
            params.addProperty("kms", route.kmsJson);

            ApiClient.postWithParams(context, "/run/done", params, files
                    , new ApiClient.DefaultCallback(context, null) {
                @Override
                public void onComplete(String endState) {
                    // The default completion handling runs first, then the caller's callback, if
                    // one was given.
                    super.onComplete(endState);
                    if (callback != null) {
                        callback.onComplete(endState);
                    }
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    RundoneResult result = new Gson().fromJson(response.data, RundoneResult.class);
                    // route.id is assigned before the rename below, so getPointDatabaseName is
                    // evaluated after the server run id is set, while the helper was opened with
                    // the earlier name.
                    route.id = result.runId;
                    route.totalPacketCount = result.totalPacketCount;
                    route.packetCount = result.packetCount;
                    route.packetAmount = result.amount;
                    route.packetDesc = result.packetDesc;
                    route.packetResult = result.packetResult;
                    try {
                        // The helper is closed before the rename. Any exception is only printed,
                        // so the route is still saved with status 0 and the caller's onSuccess
                        // still runs.
                        helper.close();
                        helper.renameDatabase(route.getPointDatabaseName());
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    route.submitStatus = 0;
                    dao.saveRoute(route);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                }

                @Override
                public void onError(String err) {
                    // Status 1 with id still <= 0 keeps the route eligible for a later submitRun
                    // call.
                    route.submitStatus = 1;
                    dao.saveRoute(route);
                    if (callback != null) {
                        callback.onError(err);
                    }
                }

                @Override
                public void onFailed(ApiResponse resp) {
                    route.submitStatus = 1;
                    dao.saveRoute(route);
                    if (callback != null) {
                        callback.onFailed(resp);
                    }
                }
            });
        }
    }

    public static interface MessageRemindListener {
        void onRemindChanged(MessageRemind remind);
    }

    public class LocalBinder extends Binder {
        public MainService getService() {
            return MainService.this;
        }
    }

    public static class MessageRemindChangedReceiver extends BroadcastReceiver {

        private MessageRemindListener listener;

        private Context context;

        private MessageRemindDao remindDao;

        public MessageRemindChangedReceiver(Context context) {
            this.context = context;
        }

        /**
         * Delivers the current remind at once: latestRemind if set, otherwise the stored one read
         * through the DAO. The listener is not called when both are null.
         */
        public void setListener(MessageRemindListener listener) {
            this.listener = listener;
            if (this.listener != null) {
                MessageRemind remind = latestRemind;
                if (remind == null) {
                    remindDao = AppDatabaseHelper.getInstance(context).getMessageRemindDao();
                    remind = remindDao.getRemind();
                }

                if (remind != null) {
                    this.listener.onRemindChanged(remind);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_MESSAGE_REMIND_CHANGED".equals(intent.getAction())) {
                Logger.log("RemindChangedReceiver"
                        , "broadcast received, call listener's onRemindChanged method");

                // The broadcast carries no data. The listener receives the static latestRemind,
                // which the handler updates before it broadcasts.
                if (listener != null && latestRemind != null) {
                    listener.onRemindChanged(latestRemind);
                }
            }
        }
    }

    class LogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_USER_LOGOUT".equals(intent.getAction())) {
                // Clearing the cache makes the next setListener read the database again and makes
                // onReceive skip listeners until a new fetch succeeds.
                latestRemind = null;

                if (logoutReceiver != null) {
                    unregisterReceiver(logoutReceiver);
                    logoutReceiver = null;
                }
            }
        }
    }

    class RefreshRemindReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("BROADCAST_REFRESH_MESSAGE_REMIND".equals(intent.getAction())) {
                Logger.log("RemindChangedReceiver", "broadcast received, refresh message remind");

                if (remindHandler != null) {
                    logMessage("remind RefreshRemindReceiver");
                    // handleMessage is called directly with an empty Message, so the request is
                    // issued synchronously inside onReceive instead of being queued.
                    remindHandler.handleMessage(new Message());
                }
            }
        }
    }

    private class RemindHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            logMessage("doRemind");
            // Posts with no parameters; only onSuccess is overridden, so errors and failures get
            // the default callback handling.
            ApiClient.post(MainService.this, "/message/reminds", null, new ApiClient.DefaultCallback(MainService.this) {
                @Override
                public void onSuccess(ApiResponse response) {
                    // Missing or JSON-null data leaves the cache, the database and the listeners
                    // untouched.
                    if (response.data != null && !(response.data instanceof JsonNull)) {
                        MessageRemind remind = GsonFactory.createGson().fromJson(response.data, MessageRemind.class);
                        // A fetched remind is accepted when nothing is cached, either one has no
                        // time, or its time is later. A remind with the same timestamp as the
                        // cache changes nothing and sends no broadcast.
                        if (latestRemind == null || latestRemind.lastUpdatedTime == null
                                || remind.lastUpdatedTime == null
                                || latestRemind.lastUpdatedTime.before(remind.lastUpdatedTime)) {
                            Logger.log("MessageRemindService", "remind changed, send broadcast");

                            latestRemind = remind;
                            // The cache and the database are updated before the broadcast, so
                            // receivers reading latestRemind see the new value.
                            remindDao.saveRemind(remind);

                            sendBroadcast(new Intent("BROADCAST_MESSAGE_REMIND_CHANGED"));
                        }
                    }
                }
            });
            // Runs right after the request is issued, not after the response arrives.
            super.handleMessage(msg);
        }
    }

}
