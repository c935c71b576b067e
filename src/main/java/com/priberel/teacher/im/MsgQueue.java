/*
 * First-in, first-out queue of objects: add appends at the tail and get removes the head, both
 * synchronized on the instance, and get returns null when the queue is empty.
 */
package com.priberel.teacher.im;

import java.util.Vector;

/**
 * 消息队列
 */
public class MsgQueue {

	// 消息队列
	private Vector queue = null;

	public MsgQueue() {
		queue = new Vector();
	}

	/**
	 * 添加到队列尾部
	 * 
	 * @param obj
	 */
	public synchronized void add(Object obj) {
		queue.addElement(obj);
	}

	/**
	 * 从队列头取出元素
	 * 
	 * @return 队列为空时返回 null
	 */
	public synchronized Object get() {
		if (queue.size() == 0) {
			return null;
		}

		Object ret = queue.firstElement();
		queue.removeElementAt(0);

		return ret;
	}

}
