/*
 * Request whose app is set to "sys" and service to "beginReceive" after super().
 */
package com.priberel.teacher.im.messages;

/**
 * 开始接收消息请求
 */
public class BeginReceiveMsg extends RequestMsg {

	public BeginReceiveMsg() {
		super();
		setApp("sys");
		setService("beginReceive");
	}
	
}
