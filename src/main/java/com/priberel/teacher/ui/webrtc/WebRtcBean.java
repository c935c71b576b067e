/*
 * Envelope of event name, payload and message text; each field is a plain get/set pair, so any of
 * them may be null until set.
 */
package com.priberel.teacher.ui.webrtc;

/**
 * A signalling event exchanged with the signal server.
 */
public class WebRtcBean {

	private String event;

	private DataBean data;

	private String msg;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public DataBean getData() {
		return data;
	}

	public void setData(DataBean data) {
		this.data = data;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
