package com.ixmenia.snake;

import android.app.Application;

import com.ixmenia.api.ApiClient;

/**
 * Reads the server's address, installs the crash handler, and uploads the crash reports left by
 * earlier runs.
 */
public class SnakeApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApiClient.init(this);
        CrashHandler.getInstance().init(this);
        CrashHandler.getInstance().sendCrashReports();
    }
}
