/*
 * Carries an application message. On top of the id, type, send time, sender and read position
 * inherited from BroadcastMsg, it holds the receivers, the application's code, name, id and icon
 * code, the kind and id of the data item, and text fields. These are plain fields with getters and
 * setters, with no checks or conversions.
 */
package com.priberel.teacher.im.messages;

/**
 * 应用消息 (appMsg) pushed by the server for an application's data.
 */
public class AppMsg extends BroadcastMsg {

	private String receiversId;

	private String appCode;

	private String appDataType;

	/**
	 * This is an int, so it reads 0 when never set, and 0 cannot be told apart from a missing
	 * value.
	 */
	private int appDataId;

	private String message;

	private String content;

	private String appName;

	private String iconCode;

	private int appId;

	private int msgGroup;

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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconCode() {
		return iconCode;
	}

	public void setIconCode(String iconCode) {
		this.iconCode = iconCode;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public int getMsgGroup() {
		return msgGroup;
	}

	public void setMsgGroup(int msgGroup) {
		this.msgGroup = msgGroup;
	}
}
