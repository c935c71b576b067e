package com.priberel.teacher.push;

/**
 * 推送错误侦听者的基类
 */
public abstract class PushErrorListener {
	/** 推送核心服务 */
	protected CoreService service;

	public PushErrorListener(CoreService core) {
		// Keeps the core service so subclasses can act on it when an error arrives.
		this.service = core;
	}

	/**
	 * 发生错误时调用（在单独的线程中）
	 * @param code 错误码
	 * @param message 错误信息
	 */
	public abstract void onError(int code, String message);
}
