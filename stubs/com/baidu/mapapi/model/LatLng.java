// Stand-in for the Baidu map SDK's com.baidu.mapapi.model.LatLng (no registry serves that SDK).
package com.baidu.mapapi.model;

/**
 * A point in degrees.
 */
public class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
