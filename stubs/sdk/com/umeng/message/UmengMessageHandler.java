// Stand-in for the Umeng push SDK's message handler, as PushAgent's hook calls it.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public interface UmengMessageHandler {
	void handleMessage(Context context, a_2 message);
}
