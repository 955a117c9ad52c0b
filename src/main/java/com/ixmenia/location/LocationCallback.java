package com.ixmenia.location;

import com.baidu.location.BDLocation;

/**
 * Receives each location fix that passes the service's filtering.
 */
public interface LocationCallback {
	void onLocationReceived(BDLocation bdLocation);
}
