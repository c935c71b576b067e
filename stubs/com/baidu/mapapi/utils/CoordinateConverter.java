// Stand-in for the Baidu map SDK's com.baidu.mapapi.utils.CoordinateConverter (no registry serves that SDK):
// the stand-in map and location share one coordinate system, so coordinates pass through unchanged.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	public enum CoordType {
		GPS, COMMON
	}

	private LatLng source;

	public CoordinateConverter from(CoordType type) {
		return this;
	}

	public CoordinateConverter coord(LatLng latLng) {
		this.source = latLng;
		return this;
	}

	public LatLng convert() {
		return source;
	}
}
