package com.priberel.teacher.ui.renxin;

import java.io.Serializable;

/**
 * A receiver of a task message and how far the receiver has got with it.
 */
public class ReceiverInfo implements Serializable {

	/**
	 * Boxed, so it may be null, unlike receiver_type and status, which read 0 when not set (a
	 * plain receiver).
	 */
	private Integer receiver_id;

	private String receiver_name;

	/**
	 * 0 for a receiver, 1 for a copy, other values for a blind copy.
	 */
	private int receiver_type;

	private int status;

	public Integer getReceiver_id() {
		return receiver_id;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	public int getReceiver_type() {
		return receiver_type;
	}

	public int getStatus() {
		return status;
	}
}
