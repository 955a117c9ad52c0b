// Stand-in for the Umeng push agent: no push service and no notifications here; clickNotification(UMessage) hands a message to the click handler set, as opening its notification would.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {
	private static PushAgent instance;

	private Context context;
	private UmengNotificationClickHandler clickHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void onAppStart() {
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler clickHandler) {
		this.clickHandler = clickHandler;
	}

	/**
	 * Hands a message to the click handler set, as the push service does when the user opens the
	 * notification that it showed for the message.
	 */
	public void clickNotification(UMessage message) {
		if (clickHandler != null) {
			clickHandler.onNotificationClick(context, message);
		}
	}
}
