package com.priberel.teacher.ui.renxin;

/**
 * One choice of a template field (text shown, value stored) and whether it is checked.
 */
public class DataListBean {

	private String text;

	private String value;

	/**
	 * A local selection flag, false until set.
	 */
	private boolean check;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
