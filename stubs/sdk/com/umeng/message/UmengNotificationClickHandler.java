// Stand-in for the Umeng push SDK's hook for a notification that the user opens, as PushAgent calls it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public interface UmengNotificationClickHandler {
	void onNotificationClick(Context context, UMessage message);
}
