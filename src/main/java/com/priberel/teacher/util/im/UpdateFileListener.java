/*
 * Tracks a DiskFileUpdateLoader upload in the stored Attachment found by the loader's id, and
 * announces each stage by local broadcast keyed by fileCode. Every database write is skipped when
 * no Attachment was found, but the broadcasts are still sent. The finish broadcast carries the
 * loader's netdiskResponse as JSON.
 */
package com.priberel.teacher.util.im;

import com.google.gson.Gson;
import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

/*
 * 文件在线更新类
 */
public class UpdateFileListener {
	private DiskFileUpdateLoader uploader;
	private Attachment attachment;
	private double progress;
	private Gson gson;

	public UpdateFileListener(DiskFileUpdateLoader uploader) {
		this.uploader = uploader;
		gson = Utility.CreateGson();
		// Can be null. Every method checks for that before touching the record.
		attachment = ServerHelper.LoadAttachmentByServerId(uploader.id,
				uploader.app.getApplicationContext());
	}

	public void onConnected() {
		System.out.println("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + this.uploader.fileSize);
		progress = 0;
		if (attachment != null) {
			// Converts the long size through its decimal text. A size above Integer.MAX_VALUE
			// throws NumberFormatException.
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
			// The size is updated in memory only; the Attachment is saved in onStart, onFinish and
			// onError.
			this.attachment.setFile_transferred_size(Integer
					.valueOf(progressValue + ""));
		}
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
			// Holds the calling thread for 500 ms between saving the Attachment and sending the
			// finish broadcast.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}

		BroadcastHelper.getInstance().sendNativeBroadcast(
				this.uploader.app.getApplicationContext(),
				"com.priberel.teacher.attachmentUploadFinish",
				new String[] { "args", "value" },
				new String[] { this.uploader.fileCode, gson.toJson(this.uploader.netdiskResponse) });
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
				"com.priberel.teacher.attachmentUploadFail",
				new String[] { "args", "message" },
				new String[] { this.uploader.fileCode, errMsg });
	}
}
