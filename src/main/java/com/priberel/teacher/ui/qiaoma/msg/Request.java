package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Request the phone sends to the box.
 */
public class Request {

	/**
	 * Command name, e.g. "ListCourse"; the box answers with "<command>Ret".
	 * Not named "type", which some requests use for an argument.
	 */
	private String msgType;

	/**
	 * Token (serial number) of the box the phone is bound to.
	 */
	private String sn;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public Request() {
	}

	/**
	 * Subclasses pass their wire name here. The reply type is that name plus "Ret", e.g. "OpenApp"
	 * is answered by "OpenAppRet".
	 */
	public Request(String msgType, String sn) {
		this.msgType = msgType;
		this.sn = sn;
	}

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
}
