package com.priberel.teacher.keyboard.bean;

import java.util.ArrayList;

/**
 * A group of emoticons shown as pages of line rows by row columns, with its own tab icon in the
 * tool bar. itemPadding and verticalSpacing are in pixels. With showDelBtn the last cell of
 * every page is a delete key.
 */
public class EmoticonSetBean {

	private String name;
	private int line;
	private int row;
	private String iconUri;
	private int itemPadding;
	private int verticalSpacing;
	private boolean showDelBtn;
	/**
	 * Null until set. DBUtil saves a null list as no emoticons and reads it back as an empty list.
	 */
	private ArrayList<EmoticonBean> emoticonList;

	public EmoticonSetBean(String name, int line, int row) {
		this.name = name;
		this.line = line;
		this.row = row;
	}

	public String getName() {
		return name;
	}

	public int getLine() {
		return line;
	}

	public int getRow() {
		return row;
	}

	public String getIconUri() {
		return iconUri;
	}

	public void setIconUri(String iconUri) {
		this.iconUri = iconUri;
	}

	public int getItemPadding() {
		return itemPadding;
	}

	public void setItemPadding(int itemPadding) {
		this.itemPadding = itemPadding;
	}

	public int getVerticalSpacing() {
		return verticalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		this.verticalSpacing = verticalSpacing;
	}

	public boolean isShowDelBtn() {
		return showDelBtn;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
	}

	/**
	 * Returns the list itself, not a copy.
	 */
	public ArrayList<EmoticonBean> getEmoticonList() {
		return emoticonList;
	}

	public void setEmoticonList(ArrayList<EmoticonBean> emoticonList) {
		this.emoticonList = emoticonList;
	}
}
