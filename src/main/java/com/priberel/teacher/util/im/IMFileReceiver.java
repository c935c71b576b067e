/*
 * Downloads a server file, or its thumbnail, by id into a local path on a named background thread.
 * run() clears and recreates the target file before calling download(). download() sends a
 * ReceiveFileMsg, reads a JSON status line that gives the file size, writes one zero byte to ask
 * for the data, then appends received bytes until the size is reached. A short transfer is retried
 * with the offset already received, up to five attempts in all, with a 1-second pause between
 * them. Logout ends the transfer as an offline error.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.ReceiveFileMsg;
import com.priberel.teacher.im.messages.ReceiveFileRetMsg;
import com.priberel.teacher.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 文件接收器
 */
public class IMFileReceiver implements Runnable {

	public MeansApplication app;
	public int fileId;
	public int thumbnail;
	public String fileName; // 本地路径
	/**
	 * Bytes written so far across all attempts; also sent as the resume offset.
	 */
	private long readcount = 0;
	/**
	 * Number of attempts made, capping retries at five.
	 */
	private int downcount = 0;
	public long fileSize;
	private ReceiveFileListener listener;
	private Thread threadMain;
	private Socket socket;

	public IMFileReceiver(MeansApplication _app, int fileId, String fileName, int thumbnail) {
		this.app = _app;
		this.fileId = fileId;
		this.fileName = fileName;
		this.thumbnail = thumbnail;
		this.listener = new ReceiveFileListener(this);
	}

	public void start() {
		threadMain = new Thread(this);
		threadMain.setName("IMFileReceiver");
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			// Any earlier file is removed first, because download() only appends to the file.
			File newfile = new File(fileName);
			if (newfile.exists())
				newfile.delete();
			newfile.getParentFile().mkdirs();
			{
				newfile.createNewFile();
				download();
			}
		} catch (Exception e) {
			System.out.println("下载文件时发生意外错误：" + e.getMessage());
			if (listener != null)
				listener.onError(e.getMessage());
		}
	}

	public void download() throws Exception {
		System.out.println("第 " + (downcount + 1) + " 次下载，文件读取开始位置：" + readcount);
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10 * 1000);
		try {
			if (listener != null)
				listener.onConnected();

			ReceiveFileMsg p = new ReceiveFileMsg();
			p.setSessionId(app.getSessionId());
			p.setId(fileId);
			// Only a retry that already received bytes sends a start offset; the first request
			// omits it.
			if (readcount > 0)
				p.setStart(readcount);
			p.setThumbnail(thumbnail);

			downcount++;
			Gson gson = new Gson();
			OutputStream out = socket.getOutputStream();
			out.write(IMPackage.encode(IMPackage.TYPE_DATA, gson.toJson(p).getBytes()));
			out.flush();

			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String msg = in.readLine();
			Utility.DebugMsg("下载文件：" + msg);

			ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(msg, ReceiveFileRetMsg.class);
			if (msgRet.getCode() == 0) {
				fileSize = msgRet.getFileSize();
				// onStart fires only while nothing has been received, so a resumed attempt does
				// not reset progress.
				if (listener != null && readcount == 0)
					listener.onStart();
			} else {
				System.out.println(msgRet.getMessage());
				if (listener != null)
					listener.onError(msgRet.getMessage());
				return;
			}

			InputStream input = socket.getInputStream();
			// Append mode makes a retry continue after the bytes written by earlier attempts.
			FileOutputStream fileOut = new FileOutputStream(fileName, true);
			try {
				byte[] buf = new byte[1024];
				// 开始接收文件
				out.write(0);// 告知服务器可以开始发送文件
				out.flush();

				while (readcount < fileSize) {
					// An empty session id means logout; the loop stops, and the check after
					// closing reports it as offline.
					if (TextUtils.isEmpty(app.getSessionId()))
						break;

					int len = input.read(buf, 0, buf.length);
					// The stream ending before fileSize is not an error here; the retry logic
					// below handles the short count.
					if (len == -1)
						break;// 已经读到输入流的尽头。

					fileOut.write(buf, 0, len);// 写入文件内容
					readcount += len;
					if (listener != null)
						listener.onProgress(readcount);
				}
			} finally {
				fileOut.close();
			}
		} finally {
			socket.close();
		}

		// Success is decided only after the socket and file are closed.
		if (readcount == fileSize) {
			if (listener != null)
				listener.onFinish();
			return;
		} else if (TextUtils.isEmpty(app.getSessionId())) {
			if (listener != null)
				listener.onError("下载失败，用户已离线。");
			return;
		} else if (downcount < 5) {
			Thread.sleep(1000);
			download();
		} else {
			if (listener != null)
				listener.onError("下载失败，请稍后再试。");
		}
	}// end of download method
}
