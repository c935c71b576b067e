/*
 * Handles callbacks from a DiskFileDownloader, always keyed by fileId. It loads the Attachment
 * record by server id, updates its size, transferred bytes and transfer status, and saves it in
 * onStart, onFinish and onError. Each stage sends a broadcast carrying the fileId. Progress
 * broadcasts are limited to 5-point steps.
 */
package com.priberel.teacher.util.im;

import com.priberel.teacher.db.Attachment;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.MessageHelper;
import com.priberel.teacher.util.ServerHelper;
import com.priberel.teacher.util.Utility;

import java.io.File;

public class DownloadFileListener {
	private DiskFileDownloader downloader;
	/**
	 * Last percentage broadcast; starts at 0 in onStart.
	 */
	private double progress;
	private Attachment attachment;

	public DownloadFileListener(DiskFileDownloader fileDownloader) {
		this.downloader = fileDownloader;

		attachment = ServerHelper.LoadAttachmentByServerId(downloader.fileId, downloader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg("连接服务器成功！");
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
			// The start broadcast uses the same action as attachment downloads but carries the
			// fileId as its argument.
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadStart", "" + downloader.fileId);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	public void onProgress(long curCount) {
		System.out.println("已下载：" + curCount);
		if (attachment != null)
			attachment.setFile_transferred_size(Integer.valueOf("" + curCount));
		long dd = curCount * 100;
		// Whole-percent step test; e.g. 5200 of 10000 bytes gives 52, broadcast if the last value
		// was 47 or less.
		if (dd / downloader.fileSize - progress >= 5) {
			progress = dd / downloader.fileSize;
			try {
				BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadProgressById", downloader.fileId + "," + progress);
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
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadFinishById", new String[] { "args", "filePath" }, new String[] { "" + downloader.fileId, downloader.fileName });
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	/**
	 * Deletes the partial local file, marks the record failed, then broadcasts the id and error
	 * text under the "args" and "message" extras.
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

			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), "com.priberel.teacher.attachmentDownloadFailById", new String[] { "args", "message" }, new String[] { "" + downloader.fileId, err });
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
}
