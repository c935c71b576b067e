/*
 * Static entry points that each build one transfer task for messages, attachments or disk files
 * from the given arguments and call start() on it. The task object is neither kept nor returned,
 * so this class offers no way to cancel or query a task afterwards.
 */
package com.priberel.teacher.util;

import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.util.im.AttachDownloader;
import com.priberel.teacher.util.im.AttachUploader;
import com.priberel.teacher.util.im.DiskFileDownloader;
import com.priberel.teacher.util.im.DiskFileUpdateLoader;
import com.priberel.teacher.util.im.DiskFileUploader;
import com.priberel.teacher.util.im.IMFileReceiver;
import com.priberel.teacher.util.im.IMFileSender;

/**
 * 即时通讯消息助手
 */
public class IMHelper {

    /**
     * 即时通讯文件发送任务
     */
    public static void sendFile(MeansApplication application, Integer toUserId, String orgFileName,
                                String fileName, String md5, int fileSize, String ext, int messageType) {
        // A null recipient id is passed on as 0.
        int mToUserId = toUserId == null ? 0 : toUserId.intValue();
        IMFileSender sender = new IMFileSender(application, mToUserId, orgFileName, fileName, md5, fileSize, ext, messageType);
        sender.start();
    }

    /**
     * 即时通讯文件接收任务
     */
    public static void receiveFile(MeansApplication application, int messageId, String fileUrl, int fileSize) {
        IMFileReceiver receiver = new IMFileReceiver(application, messageId, fileUrl, fileSize);
        receiver.start();
    }

    /**
     * 即时通讯文件接收任务
     */
    public static void receiveFile(MeansApplication application, int messageId, String fileUrl) {
        // Delegates with a file size of 0.
        receiveFile(application, messageId, fileUrl, 0);
    }

    /**
     * 上传附件任务
     */
    public static void uploadAttach(MeansApplication application, String orgFileName, String filename, String md5, int fileSize, boolean lng) {
        // lng is passed through unchanged to AttachUploader.
        AttachUploader uploader = new AttachUploader(application, orgFileName, filename, md5, fileSize, lng);
        uploader.start();
    }

    /**
     * 下载附件任务
     */
    public static void downloadAttach(MeansApplication application, int messageId, String orgFilePath, String url, String ext, int fileSize) {
        AttachDownloader downloader = new AttachDownloader(application, messageId, orgFilePath, url, ext, fileSize);
        downloader.start();
    }

    /**
     * 下载文件任务
     */
    public static void downloadFile(MeansApplication application, int fileId, int fileCategory, String filePath, int fileSize) {
        DiskFileDownloader dd = new DiskFileDownloader(application, fileId, fileCategory, filePath, fileSize);
        dd.start();
    }

    /**
     * Takes a category id, whereas updateFile takes the id of an existing file; both forward
     * filename, url and size unchanged.
     */
    public static void uploadFile(MeansApplication application, int catId, String filename, String url, int fileSize) {
        DiskFileUploader du = new DiskFileUploader(application, catId, filename, url, fileSize);
        du.start();
    }

    public static void updateFile(MeansApplication application, int fileId, String filename, String url, int fileSize) {
        DiskFileUpdateLoader du = new DiskFileUpdateLoader(application, fileId, filename, url, fileSize);
        du.start();
    }
}
