package com.priberel.teacher.ui.contact;

import java.util.Date;

/**
 * A user found or applying to be a friend, or applying to join a role group.
 */
public class FriendElement {

	private String name;

	private int id;

	private int sex;

	private int head_id;

	/**
	 * File code of the head picture; null when the user has none.
	 */
	private String head_code;

	/**
	 * Text of the application.
	 */
	private String content;

	private Date applyTime;

	/**
	 * Found users carry no application, so content and applyTime stay null.
	 */
	public FriendElement(String name, int id, int sex, int head_id, String head_code) {
		this.name = name;
		this.id = id;
		this.sex = sex;
		this.head_id = head_id;
		this.head_code = head_code;
	}

	public FriendElement(String name, int id, int sex, int head_id, String head_code, String content, Date applyTime) {
		this.name = name;
		this.id = id;
		this.sex = sex;
		this.head_id = head_id;
		this.head_code = head_code;
		this.content = content;
		this.applyTime = applyTime;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public int getSex() {
		return sex;
	}

	public int getHead_id() {
		return head_id;
	}

	public String getHead_code() {
		return head_code;
	}

	public String getContent() {
		return content;
	}

	public Date getApplyTime() {
		return applyTime;
	}
}
