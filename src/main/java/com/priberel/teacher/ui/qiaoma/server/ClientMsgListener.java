package com.priberel.teacher.ui.qiaoma.server;

/**
 * 盒子返回消息
 * 
 */
public interface ClientMsgListener {
	/**
	 * 收到信息
	 * 
	 * @param msg
	 */
	void onMsg(String msg);
}
