/*
 * A plain holder for one place: a name, an address text, coordinates as doubles and a checked
 * flag. Every field has a getter and a setter, and each starts at null, 0.0 or false.
 */
package com.priberel.teacher.ui.map;

/**
 * A place offered on the location picker map. It is returned to the caller as JSON.
 */
public class PoiBean {

	private String name;

	private String addrStr;

	/**
	 * Latitude and longitude stay 0.0 until they are set. Since 0.0 is a real coordinate, an unset
	 * place cannot be told apart from one at that point.
	 */
	private double latitude;

	private double longitude;

	private boolean checked;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
