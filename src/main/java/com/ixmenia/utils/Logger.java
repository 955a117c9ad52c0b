/*
 * Thin wrappers over android.util.Log; String.valueOf turns a null message into the text "null"
 * instead of passing null on.
 */
package com.ixmenia.utils;

import android.util.Log;

/**
 * Writes to android.util.Log. log and debug are dropped while enabled is false; errors are always
 * written.
 */
public class Logger {
	/**
	 * Public and mutable, so any code can switch info and debug output off at run time.
	 */
	public static boolean enabled = true;

	public static void log(String tag, String msg) {
		if (enabled) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
