// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (no registry serves that SDK).
package com.baidu.location;

/**
 * One fix as LocationClient reports it. A failed lookup has Double.MIN_VALUE for both coordinates.
 */
public class BDLocation {

	/** Type codes of a usable fix; the callers test for exactly these (61, 161, 66, 65). */
	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeCacheLocation = 65;

	private final double latitude;
	private final double longitude;
	private final int locType;
	private final String addrStr;

	BDLocation(double latitude, double longitude, int locType, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	/**
	 * The address of the fix, or null when none was asked for or none was found.
	 */
	public String getAddrStr() {
		return addrStr;
	}
}
