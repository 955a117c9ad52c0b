// Stand-in for the Umeng push registrar: there is no push registration here.
package com.umeng.message;

import android.content.Context;

public final class UmengRegistrar {
	public static String getRegistrationId(Context context) {
		return "";
	}
}
