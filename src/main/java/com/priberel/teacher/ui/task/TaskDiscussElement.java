/*
 * Holds one discussion entry read-only: only getters exist, so each field stays null unless
 * something outside these methods fills it.
 */
package com.priberel.teacher.ui.task;

import java.util.Date;

/**
 * A discussion entry of a task.
 */
public class TaskDiscussElement {

	private Integer id;

	private Integer user_id;

	private String user_name;

	private String content;

	private Date submit_time;

	public Integer getId() {
		return id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getContent() {
		return content;
	}

	public Date getSubmit_time() {
		return submit_time;
	}
}
