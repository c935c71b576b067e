// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.poi.PoiDetailResult (no registry serves that SDK):
// the stand-in search gives no details, so this is never made.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
