/*
 * Relays an uploader's events as local broadcasts carrying its file path, plus the percent for
 * progress or the message for errors.
 */
package com.priberel.teacher.ui.qiaoma.server;

import com.google.gson.Gson;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

public class QmUploadListener {
	private double progress;
	private QmUploader uploader;
	private Gson gson;

	public QmUploadListener(QmUploader uploader) {
		this.uploader = uploader;
		gson = Utility.CreateGson();
	}	
	
	public void onConnected() {
		System.out.println("连接服务器成功！");
	}
	
	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小："+uploader.fileSize);
		// Resets the last broadcast percent so that each new upload reports from zero.
		progress = 0;
		BroadcastHelper.sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.priberel.teacher.fileUploadStart", uploader.filePath);
	}

	public void onProgress(long curr) {
		Utility.DebugMsg("已上传："+curr);
		long v = curr*100;
		double currProgress = v/uploader.fileSize;
		// Broadcasts only when progress has moved at least one point. With fileSize 200, curr 4
		// gives 2 and is sent after 0, but a following curr 5 stays below the threshold and is not
		// sent.
		if(currProgress - progress >= 1) {
			progress = v/uploader.fileSize;
			BroadcastHelper.sendNativeBroadcast(uploader.app.getApplicationContext(), 
					"com.priberel.teacher.fileUploadProgress", uploader.filePath+","+progress);
		}
	}
	
	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		try {
			// Delays the finish broadcast by half a second on the calling thread.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
		BroadcastHelper.sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.priberel.teacher.fileUploadFinish", uploader.filePath);
	}
	
	public void onError(String error) {
		try {
			System.out.println("发生错误："+ error);
			BroadcastHelper.sendNativeBroadcast(uploader.app.getApplicationContext(), 
					"com.priberel.teacher.fileUploadError", uploader.filePath+","+error);
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
}
