/*
 * Sends one request to the box and waits for one reply. run connects to serverAddress on port
 * 5008, starts a ClientMsgReader on its own thread, then sends obj as Gson JSON from another
 * thread. The first data package the reader delivers goes to the listener through onMsg, which
 * then closes the socket and so ends the reader's loop.
 */
package com.priberel.teacher.ui.qiaoma.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Socket;

/**
 * 盒子服务
 * 
 */
public class ClientThread implements Runnable {
	private ClientMsgListener listener;
	private String serverAddress;// 服务器地址
	private int port = 5008;
	private Socket socket;
	private Object obj;

	public ClientThread(String serverAddress, ClientMsgListener listener,
			Object obj) {
		this.listener = listener;
		this.serverAddress = serverAddress;
		this.obj = obj;
	}

	@Override
	public void run() {
		try {
			socket = new Socket(serverAddress, port);
			ClientMsgReader reader = new ClientMsgReader(socket, this);
			reader.init();
			new Thread(reader).start();

			sendMsg(obj);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 返回消息
	 * 
	 * @param msg
	 */
	public void onMsg(String msg) {
		listener.onMsg(msg);
		stop();
	}

	public void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param obj
	 */
	public void sendMsg(final Object obj) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Unlike BoxService, these JSON bytes are written without an IMPackage header,
					// in the platform default charset.
					byte[] bytes = new Gson().toJson(obj).getBytes();
					socket.getOutputStream().write(bytes);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
