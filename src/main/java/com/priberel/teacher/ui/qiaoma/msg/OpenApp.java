package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Opens or closes the app on the box, named "OpenApp" on the wire.
 */
public class OpenApp extends Request {

	/**
	 * 0 opens the app on the box, which then needs the account below.
	 */
	private int status;

	/**
	 * Seconds since 1970.
	 */
	private String timeStamp;

	private String account;

	private String password;

	/**
	 * Leaves msgType and sn null. Both need setting before the request is sent.
	 */
	public OpenApp() {
	}

	public OpenApp(String sn) {
		super("OpenApp", sn);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	/**
	 * Seconds, not the milliseconds that System.currentTimeMillis gives. Divide by 1000:
	 * 1700000000000 ms becomes "1700000000".
	 */
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
