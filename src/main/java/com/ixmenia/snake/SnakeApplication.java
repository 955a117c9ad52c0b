/*
 * Process-wide start-up that runs before any activity. It caches the API address first so
 * ApiClient's static helpers work without a Context, then installs crash handling and sends
 * earlier reports, and finally routes taps on push notifications to the handler PushDispatcher
 * picks.
 */
package com.ixmenia.snake;

import android.app.Application;

import com.ixmenia.api.ApiClient;
import com.ixmenia.snake.push.PushDispatcher;
import com.ixmenia.snake.push.PushHandler;
import com.umeng.message.PushAgent;

/**
 * Reads the server's address, installs the crash handler, and uploads the crash reports left by
 * earlier runs. When the user opens a push notification, its message goes to the handler that
 * PushDispatcher keeps for its action.
 */
public class SnakeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that fileHost and later calls have baseUrl set.
        ApiClient.init(this);
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().sendCrashReports();
        PushAgent.getInstance(this).setNotificationClickHandler((context, message) -> {
            PushHandler handler = PushDispatcher.getHandler(message);
            // A message with no matching handler is ignored.
            if (handler != null) {
                handler.handle(context, message);
            }
        });
    }
}
