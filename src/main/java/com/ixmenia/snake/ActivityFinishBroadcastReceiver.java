/*
 * Finishes the activity given at construction when it receives a broadcast whose action is
 * "finish"; any other action is ignored.
 */
package com.ixmenia.snake;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接受指定Activity Finish的广播
 *
 */
public class ActivityFinishBroadcastReceiver extends BroadcastReceiver {
	//用来保存期望关闭的Activity
	Activity activity;
	public ActivityFinishBroadcastReceiver(Activity activity){
		this.activity = activity;	
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("finish".equals(action)){
			activity.finish();
		}
	}
}
