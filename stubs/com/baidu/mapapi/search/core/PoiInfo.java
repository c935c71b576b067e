// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.core.PoiInfo (no registry serves that SDK).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

/**
 * One place; a run puts these in PoiSearch.places.
 */
public class PoiInfo {

	public String name;
	public String address;
	public LatLng location;
}
