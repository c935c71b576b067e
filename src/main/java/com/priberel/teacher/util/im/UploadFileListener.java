/*
 * Tracks a DiskFileUploader upload in the stored Attachment found by the uploader's id, saving
 * size and status and sending local broadcasts keyed by fileCode. Start, progress and finish
 * behave as in the other attachment listeners, with the finish broadcast carrying netdiskResponse
 * as JSON. onError expects the error text to be a JSON object and forwards only its "message"
 * entry.
 */
package com.priberel.teacher.util.im;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.util.HashMap;

/*
 * 每个文件上传者类
 */
public class UploadFileListener {
	private DiskFileUploader uploader;
	private Attachment attachment;
	private double progress;
	private Gson gson;

	public UploadFileListener(DiskFileUploader uploader) {
		this.uploader = uploader;
		gson = Utility.CreateGson();
		// Looked up by the uploader's server id, and may be null, which skips all database
		// updates.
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
			// The long size goes through its decimal text into an int, which throws
			// NumberFormatException above Integer.MAX_VALUE.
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
			// Updates the in-memory record only. It is saved at finish or failure.
			this.attachment.setFile_transferred_size(Integer
					.valueOf(progressValue + ""));
		}
		// Broadcasts only when the integer percent has risen by 5 or more. For example, with
		// fileSize 8192, the first 1024 bytes give 12 and the next 1024 give 25.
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
			// Delays the finish broadcast by 500 ms on the calling thread after the record is
			// saved.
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
		try {
			// errMsg must be JSON with a "message" key. Otherwise the exception is printed and no
			// fail broadcast is sent, even though the record is already marked failed.
			HashMap<String, Object> obj = gson.fromJson(errMsg,
					new TypeToken<HashMap<String, Object>>() {
					}.getType());

			BroadcastHelper.getInstance().sendNativeBroadcast(
					this.uploader.app.getApplicationContext(),
					"com.priberel.teacher.attachmentUploadFail",
					new String[] { "args", "message" },
					new String[] { this.uploader.fileCode,
							obj.get("message").toString() });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
