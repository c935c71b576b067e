package com.priberel.teacher.ui.workcircleImage;

import android.support.v4.app.Fragment;

import com.priberel.teacher.ui.renxin.RenXinImageDetailFragment;

/**
 * One page of WorkcircleImagePagerActivity. The page itself is RenXinImageDetailFragment, which
 * already shows a local file ("native") or a server file code (any other flag) with pinch zoom.
 */
public class ImageDetailFragment {

	/**
	 * Each call builds a new fragment; both arguments are passed on unchanged.
	 */
	public static Fragment newInstance(String url, String flag) {
		return RenXinImageDetailFragment.newInstance(url, flag);
	}
}
