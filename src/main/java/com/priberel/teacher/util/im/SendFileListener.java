/*
 * Tracks an IMFileSender upload in the stored Msg loaded by its local msgId. At each stage it
 * saves the Msg and sends a local broadcast carrying the Msg as JSON. It reads the sender's
 * fileSize, serverId and receiversCount, which the sender fills in as the upload proceeds.
 */
package com.priberel.teacher.util.im;

import com.google.gson.Gson;
import com.priberel.teacher.db.Msg;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.Utility;

/*
 * 文件上传类
 */
public class SendFileListener {
	private IMFileSender uploader;
	private Msg msg;
	private double progress;
	private Gson gson;

	public SendFileListener(IMFileSender uploader) {
		this.uploader = uploader;
		gson = Utility.CreateGson();
		msg = MessageHelper.loadMsgById(uploader.msgId,
				uploader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg("连接服务器成功！");
	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + this.uploader.fileSize);
		progress = 0;
		// fileSize is known here because IMFileSender measures the file before it calls onStart.
		this.msg.setFile_size(this.uploader.fileSize);
		this.msg.setTransfer_status(MessageHelper.Transfer_status_working);
		// IMFileSender assigns serverId only after the final server response, so on a first upload
		// this is still 0 here. The ids are then filled in by onFinish.
		if (uploader.serverId > 0) {
			this.msg.setServer_id(uploader.serverId);
			this.msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(this.msg,
				this.uploader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(
				uploader.app.getApplicationContext(),
				"com.priberel.teacher.chatFileStart", gson.toJson(this.msg));
	}

	public void onProgress(long progressValue) {
		Utility.DebugMsg("已传输" + progressValue);
		// The transferred size is kept in memory only; this method never saves the Msg.
		this.msg.setFile_transferred_size(progressValue);
		// A broadcast goes out each time the integer percent rises by at least 5 since the last
		// one. For example, with fileSize 4096, values of 1024 and 2048 give 25 and 50.
		if ((progressValue * 100 / uploader.fileSize) - progress >= 5) {
			progress = progressValue * 100 / uploader.fileSize;
			BroadcastHelper.getInstance().sendNativeBroadcast(
					this.uploader.app.getApplicationContext(),
					"com.priberel.teacher.chatFileProgress", gson.toJson(this.msg));
		}
	}

	public void onFinish() {
		Utility.DebugMsg("上传完毕。");
		this.msg.setFile_transferred_size(this.uploader.fileSize);
		this.msg.setTransfer_status(MessageHelper.Transfer_status_success);
		if (uploader.serverId > 0) {
			this.msg.setServer_id(uploader.serverId);
			this.msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(this.msg,
				this.uploader.app.getApplicationContext());

		BroadcastHelper.getInstance().sendNativeBroadcast(
				uploader.app.getApplicationContext(),
				"com.priberel.teacher.chatFileFinish", gson.toJson(this.msg));
	}

	public void onError(String errMsg) {
		Utility.DebugMsg("发生错误：" + errMsg);
		// onError is itself called from IMFileSender.run's catch, so exceptions here, such as a
		// null msg, are logged instead of being thrown off the thread.
		try {
			this.msg.setTransfer_status(MessageHelper.Transfer_status_fail);
			MessageHelper.UpdateMsg(this.msg,
					this.uploader.app.getApplicationContext());

			BroadcastHelper.getInstance().sendNativeBroadcast(
					uploader.app.getApplicationContext(),
					"com.priberel.teacher.chatFileFail", gson.toJson(this.msg));
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}
}
