package com.priberel.teacher.ui.mail;

/**
 * A mail account the user has saved on the server.
 */
public class MailAccount {

	/**
	 * Gson fills these from the "mail/getList" rows, so field names must match the row keys. The
	 * add-account row sets only account.
	 */
	private int id;

	private String account;

	private String password;

	/**
	 * 1 for the user's default account.
	 */
	private int is_default;

	/**
	 * Whether the account is selected in the list.
	 */
	private boolean checked;

	public int getId() {
		return id;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public int getIs_default() {
		return is_default;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
