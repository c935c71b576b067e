/*
 * Request with app "sys" and service "getOfflineMsg", passed to the super constructor.
 */
package com.priberel.teacher.im.messages;

/**
 * 请求离线消息
 */
public class GetOfflineMsg extends RequestMsg {

	public GetOfflineMsg() {
		super("sys", "getOfflineMsg");
	}

}
