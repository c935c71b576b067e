/*
 * Pulls one frame out of a local video file to use as a thumbnail, through one shared instance;
 * any failure is logged and gives null.
 */
package com.priberel.teacher.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/**
 * 视频缩略图
 */
public class BitmapHelper2 {
	private static BitmapHelper2 instance;

	public static synchronized BitmapHelper2 getInstance() {
		if (instance == null) {
			instance = new BitmapHelper2();
		}
		return instance;
	}

	/**
	 * 取视频的一帧作为缩略图，取不到时为null
	 * @param filePath 本地视频文件
	 */
	public Bitmap createVideoThumbnail(String filePath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			// A negative time lets the retriever choose a representative frame rather than one at
			// a fixed moment.
			return retriever.getFrameAtTime(-1);
		} catch (Exception e) {
			Utility.DebugError(e);
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}
}
