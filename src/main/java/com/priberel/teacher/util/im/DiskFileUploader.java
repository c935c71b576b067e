/*
 * Uploads a local file to the TCP server's netdisk, either to the public area or the personal
 * area. start() runs upload() on a new thread, and run() turns any exception into a listener
 * error. upload() connects and sends an encoded JSON request with the folder, file name, size and
 * code. It then needs the text line "ok" before streaming the file in 1 KB chunks, and reads a
 * JSON result line last. State is reported through the UploadFileListener built in the
 * constructor, and a successful result is left in netdiskResponse.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.NetdiskResponseMsg;
import com.priberel.teacher.im.messages.ResponseMsg;
import com.priberel.teacher.im.messages.UploadFileMsg;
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

public class DiskFileUploader implements Runnable {

	public MeansApplication app;
	public String fileCode;
	public String fileName;
	/**
	 * 1 selects the public upload message type; any other value selects the personal one.
	 */
	public int look;
	/**
	 * Filled in by upload() from the local file's length, not by the constructor.
	 */
	public long fileSize;
	public int id;
	private UploadFileListener listener;
	private Thread threadMain;
	private Socket socket;

	// 返回值 服务器端返回的结果
	public NetdiskResponseMsg netdiskResponse;

	public DiskFileUploader(MeansApplication app, int look, String fileName, String fileCode, int id) {
		this.app = app;
		this.fileName = fileName;
		this.fileCode = fileCode;
		this.id = id;
		this.look = look;
		listener = new UploadFileListener(this);
	}

	/**
	 * Each call creates and starts a new thread running run(), so calling it twice starts two
	 * uploads.
	 */
	public void start() {
		threadMain = new Thread(this);
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			upload();
		} catch (Exception e) {
			System.out.println("上传文件时发生意外错误：" + e.getMessage());
			if (listener != null)
				listener.onError(e.getMessage());
		}
	}

	// 文件上传逻辑
	public void upload() throws Exception {
		socket = new Socket();
		// Connect gives up after 10 seconds; once connected, the socket is closed by the finally
		// block whatever the outcome.
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10 * 1000);

		try {
			if (listener != null)
				listener.onConnected();

			String msgType = look == 1 ? "public/uploadFile" : "personal/uploadFile";
			UploadFileMsg uploadFile = new UploadFileMsg(msgType);
			uploadFile.setSessionId(app.getSessionId());

			uploadFile.setFolderId(id);
			File f = new File(fileName);
			uploadFile.setFileName(f.getName());
			fileSize = f.length();
			uploadFile.setFileSize(fileSize);
			uploadFile.setFileCode(fileCode);
			Gson gson = new Gson();

			OutputStream out = socket.getOutputStream();
			out.write(IMPackage.encode(IMPackage.TYPE_DATA, gson.toJson(uploadFile).getBytes()));
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String ret = in.readLine();
			Utility.DebugMsg(ret);
			ResponseMsg msgret = null;
			// A reply with text before its first brace is cut to the JSON part and parsed, so its
			// message can be reported; e.g. "x{...}" becomes "{...}". A reply starting with "{" is
			// left unparsed.
			if (ret.contains("{") && ret.indexOf("{") != 0) {
				ret = ret.substring(ret.indexOf("{"), ret.length());
				msgret = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
			}
			// Only the exact line "ok" lets the file bytes be sent; anything else goes to the
			// error branch.
			if (ret.equals("ok")) {
				// 上传文件
				if (listener != null)
					listener.onStart();
				FileInputStream sendFile = new FileInputStream(fileName);
				try {
					long readcount = 0;
					byte[] buffer = new byte[1024];
					Date dd = new Date();
					// fileSize was measured before sending, so the loop ends after exactly that
					// many bytes even if the file grows meanwhile.
					while (readcount < fileSize) {
						// Logging out (an empty session id) stops the send partway. The upload then
						// ends without waiting for the server's result line.
						if (TextUtils.isEmpty(app.getSessionId()))
							return;

						int lenght = sendFile.read(buffer, 0, buffer.length);// 读取文件内容
						if (lenght == -1) {
							if (readcount == fileSize) {
								// 文件传输完毕，等待接收服务器返回的操作结果。
								Thread.sleep(50);
								continue;
							}
							System.out.println("已上传文件大小与文件实际大小不一致。");
							Date dd2 = new Date();
							// dd is reset after every successful read, so this measures 30 seconds
							// with no new data, not total upload time.
							if (dd2.getTime() - dd.getTime() > 30 * 1000) {
								// 超过30秒未读取到文件数据，视为超时
								if (listener != null)
									listener.onError("上传失败，读取数据超时。");
								return;
							}

							// 尚未超时，稍后重试
							Thread.sleep(50);
							continue;
						} else
							dd = new Date();

						out.write(buffer, 0, lenght);// 发送文件内容
						readcount += lenght;

						if (listener != null)
							listener.onProgress(readcount);
					}
				} finally {
					sendFile.close();
				}

				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				ret = in.readLine();
				Utility.DebugMsg(ret);

				// Text before the first brace is removed before the result is parsed as JSON.
				if (ret.indexOf("{") != 0) {
					ret = ret.substring(ret.indexOf("{"), ret.length());
				}

				NetdiskResponseMsg rtnMsg = Utility.CreateGson().fromJson(ret, NetdiskResponseMsg.class);
				// Code 0 means success; only then is the response kept in netdiskResponse for callers.
				if (rtnMsg.getCode() == 0)
					netdiskResponse = rtnMsg;
				else {
					Utility.DebugMsg(rtnMsg.getMessage());
					// 服务器端返回错误信息
					if (listener != null)
						listener.onError(rtnMsg.getMessage());
					return;
				}
			} else {
				// The parsed server message is preferred over the raw reply line when one was
				// found.
				if (msgret != null)
					ret = msgret.getMessage();
				Utility.DebugMsg(ret);
				// 服务器端返回错误信息
				if (listener != null)
					listener.onError(ret);
				return;
			}
		} finally {
			socket.close();
		}

		// onFinish is reached only after a code-0 response.
		if (listener != null)
			listener.onFinish();
	}// end of upload method
}
