/*
 * Lifecycle of a location source: give it a context and a callback, then start and stop it.
 */
package com.ixmenia.location;

import android.content.Context;

public interface LocationService {
	void setContext(Context context);
	
	void setCallback(LocationCallback callback);
	
	void removeCallback(LocationCallback callback);
	
	void start();

	void stop();

	boolean isStarted();
}
