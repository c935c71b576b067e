// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.poi.PoiSearch (no registry serves that SDK):
// it searches the places a run puts in PoiSearch.places instead of Baidu's service.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A nearby search answers, on the main thread, with the places within the radius of the option's
 * location, in the order the run gave them, one page of pageCapacity at pageNum. The keyword picks
 * nothing: every place counts. With no place in range the result is RESULT_NOT_FOUND.
 */
public class PoiSearch {

	/** The places that searches answer from; a run fills it. */
	public static final List<PoiInfo> places = new ArrayList<PoiInfo>();

	private static final double EARTH_RADIUS = 6371000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchNearby(PoiNearbySearchOption option) {
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		for (PoiInfo place : places) {
			if (option.location != null && place.location != null
					&& distance(option.location, place.location) <= option.radius)
				found.add(place);
		}
		int from = Math.max(option.pageNum, 0) * option.pageCapacity;
		int to = Math.min(found.size(), from + option.pageCapacity);
		final List<PoiInfo> page = from < to ? new ArrayList<PoiInfo>(found.subList(from, to)) : new ArrayList<PoiInfo>();
		final OnGetPoiSearchResultListener target = listener;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (target == null)
					return;
				if (page.isEmpty())
					target.onGetPoiResult(new PoiResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null));
				else
					target.onGetPoiResult(new PoiResult(SearchResult.ERRORNO.NO_ERROR, page));
			}
		});
		return true;
	}

	/**
	 * Great-circle distance in metres.
	 */
	private static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
