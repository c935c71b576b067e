/*
 * Downloads a file from the public or personal network disk over a raw TCP connection on a
 * background thread and writes it to fileName. run() creates the file and its folders, then
 * download() sends a DownloadFileMsg whose task code depends on look. It reads a JSON reply
 * holding the size and streams the body into the file. readcount and downcount persist between
 * calls, so a short transfer is resumed from the bytes already written, with at most three
 * requests. Outcome and progress go to a DownloadFileListener built around this instance.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.DownloadFileMsg;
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
 * 下载文件类
 *
 */
public class DiskFileDownloader implements Runnable {

	public MeansApplication app;
	public int look;
	public int fileId;
	public String fileName;
	public long fileSize;
	public int createUid;
	private long readcount = 0;
	private int downcount = 0;

	private Thread threadMain;
	private Socket socket;

	private DownloadFileListener listener;

	public DiskFileDownloader(MeansApplication app,int look, int fileId, String fileName, int createUid){
		this.app = app;
		this.look = look;
		this.fileId = fileId;
		this.fileName = fileName;
		this.createUid = createUid;

		this.listener = new DownloadFileListener(this);
	}
	
	public void start(){
		threadMain = new Thread(this);
		threadMain.start();
	}

	@Override
	public void run(){
		
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			
			download();
			
			
		} catch (Exception e) {
			System.out.println("下载文件时发生意外错误："+e.getMessage());
			if (listener != null)
				listener.onError(e.getMessage());
		}
	}
	
	public void download() throws Exception {
		
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()),app.getTcpServerPort()),10000);
		boolean error = false;
		try{
			
			if (listener != null)
				listener.onConnected();
			// A look value of 1 selects the public task code, and every other value selects the
			// personal one.
			String taskCode="";
			//公有盘
			if(look==1){
				taskCode = "public/downloadFile";
			}
			//私有盘
			else{
				taskCode = "personal/downloadFile";
			}
			DownloadFileMsg msg = new DownloadFileMsg(taskCode);
			msg.setSessionId(app.getSessionId());
			msg.setFileId(fileId);
			// A createUid of 0 leaves the field unset in the request.
			if(createUid!=0){
				msg.setCreateUid(createUid);
			}			
			// Only a resumed attempt sends a start offset, equal to the bytes already on disk.
			if (readcount > 0) {
				msg.setStart(readcount);
			}
			downcount++;
			
			OutputStream os = socket.getOutputStream();
			os.write(IMPackage.encode(IMPackage.TYPE_DATA, new Gson().toJson(msg).getBytes()));
			os.flush();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String responseMsg = reader.readLine();
			// Text before the first '{' is dropped so only the JSON object is parsed. For example,
			// ab{"code":0} becomes {"code":0}.
			if(responseMsg.indexOf("{")!=0){
				responseMsg = responseMsg.substring(responseMsg.indexOf("{"), responseMsg.length());
			}
			Utility.DebugMsg(responseMsg);
			
			ReceiveFileRetMsg retMsg = Utility.CreateGson().
					fromJson(responseMsg, ReceiveFileRetMsg.class);
			
			if(retMsg.getCode()==0){
				fileSize = retMsg.getFileSize();
				
				// onStart fires once, on the first attempt only, because resumes have readcount
				// above zero.
				if(listener!=null && readcount==0)
					listener.onStart();
				
				InputStream fis = socket.getInputStream();				
				// 续传时追加到已下载的数据之后
				FileOutputStream fos = new FileOutputStream(fileName, readcount > 0);
				
				try{					
					byte[] buffer = new byte[1024];
					os.write(0);
					os.flush();
					
					// 循环读取socket数据，至文件读取完毕，或附件下载出错
					while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
						int count = fis.read(buffer, 0, buffer.length);
						if (count==-1) {
							break;
						}
						fos.write(buffer, 0, count);
	
						readcount += count;
						
						if(listener!=null)
							listener.onProgress(readcount);
					}
				}catch(Exception ex){
					// Transfer errors are only printed. With error still false, the checks after
					// the socket closes either retry or report, based on readcount.
					ex.printStackTrace();
				}finally{
					fos.close();					
				}
			
				// 错误标志为false，表示没有报错
				error = false;
				
			}else{
				// 发生错误，提示错误信息。
				if (listener != null)
					listener.onError(retMsg.getMessage());
				
				error = true;
			}
		
		}finally{
			socket.close();
		}
			
		if (!error) {
			// 没有发生错误，并且readcount==fileSize，表示已经成功接收完所有文件，发送完成消息。
			if (readcount==fileSize) {
				if (listener != null)
					listener.onFinish();
			} else if (TextUtils.isEmpty(app.getSessionId())) {
				// 没有发生错误，但是readcount<fileSize，并且sessionId=null，表示程序已经退出，下载失败。
				if (listener != null)
					listener.onError("下载失败，用户已离线。");
			} else if (downcount<3) {
				//重试下载
				Thread.sleep(1 * 1000);
				// This is a recursive retry. If the stream ends at 3000 of 5000 bytes, the next
				// request asks from offset 3000 and appends. Once downcount reaches 3, onError is
				// called instead of another retry.
				download();
			} else
				if (listener != null)
					listener.onError("下载失败，请稍后再试。");
		}
		
	}
	
}
