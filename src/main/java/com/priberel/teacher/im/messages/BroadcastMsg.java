package com.priberel.teacher.im.messages;

import java.util.Date;

/**
 * Message the server pushes to the client.
 */
public class BroadcastMsg {

	/**
	 * Server id of the message.
	 */
	private int id;

	/**
	 * Kind of message, e.g. "chatMsg", "fileMsg" or "appMsg".
	 */
	private String type;

	/**
	 * Null until set, unlike the int fields, which default to 0.
	 */
	private Date sendtime;

	private int senderId;

	/**
	 * Id of the last message the receiver has read; messages up to it count as read.
	 */
	private int lastReadId;

	/**
	 * "true" while the user is also logged in on a PC.
	 */
	private String pcOnline;

	/**
	 * Defaults to 0 until set.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Date getSendtime() {
		return sendtime;
	}

	public void setSendtime(Date sendtime) {
		this.sendtime = sendtime;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public int getLastReadId() {
		return lastReadId;
	}

	public void setLastReadId(int lastReadId) {
		this.lastReadId = lastReadId;
	}

	public String getPcOnline() {
		return pcOnline;
	}

	public void setPcOnline(String pcOnline) {
		this.pcOnline = pcOnline;
	}
}
