package com.priberel.teacher.bean;

import com.baidu.location.BDLocation;

/**
 * A location as handed to pages and sent with task messages.
 */
public class Location {

	/**
	 * Name of a place picked on the map.
	 */
	private String name;

	/**
	 * Address text of the fix.
	 */
	private String addrStr;

	/**
	 * Coordinates stay 0 until they are set or taken from a fix.
	 */
	private double latitude;

	private double longitude;

	public String getName() {
		return name;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Takes the coordinates and the address of a location fix.
	 */
	public void initFromBDLocation(BDLocation location) {
		// name is not set from a fix. Only the coordinates and the address are taken.
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.addrStr = location.getAddrStr();
	}
}
