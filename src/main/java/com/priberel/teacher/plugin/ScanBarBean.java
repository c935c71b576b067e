package com.priberel.teacher.plugin;

/**
 * An item the page hands to the bar code scanner.
 */
public class ScanBarBean {

	private int id;

	/**
	 * Bar code of the item.
	 */
	private String code;

	private String name;

	private boolean checked;

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * checked is the only field this class lets callers change.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
