/*
 * Carries a chat message. To BroadcastMsg's id, type, send time, sender id and read position it
 * adds the sender's name, sex and head id, the receiver or group it was sent to, a receiver count,
 * and the content with its content type. It has only fields with getters and setters, and nothing
 * is validated.
 */
package com.priberel.teacher.im.messages;

/**
 * 聊天消息 (chatMsg) pushed by the server.
 */
public class ChatMsg extends BroadcastMsg {

	private String senderName;

	private int senderSex;

	private int senderHeadId;

	/**
	 * receiverId, groupId and the other int fields read 0 until set, so 0 cannot be told apart
	 * from an absent value.
	 */
	private int receiverId;

	private int receiversCount;

	/**
	 * Empty for a message between two users.
	 */
	private String groupType;

	private int groupId;

	private String groupName;

	/**
	 * content is a plain string; contentType is kept beside it, and nothing here checks that the
	 * two agree.
	 */
	private String content;

	private String contentType;

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public int getSenderSex() {
		return senderSex;
	}

	public void setSenderSex(int senderSex) {
		this.senderSex = senderSex;
	}

	public int getSenderHeadId() {
		return senderHeadId;
	}

	public void setSenderHeadId(int senderHeadId) {
		this.senderHeadId = senderHeadId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public int getReceiversCount() {
		return receiversCount;
	}

	public void setReceiversCount(int receiversCount) {
		this.receiversCount = receiversCount;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
