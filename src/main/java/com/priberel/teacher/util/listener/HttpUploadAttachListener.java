/*
 * Turns upload callbacks into local broadcasts tagged with the local file code, so other
 * components can follow one attachment upload. onStart resets the throttle baseline, onProgress
 * reports every 2 percent or more, and onFinish or onError sends the closing broadcast.
 */
package com.priberel.teacher.util.listener;

import android.content.Context;

import com.google.gson.Gson;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

public class HttpUploadAttachListener {
	Context context;
	private Gson gson;
	/**
	 * Last percentage broadcast; the baseline for the 2-point throttle.
	 */
	private double progress;
	public long fileSize;
	String localCode;
	String appCode;
	public HttpUploadAttachListener(String appCode,String fileCode, long fileSize, Context context) {
		this.appCode = appCode;
		this.localCode = fileCode;
		this.fileSize = fileSize;
		this.context = context;
		this.gson = Utility.CreateGson();
	}
	public void onConnected() {
		Utility.DebugMsg("连接服务器成功");
	}
	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小："+fileSize);
		// Resetting here lets a reused listener report from zero again.
		progress = 0;
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.priberel.teacher.attachHttpUploadStart", localCode);
	}

	public void onProgress(long perent) {
		Utility.DebugMsg("已上传："+perent);
		// Long arithmetic truncates before widening to double, e.g. 1500 of 4000 bytes gives 37;
		// fileSize must be nonzero.
		double fProgress = 100 * perent / fileSize;
		double delta = fProgress - progress;
		// only broadcast once the percentage has advanced by at least 2
		if (delta >= 2) {
			progress = 100 * perent / fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.priberel.teacher.attachHttpUploadProgress", localCode + "," + progress);
		}
	}
	public void onFinish(String fileCode,String fileId){
		Utility.DebugMsg("上传完毕。");
		// Keys and values pair by position, so "args" carries the local file code.
		BroadcastHelper.getInstance().sendNativeBroadcast(
				context,
				"com.priberel.teacher.attachHttpUploadFinish",
				new String[]{"appCode","args","fileCode","fileId"},
				new String[]{appCode,localCode,fileCode,fileId});

	}
	public void onError(String errMsg) {
		Utility.DebugMsg("发生错误："+errMsg);
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.priberel.teacher.attachHttpUploadFail", localCode);
	}
	
}
