/*
 * Serializable holder for a folder-like entry with id, parent id, name, color, unread count,
 * category and two UI flags. Each constructor fills a different pair or trio of fields and sets
 * isClickable to false. All other fields keep their defaults: null for the boxed ones and 0 for
 * unread_num.
 */
package com.priberel.teacher.ui.renxin;

import java.io.Serializable;

public class RenXinFolderElement implements Serializable {
	private Integer id;
	private Integer parent_id;
	private String name;
	private String color;
	private int unread_num;
	private Integer category_id;
	private boolean isClickable;// 是否可点击

	private boolean isChecked;

	/**
	 * The (int, String) and (String, int) constructors differ only in argument order, so swapping
	 * the arguments picks the other constructor and sets unread_num instead of id.
	 */
	public RenXinFolderElement(int id, String name) {
		this.isClickable = false;
		this.id = id;
		this.name = name;
	}

	public RenXinFolderElement(String name, int unread_num) {
		this.isClickable = false;
		this.name = name;
		this.unread_num = unread_num;
	}

	public RenXinFolderElement(String name, int id, String color) {
		this.isClickable = false;
		this.name = name;
		this.id = id;
		this.color = color;
	}

	/**
	 * Builds color-only entries; id and name stay null.
	 */
	public RenXinFolderElement(String color, boolean isChecked) {
		this.isClickable = false;
		this.color = color;
		this.isChecked = isChecked;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getParent_id() {
		return parent_id;
	}

	public void setParent_id(Integer parent_id) {
		this.parent_id = parent_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getUnread_num() {
		return unread_num;
	}

	public void setUnread_num(int unread_num) {
		this.unread_num = unread_num;
	}

	public Integer getCategory_id() {
		return category_id;
	}

	public void setCategory_id(Integer category_id) {
		this.category_id = category_id;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public boolean isClickable() {
		return isClickable;
	}

	public void setClickable(boolean isClickable) {
		this.isClickable = isClickable;
	}

}
