// Stand-in for the Umeng push SDK's hook for a notification that the user opens, as PushAgent calls it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public interface UmengNotificationClickHandler {
	void onNotificationClick(Context context, a_2 message);
}
