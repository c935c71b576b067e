/*
 * Uploads one local file to the box server over a raw TCP socket on a background thread and
 * reports each stage through a QmUploadListener. The upload runs in a fixed order. It connects,
 * sends a JSON header whose type depends on the file path, and waits for an accepting reply. It
 * then streams the file bytes and reads a final reply. The cancel flag is shared between the
 * caller's thread and the upload thread, and it stops the send loop and silences error reports.
 */
package com.priberel.teacher.ui.qiaoma.server;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.ui.qiaoma.msg.RetMsg;
import com.priberel.teacher.ui.qiaoma.msg.UpdateFromPhone;
import com.priberel.teacher.ui.qiaoma.msg.UpdateImgFromPhone;
import com.priberel.teacher.ui.qiaoma.msg.UpdateResFromPhone;
import com.priberel.teacher.util.Utility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/** 上传文件 */
public class QmUploader implements Runnable {

	/** 文件路径 */
	public String filePath;
	/** 版本 */
	public String version;
	/** 文件大小 */
	public long fileSize;
	/** 上下文 */
	public MeansApplication app;
	/**
	 * Opened anew by each upload() call and closed in its outer finally; onUploadRes reads from
	 * it, so it must only be called while the socket is open.
	 */
	private Socket socket;
	/** 是否取消上传 */
	private boolean isCancel = false;

	/** 上传监听 */
	private QmUploadListener listener;
	/**
	 * Set by start() and cleared by cancel() after it has been interrupted.
	 */
	private Thread threadMain;

	/** 创建上传对象
	 * @param app 上下文
	 * @param filePath 文件路径
	 * @param version 版本
	 * */
	public QmUploader(MeansApplication app, String filePath,
			String version) {
		this.app = app;
		this.filePath = filePath;
		this.version = version;
		listener = new QmUploadListener(this);
	}

	/** 启动上传 */
	public void start() {
		// Each call starts a new thread running run(), so the caller must not call start() twice
		// on one uploader.
		threadMain = new Thread(this);
		threadMain.start();
	}

	/** 取消上传 */
	public void cancel() {
		// The flag is set before the interrupt so that the send loop stops and run() does not
		// report the resulting exception as an error.
		isCancel = true;
		if (threadMain != null) {
			threadMain.interrupt();
			threadMain = null;
		}
	}

	@Override
	public void run() {
		try {
			upload();
		} catch (Exception e) {
			System.out.println("上传文件时发生意外错误：" + e.getMessage());
			// Failures after a cancel, such as an interrupted sleep, are logged but not passed to
			// onError.
			if (listener != null && !isCancel) {
				listener.onError(e.getMessage());
			}
		}
	}

	/** 上传文件 */ 
	public void upload() throws Exception {
		boolean isError = false;
		// Connection timeout is 10000 ms; if connect throws, the exception reaches run() and
		// onConnected is never called.
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.boxServerAddress),
				5008), 10000);
		try {
			if (listener != null) {
				listener.onConnected();
			}
			
			String msg;
			Gson send_gson = Utility.CreateGson();
			// The header is chosen by path substring. A resource package sends the version parsed
			// as an int, which throws on non-digits. A splash image sends type "welcome" with the
			// version as its code. Any other file sends the version string with its size.
			// File.length() gives 0 for a missing file.
			if (filePath.contains("安装包/resversion/")) {
				UpdateResFromPhone msgUpdate = new UpdateResFromPhone(app.QIAOMA_TOKEN);
				msgUpdate.setVersion(Integer.parseInt(version));
				File file = new File(filePath);
				fileSize = file.length();
				msgUpdate.setFileSize(fileSize);
				msg = send_gson.toJson(msgUpdate);
			} else if (filePath.contains("闪屏图片/")) {
				UpdateImgFromPhone msgUpdate = new UpdateImgFromPhone(app.QIAOMA_TOKEN);
				msgUpdate.setImgType("welcome");
				msgUpdate.setCode(version);
				File file = new File(filePath);
				fileSize = file.length();
				msgUpdate.setFileSize(fileSize);
				msg = send_gson.toJson(msgUpdate);
			} else {
				UpdateFromPhone msgUpdate = new UpdateFromPhone(app.QIAOMA_TOKEN);
				msgUpdate.setVersion(version);
				File file = new File(filePath);
				fileSize = file.length();
				msgUpdate.setApkSize(fileSize);
				msg = send_gson.toJson(msgUpdate);
			}

			OutputStream outStr = socket.getOutputStream();
			outStr.write(msg.getBytes());
			outStr.flush();

			// The server must answer the header with code 0 before any file bytes are sent; any
			// other code ends the upload with onError.
			RetMsg retMsg = onUploadRes();
			if (retMsg.getCode() != 0) {
				isError = true;
				if (listener != null) {
					listener.onError(retMsg.getMessage());
				}
			}

			if (!isError) {
				if (listener != null) {
					listener.onStart();
				}

				FileInputStream fileStr = new FileInputStream(filePath);
				try {
					long sendSize = 0;
					byte[] b = new byte[1024];
					Date lastDate = new Date();
					// The loop runs until sendSize reaches fileSize or the upload is cancelled.
					// For example, a 2500-byte file goes out in writes of 1024, 1024 and 452
					// bytes.
					while (sendSize < fileSize && !isCancel) {
						int len = fileStr.read(b, 0, b.length);

						// A -1 read before fileSize is reached retries every 50 ms. lastDate is
						// reset after each successful read, so the 30-second limit counts from the
						// last data read.
						if (len == -1) {
							if (sendSize == fileSize) {
								Thread.sleep(50);
							} else {
								System.out.println("已上传文件大小与文件实际大小不一致。");
								// 超过30秒读不到数据则停止发送，仍等待服务端响应
								if (new Date().getTime() - lastDate.getTime() > 30 * 1000) {
									if (listener != null) {
										listener.onError("上传失败，读取数据超时。");
									}
									break;
								} else {
									Thread.sleep(50);
								}
							}
							continue;
						}

						lastDate = new Date();
						outStr.write(b, 0, len);
						sendSize += len;

						if (listener != null) {
							listener.onProgress(sendSize);
						}
					}

					if (!isError) {
						// The final reply is read even when the loop ended by cancel or timeout; a
						// null reply is not treated as a failure.
						retMsg = onUploadRes();
						if (retMsg != null) {
							if (retMsg.getCode() != 0) {
								isError = true;
								if (listener != null) {
									listener.onError(retMsg.getMessage());
								}
							}
						}
					}
				} finally {
					fileStr.close();
				}
			}
		} finally {
			socket.close();
		}

		// onFinish fires only when the upload was neither cancelled nor rejected by a reply code.
		if (!isCancel && !isError) {
			if (listener != null) {
				listener.onFinish();
			}
		} else {
			Utility.DebugMsg("--------上传取消/失败---------");
		}
	}

	/** onUploadRes-反馈上传执行结果 */
	private RetMsg onUploadRes() throws Exception{
		RetMsg retMsg = null;
		DataInputStream inputStream = new DataInputStream(socket.getInputStream());
		byte[] b = new byte[1024];
		// A single read of at most 1024 bytes is decoded as one IMPackage, and its body is read as
		// UTF-8.
		inputStream.read(b);

		IMPackage.Package pack = IMPackage.decode(b);
		String str = new String(pack.getBody(), "utf8");
		if (!TextUtils.isEmpty(str)) {
			Utility.DebugMsg("---上传文件响应信息---->" + str);
			Gson get_gson = Utility.CreateGson();
			retMsg = get_gson.fromJson(str, RetMsg.class);
		} else {
			// An empty body becomes code 1 with a fixed message, so callers treat it as a failure.
			retMsg = new RetMsg();
			retMsg.setCode(1);
			retMsg.setMessage("盒子升级发生异常");
		}
		return retMsg;
	}
}
