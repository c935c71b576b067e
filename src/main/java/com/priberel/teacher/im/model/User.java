/*
 * Read-only view of the logged-in user. It has getters but no setters or constructor, so its
 * private fields can only be filled by reflection when the login reply is mapped onto the class.
 * The snake_case names are kept exactly as they are, since the reply's keys are expected to match
 * them.
 */
package com.priberel.teacher.im.model;

import java.util.HashMap;

/**
 * The logged-in user as the login reply describes it.
 */
public class User {

	private int id;

	private String code;

	private String name;

	private String mobile;

	private String email;

	private String motto;

	private int sex;

	private int head_id;

	/**
	 * The user's groups by id.
	 */
	private HashMap<String, Group> groups;

	private int create_group;

	private int look_all;

	private int look_self_bureau;

	private int look_self_dep;

	private int look_leader;

	private int look_under;

	private int disable_chpwd;

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getMotto() {
		return motto;
	}

	public int getSex() {
		return sex;
	}

	public int getHead_id() {
		return head_id;
	}

	/**
	 * Returns the stored map itself, not a copy, so changes made through it show in this user.
	 */
	public HashMap<String, Group> getGroups() {
		return groups;
	}

	public int getCreate_group() {
		return create_group;
	}

	public int getLook_all() {
		return look_all;
	}

	public int getLook_self_bureau() {
		return look_self_bureau;
	}

	public int getLook_self_dep() {
		return look_self_dep;
	}

	public int getLook_leader() {
		return look_leader;
	}

	public int getLook_under() {
		return look_under;
	}

	public int getDisable_chpwd() {
		return disable_chpwd;
	}
}
