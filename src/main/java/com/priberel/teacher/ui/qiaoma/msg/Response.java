package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Reply or event the box sends to the phone.
 */
public class Response {

	/**
	 * Kind of reply, e.g. "ListCourseRet", or a local event such as "concectOK".
	 */
	private String type;

	/**
	 * 0 when the request succeeded.
	 */
	private int code;

	private String message;

	/**
	 * Local events keep the spelling "concectOK" and "concectFail". ExtensionLessonActivity
	 * matches them exactly.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * An int, so a reply without a code reads as 0, the success value.
	 */
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
