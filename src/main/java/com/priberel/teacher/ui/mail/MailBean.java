package com.priberel.teacher.ui.mail;

/**
 * The mail account in use on this device and its password.
 */
public class MailBean {

	private String current_account;

	private String current_password;

	/**
	 * Both values are stored exactly as passed; nothing checks them for null or empty.
	 */
	public MailBean(String current_account, String current_password) {
		this.current_account = current_account;
		this.current_password = current_password;
	}

	public String getCurrent_account() {
		return current_account;
	}

	public String getCurrent_password() {
		return current_password;
	}
}
