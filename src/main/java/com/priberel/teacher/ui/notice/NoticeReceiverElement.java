package com.priberel.teacher.ui.notice;

import java.util.Date;

/**
 * A receiver of a notice and how far the receiver has got with it.
 */
public class NoticeReceiverElement {

	/**
	 * Only getters: the fields can be filled only by reflection or from inside this class.
	 */
	private Integer id;

	private Integer receiver_id;

	private String receiver_name;

	/**
	 * 0 not received, 1 received, 2 opened.
	 */
	private Integer status;

	private Date receive_time;

	private Date open_time;

	public Integer getId() {
		return id;
	}

	public Integer getReceiver_id() {
		return receiver_id;
	}

	public String getReceiver_name() {
		return receiver_name;
	}

	/**
	 * Boxed, so it may be null. Check before comparing it with 0, 1 or 2.
	 */
	public Integer getStatus() {
		return status;
	}

	public Date getReceive_time() {
		return receive_time;
	}

	public Date getOpen_time() {
		return open_time;
	}
}
