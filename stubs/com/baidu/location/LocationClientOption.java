// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (no registry serves that SDK).
package com.baidu.location;

/**
 * The settings a LocationClient reads: the scan span and whether an address is wanted.
 */
public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy, Battery_Saving
	}

	LocationMode locationMode = LocationMode.Hight_Accuracy;
	boolean ignoreCacheException = true;
	/** Below 1000 ms the client reports one fix per start. */
	int scanSpan = 0;
	boolean isNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void SetIgnoreCacheException(boolean ignore) {
		this.ignoreCacheException = ignore;
	}

	public void setScanSpan(int span) {
		this.scanSpan = span;
	}

	public void setIsNeedAddress(boolean need) {
		this.isNeedAddress = need;
	}
}
