/*
 * Holds a template's or category's ids, name, type and its allow and confirm values. Only type and
 * type_id can be changed after creation; every other field has a getter only.
 */
package com.priberel.teacher.ui.renxin;

import java.io.Serializable;

/**
 * A task message template, or a category of templates, and what its messages allow.
 */
public class TemplateInfo implements Serializable {

	private Integer id;

	private String name;

	private String type;

	private Integer type_id;

	private Integer category_id;

	/**
	 * These fields are Integer, so a value never set reads as null, not 0; unboxing it to int
	 * throws NullPointerException.
	 */
	private Integer allow_reply;

	private Integer allow_forward;

	private Integer confirm_finish;

	private Integer allow_circulate;

	private Integer allow_assign;

	private Integer allow_tag;

	private Integer allow_archive;

	private Integer allow_remind;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getType_id() {
		return type_id;
	}

	public void setType_id(Integer type_id) {
		this.type_id = type_id;
	}

	public Integer getCategory_id() {
		return category_id;
	}

	public Integer getAllow_reply() {
		return allow_reply;
	}

	public Integer getAllow_forward() {
		return allow_forward;
	}

	public Integer getConfirm_finish() {
		return confirm_finish;
	}

	public Integer getAllow_circulate() {
		return allow_circulate;
	}

	public Integer getAllow_assign() {
		return allow_assign;
	}

	public Integer getAllow_tag() {
		return allow_tag;
	}

	public Integer getAllow_archive() {
		return allow_archive;
	}

	public Integer getAllow_remind() {
		return allow_remind;
	}
}
