package com.priberel.teacher.ui.task;

import java.util.Date;

/**
 * A task in the list of sent or received tasks.
 */
public class TaskElement {

	private Integer id;

	private String name;

	private Integer sender_id;

	private String sender_name;

	/**
	 * Comma separated ids of the receivers.
	 */
	private String receivers_id;

	/**
	 * Display names of the receivers; their ids are in receivers_id.
	 */
	private String receivers_name;

	private Date send_time;

	/**
	 * 0 not confirmed, 1 finished, 2 cancelled.
	 */
	private Integer status;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Integer getSender_id() {
		return sender_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public String getReceivers_id() {
		return receivers_id;
	}

	public String getReceivers_name() {
		return receivers_name;
	}

	public Date getSend_time() {
		return send_time;
	}

	public Integer getStatus() {
		return status;
	}
}
