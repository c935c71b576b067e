package com.priberel.teacher.ui.chat;

/**
 * An entry of the panel of functions under the chat input.
 */
public class AppBean {

	/**
	 * Set by whoever builds the panel. No getter reads it back.
	 */
	private int id;

	/**
	 * Name of the icon's drawable.
	 */
	private String icon;

	private String funcName;

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	/**
	 * The value is a drawable name, not a resource id, so it has to be resolved by name.
	 */
	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}
}
