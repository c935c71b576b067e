package com.priberel.teacher.ui.notice;

import java.util.Date;

/**
 * A notice in the list of notices sent to the current user.
 */
public class NoticeElement {

	/**
	 * Only getters: the fields can be filled only by reflection or from inside this class.
	 */
	private Integer id;

	private String title;

	private Integer sender_id;

	private String sender_name;

	private Date send_time;

	/**
	 * 2 once the notice has been read.
	 */
	private Integer receive_status;

	public Integer getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Integer getSender_id() {
		return sender_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public Date getSend_time() {
		return send_time;
	}

	/**
	 * May be null. Unboxing it to compare with 2 throws then.
	 */
	public Integer getReceive_status() {
		return receive_status;
	}
}
