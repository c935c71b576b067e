package com.priberel.teacher.im.messages;

/**
 * Reply of the IM or TCP file server to a request.
 */
public class ResponseMsg {

	private String type;

	/**
	 * 0 when the request succeeded; otherwise message says why it failed.
	 */
	private int code;

	private String message;

	/**
	 * Server id of the message a file upload created.
	 */
	private int msgId;

	/**
	 * Number of users the uploaded file message went to.
	 */
	private int receiversCount;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Check this before reading msgId, receiversCount or a subclass's fields.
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

	/**
	 * Stays 0 when a reply does not set it, as int fields default to 0.
	 */
	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}

	public int getReceiversCount() {
		return receiversCount;
	}

	public void setReceiversCount(int receiversCount) {
		this.receiversCount = receiversCount;
	}
}
