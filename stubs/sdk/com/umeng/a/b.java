// Stand-in for the Umeng analytics agent (name as the code uses it): records nothing.
package com.umeng.a;

import android.content.Context;

public class b {
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}

	public static void a(String page) {
	}

	public static void b(String page) {
	}
}
