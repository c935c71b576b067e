/*
 * Tracks an AttachUploader upload in the stored Attachment loaded by its fileCode, saving size and
 * status and sending local broadcasts at start, each 5-percent step, finish and failure. The
 * Attachment may be missing, in which case only the broadcasts are sent. The finish broadcast
 * carries the uploader's appCode together with the file code.
 */
package com.priberel.teacher.util.im;

import com.google.gson.Gson;
import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

/*
 * 每个附件上传者类
 */
public class UploadAttachListener {
	private AttachUploader uploader;
	private Attachment attachment;
	private double progress;
	private Gson gson;

	public UploadAttachListener(AttachUploader uploader) {
		this.uploader = uploader;
		gson = Utility.CreateGson();
		// Looked up by the local fileCode rather than a server id, and may be null.
		attachment = ServerHelper.LoadAttachmentById(uploader.fileCode,
				uploader.app.getApplicationContext());
	}

	public void onConnected() {
		System.out.println("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + this.uploader.fileSize);
		progress = 0;
		if (attachment != null) {
			// The long size is parsed back as an int, so a size above Integer.MAX_VALUE throws
			// NumberFormatException.
			this.attachment.setFile_size(Integer
					.parseInt(this.uploader.fileSize + ""));
			this.attachment
					.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(this.attachment,
					this.uploader.app.getApplicationContext());
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(
				this.uploader.app.getApplicationContext(),
				"com.priberel.teacher.attachmentUploadStart", this.uploader.fileCode);
	}

	public void onProgress(long progressValue) {
		Utility.DebugMsg("已上传：" + progressValue);
		if (attachment != null) {
			// The new size is only set in memory here, and it is saved when onFinish or onError
			// runs.
			this.attachment.setFile_transferred_size(Integer
					.valueOf(progressValue + ""));
		}
		// Integer percent compared with the last broadcast value. For example, with fileSize 2000,
		// a value of 1024 gives 51, which jumps from 0 straight to 51 and sends one broadcast.
		if ((progressValue * 100 / uploader.fileSize) - progress >= 5) {
			progress = progressValue * 100
					/ uploader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(
					this.uploader.app.getApplicationContext(),
					"com.priberel.teacher.attachmentUploadProgress",
					this.uploader.fileCode + "," + progress);
		}
	}

	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		if (attachment != null) {
			this.attachment.setFile_transferred_size(Integer
					.parseInt(this.uploader.fileSize + ""));
			this.attachment
					.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(this.attachment,
					this.uploader.app.getApplicationContext());
		}
		try {
			// Waits 500 ms on the calling thread after saving and before the finish broadcast.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}

		BroadcastHelper.getInstance().sendNativeBroadcast(
				this.uploader.app.getApplicationContext(),
				"com.priberel.teacher.attachmentUploadFinish",
				new String[] { "appCode", "args" },
				new String[] { this.uploader.appCode, this.uploader.fileCode });
	}

	public void onError(String errMsg) {
		System.out.println("发生错误：" + errMsg);
		if (attachment != null) {
			this.attachment
					.setTransfer_status(MessageHelper.Transfer_status_fail);
			ServerHelper.UpdateAttachment(this.attachment,
					this.uploader.app.getApplicationContext());
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(
				this.uploader.app.getApplicationContext(),
				"com.priberel.teacher.attachmentUploadFail", this.uploader.fileCode);
	}
}
