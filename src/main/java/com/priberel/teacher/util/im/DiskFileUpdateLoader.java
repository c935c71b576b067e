/*
 * Replaces an existing network disk file, chosen by id, with a local file sent over a raw TCP
 * connection on a background thread. upload() sends an UpdateFileMsg with the file name and length
 * under a public or personal task code and expects a reply line of ok. It then streams the file in
 * 1024-byte chunks and parses a NetdiskResponseMsg. A code of 0 stores that message and sets
 * finished, which is the only path to onFinish. Server errors and read timeouts go to the
 * UpdateFileListener's onError, while a cleared session ends the upload with neither callback.
 */
package com.priberel.teacher.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.MeansApplication;
import com.priberel.teacher.im.IMPackage;
import com.priberel.teacher.im.messages.NetdiskResponseMsg;
import com.priberel.teacher.im.messages.ResponseMsg;
import com.priberel.teacher.im.messages.UpdateFileMsg;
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

/**
 * 上传文件类
 *
 */
public class DiskFileUpdateLoader implements Runnable {
	
	public MeansApplication app;
    public int look;
	public String fileName;
	public String fileCode;
	public long fileSize;
	public int id;
	/**
	 * Assigned in this class only when the final result has code 0, just before onFinish is
	 * called.
	 */
	public NetdiskResponseMsg netdiskResponse;

	private Thread threadMain;
	private Socket socket;

	private UpdateFileListener listener;

	public DiskFileUpdateLoader(MeansApplication app, int look, String filePath, String fileCode, int id){
		this.app = app;
		this.fileName = filePath;
		this.fileCode = fileCode;
		this.id = id;
		this.look = look;
		this.listener = new UpdateFileListener(this);
	}
	
	public void start(){
		threadMain = new Thread(this);
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			upload();
			
		} catch (Exception e) {
			
			System.out.println("上传文件时发生意外错误："+e.getMessage());
			if (listener != null)
				listener.onError(e.getMessage());
		}
	}
	
	public void upload() throws Exception {
		socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()),app.getTcpServerPort()),10000);
		boolean finished = false;
		try{
			if (listener != null)
				listener.onConnected();
			
			// A look value of 1 selects the public task code, and every other value selects the
			// personal one.
			String taskCode="";
			//公有盘
			if(look==1){
				taskCode = "public/updateFile";
			}
			//私有盘
			else{
				taskCode = "personal/updateFile";
			}
			UpdateFileMsg msg = new UpdateFileMsg(taskCode);
			msg.setSessionId(app.getSessionId());
			msg.setFileId(id);
			File file = new File(fileName);
			msg.setFileName(file.getName());
			// The length is measured once and sent in the header. The send loop stops at this many
			// bytes.
			fileSize = file.length();
			msg.setFileSize(fileSize);
				
			OutputStream os = socket.getOutputStream();
			os.write(IMPackage.encode(IMPackage.TYPE_DATA, new Gson().toJson(msg).getBytes()));
			os.flush();
				
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String reply = reader.readLine();
			Utility.DebugMsg(reply);
			// 读取服务器在收到上传附件信息包后返回的信息。
			// 如果返回值为ok，表示服务器准备接收附件数据，那么直接发送即可。
			ResponseMsg errorMsg = null;
			// A reply with text before a '{' is cut to the JSON object and parsed, so its message
			// replaces the raw reply in the error branch. A reply that starts with '{' is not
			// parsed and is reported as received.
			if(reply.contains("{")){
			   if(reply.indexOf("{")!=0)
			   {
				   reply = reply.substring(reply.indexOf("{"), reply.length());
				   errorMsg = Utility.CreateGson().fromJson(reply, ResponseMsg.class);				   
			   }
			}
			
			if (reply.equals("ok")) {
					if (listener != null)
						listener.onStart();
					
					FileInputStream fis = new FileInputStream(fileName);			
					long writecount = 0;
					try{
						byte[] buffer = new byte[1024];
						Date last = new Date();
						// 循环发送数据，至文件读取完毕，或附件上传出错
						while (writecount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
							int count = fis.read(buffer, 0, buffer.length);
							// The file ended before fileSize bytes, so the loop polls every 50 ms.
							// It gives up 30 seconds after the last chunk was sent, reports
							// onError and leaves finished false.
							if (count==-1) {
								if (writecount==fileSize)
									break;
								else {
									System.out.println("已上传文件大小与文件实际大小不一致。");
									long now = new Date().getTime();
									if (now - last.getTime() > 30 * 1000) {
										if (listener != null) {
											listener.onError("上传失败，读取数据超时。");
										}
										break;
									}
									Thread.sleep(50);
								}
							} else {
								last = new Date();
								os.write(buffer, 0, count);
								writecount += count;
								if (listener != null) {
									listener.onProgress(writecount);
								}
							}
						}
						
						// After a timeout or a cleared session, fewer bytes were sent, so the
						// method returns without reading a result. The outer finally still closes
						// the socket, and onFinish is not reached.
						if (writecount < fileSize)
							return;
						reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String responseMsg = reader.readLine();
						Utility.DebugMsg(responseMsg);
						// This applies the same trimming as the first reply, dropping text before
						// the first '{' before parsing.
						if(responseMsg.indexOf("{")!=0){
							responseMsg = responseMsg.substring(responseMsg.indexOf("{"), responseMsg.length());
						}
						
						NetdiskResponseMsg retMsg = Utility.CreateGson().
								fromJson(responseMsg, NetdiskResponseMsg.class);
						
						if(retMsg.getCode()==0){
							netdiskResponse = retMsg;
							finished = true;
						}else{
							Utility.DebugMsg(retMsg.getMessage());
							
							if (listener != null)
								listener.onError(retMsg.getMessage());
							
						}
					}finally{
						fis.close();
					}
			} else {	
					// 服务器返回出错信息
			    if(errorMsg!=null) reply = errorMsg.getMessage();
			    Utility.DebugMsg(reply);
				if (listener != null)
					listener.onError(reply);
			}
		}finally{
			socket.close();
		}
		
		if (finished && listener != null)
			listener.onFinish();
		
	}

	
}
