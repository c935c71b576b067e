// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOfflineMapListener (no registry serves that SDK).
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {

	void onGetOfflineMapState(int type, int state);
}
