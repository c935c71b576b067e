/*
 * Carries a file message. Besides BroadcastMsg's fields it holds the sender and receiver or group
 * details also found in ChatMsg, plus the file's name, size and type, a duration, a thumbnail
 * flag, and width and height. There is no content string; only metadata about the file is kept
 * here. The fields are plain and unchecked.
 */
package com.priberel.teacher.im.messages;

/**
 * 文件消息 (fileMsg) pushed by the server; the file itself is fetched over the TCP file server.
 */
public class FileMsg extends BroadcastMsg {

	private String senderName;

	private int senderSex;

	private int senderHeadId;

	private int receiverId;

	private int receiversCount;

	/**
	 * Empty for a message between two users.
	 */
	private String groupType;

	private int groupId;

	private String groupName;

	private String fileName;

	/**
	 * This is a long, so sizes above the int limit fit: 3,000,000,000 bytes exceeds 2,147,483,647
	 * and would overflow an int.
	 */
	private long fileSize;

	private String fileType;

	/**
	 * Length of a voice or video file.
	 */
	private int seconds;

	/**
	 * 1 when the file has a thumbnail to fetch.
	 */
	private int thumbnail;

	/**
	 * width and height read 0 until set, so a message whose dimensions were never set reports 0
	 * for both.
	 */
	private int width;

	private int height;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getSeconds() {
		return seconds;
	}

	/**
	 * Stores the value as given; zero or negative lengths are not rejected.
	 */
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public int getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(int thumbnail) {
		// Any int is accepted here, not only 1 and 0.
		this.thumbnail = thumbnail;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
