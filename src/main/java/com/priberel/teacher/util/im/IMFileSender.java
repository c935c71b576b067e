/*
 * Uploads one local file to the IM server over a TCP socket on its own thread, and reports each
 * stage to a SendFileListener. The exchange runs in a fixed order: an IMPackage-framed JSON
 * SendFileMsg, a text line from the server that must be "ok", the raw file bytes, then one JSON
 * ResponseMsg line. upload() sets fileSize before the listener's onStart and onProgress read it.
 * On success it stores serverId and receiversCount from the response before onFinish runs, so the
 * listener can save them to the message.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.ResponseMsg;
import com.priberel.teacher.im.messages.SendFileMsg;
import com.priberel.teacher.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/*
 * 文件发送者类
 */
public class IMFileSender implements Runnable {
	public int receiverId;
	public String fileName;
	public String fileType;
	public String msgId;
	public int seconds = 0;
	public long fileSize;
	public int serverId;
	public int receiversCount;
	public MeansApplication app;
	public String groupType;
	public int groupId;

	private Thread threadMain;
	private Socket socket;

	private SendFileListener listener;

	public IMFileSender(MeansApplication app, int receiverId, String fileName,
			String fileType, String msgId, int seconds, String groupType,
			int groupId) {
		this.app = app;
		this.fileName = fileName;
		this.fileType = fileType;
		this.receiverId = receiverId;
		this.msgId = msgId;
		this.seconds = seconds;
		this.groupType = groupType;
		this.groupId = groupId;
		// The listener is created last because its constructor reads app and msgId to load the
		// stored message.
		this.listener = new SendFileListener(this);
	}

	/**
	 * Each call starts a new thread on this object. run() turns any exception from upload() into a
	 * single onError call.
	 */
	public void start() {
		this.threadMain = new Thread(this);
		this.threadMain.setName("IMFileSender");
		this.threadMain.start();
	}

	public void run() {
		try {
			upload();
		} catch (Exception ex) {
			System.out.println("上传文件时发生意外错误：" + ex.getMessage());
			if (listener != null) {
				listener.onError(ex.getMessage());
			}
		}
	}

	/**
	 * Requires a non-empty session id. The connect gives up after 10000 ms, and a failure there
	 * only reaches onError through run's catch.
	 */
	public void upload() throws Exception {
		if (TextUtils.isEmpty(app.getSessionId())) {
			throw new Exception("客户端处于离线状态，请稍后再试");
		}
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app
				.getTcpServerAddr()), app.getTcpServerPort()), 10000);

		boolean sendResult = false;
		try {
			if (listener != null) {
				listener.onConnected();
			}
			// 填写文件发送消息
			SendFileMsg fileMsg = new SendFileMsg();
			fileMsg.setReceiverId(receiverId);
			fileMsg.setSessionId(app.getSessionId());

			File fs = new File(fileName);
			fileMsg.setFileName(fs.getName());
			// File.length() returns 0 for a missing file. In that case the send loop below never
			// runs and the server still gets a size of 0.
			fileSize = fs.length();
			fileMsg.setFileSize(fileSize);
			fileMsg.setFileType(this.fileType);
			fileMsg.setSeconds(seconds);
			// The group fields are optional: a null groupType or a groupId of 0 leaves them unset
			// in the message.
			if (this.groupType != null) {
				fileMsg.setGroupType(this.groupType);
			}
			if (this.groupId != 0) {
				fileMsg.setGroupId(this.groupId);
			}
			fileMsg.setFileCode(msgId);

			// The logged JSON comes from Utility.CreateGson, but the JSON that is sent uses a
			// plain Gson, so the two texts may be formatted differently.
			Utility.DebugMsg("文件上传消息" + Utility.CreateGson().toJson(fileMsg));

			String strMsg = new Gson().toJson(fileMsg);
			OutputStream os = socket.getOutputStream();
			os.write(IMPackage.encode(IMPackage.TYPE_DATA,
					strMsg.getBytes()));
			os.flush();
			// 等待服务器的确认
			BufferedReader sin = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			// Blocks until the server sends a line. Any reply other than "ok" is passed to onError
			// as the error text. A closed stream gives null, and the resulting exception reaches
			// run's catch.
			String strRet = sin.readLine();
			Utility.DebugMsg(strRet);
			if (strRet.equals("ok")) {
				// 服务器已确认，开始上传文件内容
				if (listener != null) {
					listener.onStart();
				}
				FileInputStream fis = new FileInputStream(fileName);
				try {
					// The file is sent in chunks of at most 1024 bytes, with a progress callback
					// after each write.
					byte[] data = new byte[1024];
					long totalRead = 0;
					int readLen;
					Date lastReadTime = new Date();
					// Loops until fileSize bytes are sent; logging out mid-transfer ends the send
					// silently without calling onError.
					while (totalRead < fileSize) {
						if (!TextUtils.isEmpty(app.getSessionId())) {
							readLen = fis.read(data, 0, data.length);
							if (readLen != -1) {
								lastReadTime = new Date();
								os.write(data, 0, readLen);
								totalRead += readLen;
								if (listener != null) {
									listener.onProgress(totalRead);
								}
							} else {
								if (totalRead == fileSize) {
									Thread.sleep(50);
								} else {
									System.out.println("已上传文件大小与文件实际大小不一致。");
									// When the file yields fewer bytes than fileSize, reading is
									// retried every 50 ms. If nothing new arrives for more than
									// 30000 ms after the last good read, a timeout is reported and
									// the method returns.
									if ((new Date()).getTime()
											- lastReadTime.getTime() <= 1000 * 30) {
										Thread.sleep(50);
									} else {
										if (listener != null) {
											listener.onError("上传失败，读取数据超时。");
										}
										return;
									}
								}
							}
						} else {
							return;
						}
					}
				} finally {
					// The file is closed before waiting for the server's final answer.
					fis.close();
				}

				BufferedReader br = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				String line = br.readLine();
				Utility.DebugMsg(line);
				ResponseMsg msg = Utility.CreateGson().fromJson(line,
						ResponseMsg.class);
				// A code of 0 means success: the response's msgId becomes serverId. Any other code
				// sends the server's message to onError.
				if (msg.getCode() == 0) {
					sendResult = true;
					this.serverId = msg.getMsgId();
					this.receiversCount = msg.getReceiversCount();
				} else {
					Utility.DebugMsg(msg.getMessage());
					if (listener != null) {
						listener.onError(msg.getMessage());
					}
				}
			} else {
				if (listener != null) {
					listener.onError(strRet);
				}
			}
		} finally {
			// This runs on every path, including the early returns in the loop. Those returns
			// leave sendResult false, so onFinish is skipped.
			socket.close();
		}

		// onFinish fires only after the socket is closed and only when the server returned code 0.
		if (listener != null && sendResult) {
			listener.onFinish();
		}
	}
}
