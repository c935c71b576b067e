package com.priberel.teacher.im.messages;

/**
 * Request sent to the IM or TCP file server: the JSON names the application and service
 * and carries the session id; subclasses add the service's arguments.
 */
public class RequestMsg {

	/**
	 * Application the request goes to, e.g. "sys" or "netdisk".
	 */
	private String app;

	/**
	 * Service of the application, e.g. "login" or "app/downloadAttach".
	 */
	private String service;

	/**
	 * Session of the logged-in user; unset for a login without one.
	 */
	private String sessionId;

	/**
	 * Leaves app and service null until the setters fill them.
	 */
	public RequestMsg() {
	}

	/**
	 * Subclasses fix app and service here. sessionId is set separately, before the request is
	 * sent.
	 */
	public RequestMsg(String app, String service) {
		this.app = app;
		this.service = service;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
