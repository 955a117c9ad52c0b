/*
 * Routes every launch and then closes itself: the settings preference isFirstIn, true when it was
 * never written, selects the guide pager, and otherwise GuideActivity.nextScreen selects the
 * target.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. The first start opens the intro pager; later starts go where the pager's start
 * button would (login, nickname setup or the main screen).
 */
public class SplashActivity extends Activity {

    /** A launcher intent in a new task, usable from a service, a receiver or an alarm. */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean firstIn = getSharedPreferences("settings", MODE_PRIVATE).getBoolean("isFirstIn", true);
        startActivity(new Intent(this, firstIn ? GuideActivity.class : GuideActivity.nextScreen(this)));
        // finish keeps the splash out of the back stack, so Back from the next screen does not
        // return to it.
        finish();
    }
}
