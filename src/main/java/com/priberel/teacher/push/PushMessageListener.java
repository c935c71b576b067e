/*
 * Subclasses get the CoreService through the constructor and keep it in service, so onReceiveMsg
 * can call back into it.
 */
package com.priberel.teacher.push;

/**
 * 推送消息侦听者的基类。CoreService按消息类型把收到的消息（JSON）交给对应的侦听者处理。
 */
public abstract class PushMessageListener {
	/** 推送核心服务 */
	protected CoreService service;

	public PushMessageListener(CoreService core) {
		this.service = core;
	}

	/**
	 * 收到消息时调用（在单独的线程中）
	 * @param response 收到的消息
	 */
	public abstract void onReceiveMsg(String response);
}
