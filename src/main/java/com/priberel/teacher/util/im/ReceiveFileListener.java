/*
 * Mirrors a download's progress into the stored Msg found by the receiver's fileId, saving it and
 * sending a local broadcast with the Msg as JSON at start, throttled progress, finish and failure.
 * For an image message whose downloader has a non-zero thumbnail, each callback updates the
 * thumbnail status and size fields. In every other case it updates the main file fields.
 */
package com.priberel.teacher.util.im;

import com.google.gson.Gson;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;

/*
 * 每个文件下载管理者
 */
public class ReceiveFileListener {
	private IMFileReceiver downloader;
	private Msg msg;
	private double progress;
	private Gson gson;

	public ReceiveFileListener(IMFileReceiver downloader) {
		this.downloader = downloader;
		gson = Utility.CreateGson();
		// May be null if no row matches yet. onStart looks it up again before the first use.
		msg = MessageHelper.loadMsgByServerId(downloader.fileId,
				downloader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始下载，文件大小：" + this.downloader.fileSize);
		progress = 0;
		if (msg == null) {
			msg = MessageHelper.loadMsgByServerId(
					this.downloader.fileId,
					this.downloader.app.getApplicationContext());
		}
		// Thumbnail downloads of images update only the thumbnail fields, so the full image's
		// status is left as it was.
		if (msg.getContent_type().equals("image") && downloader.thumbnail != 0) {
			this.msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_working);
		} else {
			this.msg.setTransfer_status(MessageHelper.Transfer_status_working);
		}
		MessageHelper.UpdateMsg(this.msg, this.downloader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(
				downloader.app.getApplicationContext(),
				"com.priberel.teacher.chatFileStart", gson.toJson(this.msg));
	}

	/**
	 * Sizes set here stay in memory. The Msg is saved only in onStart, onFinish and onError.
	 */
	public void onProgress(long progressValue) {
		if (msg.getContent_type().equals("image") && downloader.thumbnail != 0) {
			this.msg.setThumbnail_transferred_size(progressValue);
		} else {
			this.msg.setFile_transferred_size(progressValue);
		}
		
		// Integer percent math with a 5-point step. For example, with fileSize 10000, a value of
		// 1024 gives 10, which is 10 - 0 >= 5, so a broadcast goes out and progress becomes 10.
		if ((progressValue * 100 / downloader.fileSize) - progress >= 5) {
			progress = progressValue * 100 / downloader.fileSize;
			
			BroadcastHelper.getInstance().sendNativeBroadcast(
					this.downloader.app.getApplicationContext(),
					"com.priberel.teacher.chatFileProgress", gson.toJson(this.msg));
		}
	}

	/**
	 * The transferred size is set to the full fileSize, whatever the last progress value was.
	 */
	public void onFinish() {
		Utility.DebugMsg("下载完毕。");
		if (msg.getContent_type().equals("image") && downloader.thumbnail != 0) {
			this.msg.setThumbnail_transferred_size(this.downloader.fileSize);
			this.msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
		} else {
			this.msg.setFile_transferred_size(this.downloader.fileSize);
			this.msg.setTransfer_status(MessageHelper.Transfer_status_success);
		}
		MessageHelper.UpdateMsg(this.msg, this.downloader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(
				downloader.app.getApplicationContext(),
				"com.priberel.teacher.chatFileFinish", gson.toJson(this.msg));
	}

	/**
	 * Marks whichever field onStart chose as failed and saves it. The downloaded size is left as
	 * reached.
	 */
	public void onError(String errMsg) {
		Utility.DebugMsg("发生错误：" + errMsg);
		if (msg.getContent_type().equals("image") && downloader.thumbnail != 0) {
			this.msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_fail);
		} else {
			this.msg.setTransfer_status(MessageHelper.Transfer_status_fail);
		}
		MessageHelper.UpdateMsg(this.msg, this.downloader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(
				downloader.app.getApplicationContext(),
				"com.priberel.teacher.chatFileFail", gson.toJson(this.msg));
	}
}
