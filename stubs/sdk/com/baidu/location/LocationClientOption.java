// Stand-in for the Baidu location SDK's options: only the scan span has an effect here.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;

	public void setProdName(String prodName) {
	}

	public void setLocationMode(LocationMode mode) {
	}

	/**
	 * Ignored: fixes keep the GPS provider's coordinates, where the Baidu SDK converts them to
	 * this type.
	 */
	public void setCoorType(String coorType) {
	}

	/**
	 * Milliseconds between fixes, handed to LocationManager as the minimum time.
	 */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationNotify(boolean locationNotify) {
	}

	public void setIsNeedLocationDescribe(boolean isNeedLocationDescribe) {
	}

	public void setIsNeedLocationPoiList(boolean isNeedLocationPoiList) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException) {
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
	}
}
