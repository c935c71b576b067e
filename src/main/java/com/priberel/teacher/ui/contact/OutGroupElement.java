package com.priberel.teacher.ui.contact;

import java.io.Serializable;

/**
 * A contact group or an outside contact. Contacts are read from the server's rows, so their
 * field names are the keys of those rows.
 */
public class OutGroupElement implements Serializable {

	/**
	 * Boxed, so a contact row without these keys leaves them null. Unboxing getGroup_id into an
	 * int would then throw.
	 */
	private Integer id;

	private String name;

	/**
	 * Field names are the keys of the server's rows, so renaming one breaks reading contacts.
	 */
	private int level;

	/**
	 * Contact group of a contact.
	 */
	private Integer group_id;

	private boolean haveChildren;

	private boolean expanded;

	private String mobile;

	private String email;

	private String tel_short;

	private String tel_work;

	/**
	 * A contact group; it counts as having children until it turns out to be empty.
	 */
	public OutGroupElement(int id, String name, int level) {
		this.id = id;
		this.name = name;
		this.level = level;
		this.haveChildren = true;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Integer getGroup_id() {
		return group_id;
	}

	public boolean isHaveChildren() {
		return haveChildren;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getTel_short() {
		return tel_short;
	}

	public String getTel_work() {
		return tel_work;
	}
}
