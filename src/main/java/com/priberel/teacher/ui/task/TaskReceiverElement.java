package com.priberel.teacher.ui.task;

import java.util.Date;

/**
 * A receiver of a task and how far the receiver has got with it.
 */
public class TaskReceiverElement {

	private Integer id;

	/**
	 * The user who received the task, not the same value as id.
	 */
	private Integer receiver_id;

	private String receiver_name;

	/**
	 * Below 4 the sender may still confirm the task for this receiver.
	 */
	private Integer status;

	private Date receive_time;

	private Date open_time;

	private Date feedback_time;

	private Date confirm_time;

	public Integer getId() {
		return id;
	}

	public Integer getReceiver_id() {
		return receiver_id;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	public Integer getStatus() {
		return status;
	}

	public Date getReceive_time() {
		return receive_time;
	}

	public Date getOpen_time() {
		return open_time;
	}

	public Date getFeedback_time() {
		return feedback_time;
	}

	public Date getConfirm_time() {
		return confirm_time;
	}
}
