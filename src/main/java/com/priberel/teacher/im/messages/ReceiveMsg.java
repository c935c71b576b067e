/*
 * Request with app "sys" and service "receiveMsg" that carries a message id; msgId reads 0 until
 * set.
 */
package com.priberel.teacher.im.messages;

/**
 * 接收离线消息成功
 */
public class ReceiveMsg extends RequestMsg {
	
	private int msgId; // 最旧的id

	public ReceiveMsg() {
		super();
		setApp("sys");
		setService("receiveMsg");
	}
	
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
	
}
