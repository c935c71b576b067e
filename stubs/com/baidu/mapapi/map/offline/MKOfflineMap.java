// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.offline.MKOfflineMap (no registry serves that SDK):
// there are no offline map packages, so nothing is imported and the listener is never called.
package com.baidu.mapapi.map.offline;

public class MKOfflineMap {

	/** State types a listener gets (the callers' own switches use 0 and 4 for these). */
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	public static final int TYPE_VER_UPDATE = 4;

	private MKOfflineMapListener listener;

	public void init(MKOfflineMapListener listener) {
		this.listener = listener;
	}

	public void getUpdateInfo(int cityId) {
	}

	/**
	 * Returns how many offline packages were imported: none.
	 */
	public int importOfflineData() {
		return 0;
	}
}
