/*
 * Android service that keeps one TCP connection to the box on port 5008 and relays messages both
 * ways through local broadcasts. Its Receiver handles three actions. connect sets the address and
 * opens the socket on a new thread. stopConnect marks the service stopped and closes the socket.
 * sendMsg frames a string with IMPackage and writes it on a new thread. A MsgReader built with
 * this service runs on its own thread for each connection, and onMessage re-broadcasts any string
 * it is given as msgRet. The status field decides whether a failed connect is retried and whether
 * sends are refused.
 */
package com.priberel.teacher.ui.qiaoma.server;

import com.priberel.teacher.im.IMPackage;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class BoxService extends Service {
	/**
	 * This is the wait between automatic reconnect attempts, in seconds; connectSocket multiplies
	 * it by 1000.
	 */
	public static int RECONNECT_SEC = 8;// 自动连接时，每隔8秒一次
	/**
	 * CONNECT_STOP is set by stopConnect. It stops retries in connectSocket and refuses sends
	 * until the next connect broadcast resets status.
	 */
	private static int CONNECT_UN = -1;// 未连接
	private static int CONNECT_EN = 0;// 已连接
	private static int CONNECT_STOP = 10;// 停止连接

	/**
	 * ClientThread uses this same port number for its one-shot requests.
	 */
	private int serverPort = 5008;// 端口
	private String serverAddress;// 服务器地址
	private Socket socket;
	private MsgReader reader;// 读数据
	private OutputStream outputStream;
	private Thread threadRead;
	
	private int status = CONNECT_UN;

	private Handler handler;
	private Receiver receiver;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		// connectSocket reuses this reader on the first connect and builds a new one only when an
		// earlier read thread exists.
		reader = new MsgReader(this);
		initReceiver();
		Utility.DebugMsg("盒子服务已启动");
	}

	/**
	 * 收到服务器消息后调用该方法
	 * 
	 * @param msg
	 */
	public void onMessage(String msg) {
		try {
			Utility.DebugMsg("收到信息：" + msg);
			// Each received message goes out as the args of a msgRet broadcast, the same action
			// that carries the connect and send status JSON below.
			BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.msgRet", msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送信息出错后调用该方法,如连接断开
	 * 
	 * @param errorCode
	 * @param errorMsg
	 */
	public void onError(int errorCode, String errorMsg) {
		Utility.DebugMsg(errorMsg);
		status = CONNECT_UN;
	}

	/**
	 * 直接发送消息
	 * 
	 * @param obj
	 *            可接受String类型或其它类型,但其它类型必须支持Gson转换
	 * @throws IOException
	 */
	private void sendMsgDirect(Object obj) throws IOException {
		// Strings are sent as their bytes in the platform default charset. Other objects are
		// turned into JSON with Gson.
		boolean isString = obj instanceof String;
		if (isString) {
			Utility.DebugMsg("发送消息：" + obj);
		} else {
			Utility.DebugMsg("发送消息："+ Utility.CreateGson().toJson(obj));
		}
		byte[] body = isString ? ((String) obj).getBytes() : new Gson()// 将对象转换为JSON字符串
				.toJson(obj).getBytes();
		// outputStream is null until the first successful connect, so an earlier send throws, and
		// the Receiver handles that through its reconnect path.
		outputStream.write(IMPackage.encode(IMPackage.TYPE_DATA, body));
		outputStream.flush();
	}

	/**
	 * 连接Socket,
	 * 
	 * @param autoConnect
	 *            是否为自动重连
	 * @return
	 */
	private boolean connectSocket(boolean autoConnect) {
		Utility.DebugMsg("服务地址: " + serverAddress);
		// With no address ever received there is nothing to dial, so the call returns false
		// without retrying.
		if (TextUtils.isEmpty(serverAddress)) {
			return false;
		}

		// Any earlier socket is closed first, which also costs the 100 ms sleep in closeSocket.
		closeSocket();
		try {
			socket = new Socket();
			SocketAddress remoteAddress = new InetSocketAddress(
					InetAddress.getByName(serverAddress), serverPort);// 服务器地址和端口
			socket.connect(remoteAddress, 10 * 1000);// 设置连接超时为10秒
			outputStream = socket.getOutputStream();
			Utility.DebugMsg("socket连接成功");
			
			// An existing read thread is interrupted and a fresh MsgReader is built, so the new
			// thread does not share parse state with the old one.
			if(threadRead!=null){
				threadRead.interrupt();
				threadRead = null;
				reader =new MsgReader(this);
			}
			reader.init();
			threadRead = new Thread(reader);
			threadRead.start();
			
			//连接成功的,则通知
			if (!autoConnect) {
				BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.msgRet",
						"{\"code\":0,\"type\":\"concectOK\"}");
			}
			return true;
		} catch (Exception e) {
			Utility.DebugMsg("socket连接失败");
			// After stopConnect, a failure ends here with no message and no retry.
			if (status == CONNECT_STOP) {
				return false;
			}
			// A requested connect tries once and reports code 101. In automatic mode the method
			// sleeps and calls itself, trying every 8 s, plus up to 10 s of connect timeout, until
			// it connects or status becomes CONNECT_STOP.
			if (!autoConnect) {
				BroadcastHelper.sendNativeBroadcast(this, "com.priberel.teacher.msgRet",
						"{\"code\":101,\"type\":\"concectFail\"}");
				status = CONNECT_UN;
				return false;
			}

			try {
				Thread.sleep(RECONNECT_SEC * 1000);
			} catch (InterruptedException e1) {
				Utility.DebugError(e1);
			}
			// 每隔RECONNECT_SEC秒循环连接
			return connectSocket(autoConnect);
		}
	}

	/**
	 * 关闭Socket
	 */
	private void closeSocket() {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Only socket is set back to null; the 100 ms pause runs even when nothing was open.
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception ignora) {
			}
			socket = null; 
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
	}
	
	/**
	 * 初始化广播接收器
	 */
	private void initReceiver(){
		receiver =new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priberel.teacher.connect");
		filter.addAction("com.priberel.teacher.stopConnect");
		filter.addAction("com.priberel.teacher.sendMsg");
		// RECEIVER_NOT_EXPORTED, available from API 33, keeps broadcasts from other apps away from
		// this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
	}
	
	/**
	 * 内部类：广播接收者，用于接收连接、停止连接和发送消息的请求
	 */
	private class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			Utility.DebugMsg(action);
			Utility.GetApplication(context);
			// connect resets status, so it also lifts an earlier stopConnect. An empty args keeps
			// the last address. Socket work runs on a new thread because onReceive runs on the
			// main thread, where Android forbids network calls.
			if (action.equals("com.priberel.teacher.connect")) {
				status = CONNECT_UN;
				String args = intent.getStringExtra("args");
				if (!TextUtils.isEmpty(args)) {
					serverAddress = args;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						connectSocket(false);
					}
				}).start();
			} else if (action.equals("com.priberel.teacher.stopConnect")) {// 停止连接
				Utility.DebugMsg("停止连接");
				status = CONNECT_STOP;
				closeSocket();
			} else if (action.equals("com.priberel.teacher.sendMsg")) {
				final String msg = intent.getStringExtra("args");	
				// Sends are refused only after stopConnect; otherwise a send is tried even if no
				// connect has succeeded.
				if(status==CONNECT_STOP){
					Utility.DebugMsg("已停止连接，不能发送消息");
					return;
				}
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							sendMsgDirect(msg);
							// 休眠50ms等待服务器接收到完整的消息
							Thread.sleep(50);
						} catch (Exception e) {
							// Any send failure reports code 102 to listeners, then reconnects in
							// automatic mode on this same thread. The failed message is not sent
							// again.
							Utility.DebugMsg("发送消息失败");
							String s = "{\"code\":102,\"message\":\"";
							s+="正在重新连接设备,请稍候再试";
							s+="\",\"type\":\"error\"}";
							BroadcastHelper.sendNativeBroadcast(context, "com.priberel.teacher.msgRet", s);
							status = CONNECT_UN;
							connectSocket(true);
						}
					}
				}).start();
			}
		}

	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

}
