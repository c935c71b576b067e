/*
 * An immutable latitude and longitude pair, set once in the constructor and never changed.
 */
package com.priberel.teacher.ui.map;

/**
 * 一个坐标点：纬度和经度
 */
public class Gps {
	private double wgLat;
	private double wgLon;

	public Gps(double wgLat, double wgLon) {
		this.wgLat = wgLat;
		this.wgLon = wgLon;
	}

	public double getWgLat() {
		return wgLat;
	}

	public double getWgLon() {
		return wgLon;
	}
}
