/*
 * Serializable holder for one call's app code, data type, pub, room, users and status strings;
 * each field has a plain getter and setter with no checks, so any of them may be null until set.
 */
package com.priberel.teacher.ui.webrtc;

import java.io.Serializable;

public class CallBean implements Serializable{
	private String appCode;
	private String appDataType;
	private String pub;	
	private String room;
	private String users;
	
	private String status;
	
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
	public String getPub() {
		return pub;
	}
	public void setPub(String pub) {
		this.pub = pub;
	}
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}
	public String getUsers() {
		return users;
	}
	public void setUsers(String users) {
		this.users = users;
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
