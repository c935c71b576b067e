package com.priberel.teacher.im.model;

import java.io.Serializable;

/**
 * A chat group of the current user.
 */
public class Group implements Serializable {

	/**
	 * Group is Serializable, so every field added here must be serializable too.
	 */
	private int id;

	private String name;

	/**
	 * "user", "app" or "temp".
	 */
	private String type;

	/**
	 * The user who created the group.
	 */
	private int user_id;

	/**
	 * Ids of the members; a new group has none.
	 */
	private int[] users = new int[0];

	/**
	 * Ids of the members, comma separated.
	 */
	private String membersId;

	/**
	 * Application the group belongs to, e.g. "task".
	 */
	private String app_code;

	/**
	 * An Integer rather than an int, so an absent value stays null instead of 0.
	 */
	private Integer app_data_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	/**
	 * Returns the array itself, so changes to it show in the group. It is null if setUsers(null)
	 * was called.
	 */
	public int[] getUsers() {
		return users;
	}

	public void setUsers(int[] users) {
		this.users = users;
	}

	public String getMembersId() {
		return membersId;
	}

	public String getApp_code() {
		return app_code;
	}

	public Integer getApp_data_id() {
		return app_data_id;
	}
}
