/*
 * Empty init hook: the body does nothing with the Context, so calling it any number of times has
 * no effect.
 */
package com.ixmenia.utils;

import android.content.Context;

/**
 * Analytics set-up at login. The Umeng analytics stand-in only offers the page and session calls
 * that the activity and fragment bases make, none of which sets anything up, so this records
 * nothing.
 */
public class AnalyticsUtils {
	public static void init(Context context) {
	}
}
