// Stand-in for the Umeng push agent: no push service here; deliver(a_2) hands a message to the handler set.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public class PushAgent {
	private static PushAgent instance;

	private Context context;
	private UmengMessageHandler messageHandler;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void onAppStart() {
	}

	public void setMessageHandler(UmengMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * Hands a message to the handler set, as the push service would on arrival.
	 */
	public void deliver(a_2 message) {
		if (messageHandler != null) {
			messageHandler.handleMessage(context, message);
		}
	}
}
