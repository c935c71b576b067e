// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (no registry serves that SDK).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * A marker that BaiduMap.addOverlay put on the map.
 */
public class Marker {

	private LatLng position;
	private final BitmapDescriptor icon;

	Marker(LatLng position, BitmapDescriptor icon) {
		this.position = position;
		this.icon = icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}
}
