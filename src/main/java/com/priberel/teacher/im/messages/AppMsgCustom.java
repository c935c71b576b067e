/*
 * Carries an application message like AppMsg, but holds its content as a map of named values
 * instead of a single string. It still extends BroadcastMsg and does no checks or conversions.
 */
package com.priberel.teacher.im.messages;

import java.util.HashMap;

/**
 * 应用消息 whose content is an object rather than a string.
 */
public class AppMsgCustom extends BroadcastMsg {

	private String receiversId;

	private String appCode;

	private String appDataType;

	private int appDataId;

	private String message;

	/**
	 * Content as a map (content, appName, iconCode, appId, msgGroup, title, ...).
	 */
	private HashMap<String, Object> content;

	public String getReceiversId() {
		return receiversId;
	}

	public void setReceiversId(String receiversId) {
		this.receiversId = receiversId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getAppDataType() {
		return appDataType;
	}

	public void setAppDataType(String appDataType) {
		this.appDataType = appDataType;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public HashMap<String, Object> getContent() {
		// Returns the stored map itself, not a copy, so changes made through the result change
		// this message.
		return content;
	}

	public void setContent(HashMap<String, Object> content) {
		// Stores the given map by reference; a null argument leaves content null.
		this.content = content;
	}
}
