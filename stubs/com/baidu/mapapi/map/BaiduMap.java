// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (no registry serves that SDK):
// it keeps the map's status and markers; nothing is drawn.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: its centre, its zoom (kept between the levels set) and its markers.
 */
public class BaiduMap {

	private LatLng target;
	private float zoom = 12;
	private float maxZoom = 21;
	private float minZoom = 4;
	private final List<Marker> markers = new ArrayList<Marker>();

	BaiduMap() {
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.status.target != null)
			target = update.status.target;
		if (!Float.isNaN(update.status.zoom))
			zoom = update.status.zoom;
		zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
	}

	/**
	 * Without a map on screen there is nothing to animate: the status is set at once.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public void setMaxAndMinZoomLevel(float max, float min) {
		maxZoom = max;
		minZoom = min;
		zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
	}

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options.position, options.icon);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}
}
