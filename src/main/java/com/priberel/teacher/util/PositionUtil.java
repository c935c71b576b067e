/*
 * Converts a BD-09 coordinate to GCJ-02 by removing fixed offsets, turning the point into a radius
 * and angle, adjusting both slightly, and passing the sine part first and the cosine part second.
 */
package com.priberel.teacher.util;

import com.priberel.teacher.ui.map.Gps;

/**
 * 坐标系转换
 */
public class PositionUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	/**
	 * 百度坐标(BD-09)转为火星坐标(GCJ-02)
	 * @param bdLat 纬度
	 * @param bdLon 经度
	 */
	public static Gps bd09_To_Gcj02(double bdLat, double bdLon) {
		double x = bdLon - 0.0065;
		double y = bdLat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new Gps(z * Math.sin(theta), z * Math.cos(theta));
	}
}
