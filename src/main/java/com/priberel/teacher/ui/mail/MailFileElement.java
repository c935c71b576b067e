/*
 * Mutable record of a path, a code and an upload flag; the constructor sets all three, and each
 * one has a plain getter and setter with no checks.
 */
package com.priberel.teacher.ui.mail;

public class MailFileElement {
	private String path;
	private String code;
	private boolean isHaveUpload;

	public MailFileElement(String path, String code, boolean isHaveUpload) {
		this.path = path;
		this.code = code;
		this.isHaveUpload = isHaveUpload;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isHaveUpload() {
		return isHaveUpload;
	}

	public void setHaveUpload(boolean isHaveUpload) {
		this.isHaveUpload = isHaveUpload;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
