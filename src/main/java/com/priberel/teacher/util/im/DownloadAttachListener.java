/*
 * Handles callbacks from an AttachDownloader. It keeps the matching local Attachment record in
 * step and sends in-app broadcasts. The record is looked up by fileId when fileCode is empty, and
 * by fileCode otherwise. Start, progress and fail broadcasts go out only when fileCode is set.
 * Finish falls back to a ById broadcast when only a positive fileId exists. The record is saved in
 * onStart, onFinish and onError; onProgress only changes it in memory.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;

public class DownloadAttachListener {
	private AttachDownloader downloader;
	/**
	 * Last percentage broadcast, reset to 0 by onStart, so progress broadcasts come in steps of at
	 * least 5 points.
	 */
	private double progress;
	private Gson gson;
	private Attachment attachment;

	public DownloadAttachListener(AttachDownloader downloader) {
		this.downloader = downloader;

		gson = Utility.CreateGson();
		if (TextUtils.isEmpty(downloader.fileCode))
			attachment = ServerHelper.LoadAttachmentByServerId(downloader.fileId, downloader.app.getApplicationContext());
		else
			attachment = ServerHelper.LoadAttachmentById(downloader.fileCode, downloader.app.getApplicationContext());
	}

	public void onConnected() {
		System.out.println("连接服务器成功！");
	}

	public void onStart() {
		System.out.println("开始下载，文件大小：" + downloader.fileSize);
		progress = 0;
		if (attachment != null) {
			attachment.setFile_size(Integer.parseInt("" + downloader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		try {
			if (!TextUtils.isEmpty(downloader.fileCode))
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadStart", downloader.fileCode);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Transferred size is set in memory here without UpdateAttachment, so it is saved only by a
	 * later finish or error update.
	 */
	public void onProgress(long curCount) {
		System.out.println("已下载：" + curCount);
		if (attachment != null)
			attachment.setFile_transferred_size(Integer.valueOf("" + curCount));
		long dd = curCount * 100;
		// Integer division gives whole percent; e.g. 3000 of 10000 bytes gives 30, broadcast if
		// the last one sent was 25 or less.
		if (dd / downloader.fileSize - progress >= 5) {
			progress = dd / downloader.fileSize;
			try {
				if (!TextUtils.isEmpty(downloader.fileCode))
					BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadProgress", downloader.fileCode + "," + progress);
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	public void onFinish() {
		System.out.println("下载完毕。");
		if (attachment != null) {
			attachment.setFile_transferred_size(Integer.parseInt("" + downloader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		try {
			// fileCode takes precedence; fileId is used only when fileCode is empty.
			if (!TextUtils.isEmpty(downloader.fileCode))
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadFinish", new String[] { "args", "filePath" }, new String[] { downloader.fileCode, downloader.fileName });
			else if (downloader.fileId > 0)
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadFinishById", new String[] { "args", "filePath" }, new String[] { "" + downloader.fileId, downloader.fileName });
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Removes the partly written local file before marking the record failed, so no incomplete
	 * file is left at downloader.fileName.
	 */
	public void onError(String err) {
		System.out.println("发生错误：" + err);
		try {
			File dd = new File(downloader.fileName);
			if (dd.exists())
				dd.delete();
			if (attachment != null) {
				attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
				ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
			}
			
			if (!TextUtils.isEmpty(downloader.fileCode))
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadFail", downloader.fileCode);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
}
