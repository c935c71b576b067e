/*
 * Holds the arguments of the sys/sendFile request. The constructor fixes the app and service, and
 * the session id is set through RequestMsg. The caller fills the fields with the setters before
 * the request goes out. Every accessor only stores or returns its value without checks, so an
 * unset int stays 0 and an unset string stays null.
 */
package com.priberel.teacher.im.messages;

/**
 * 发送聊天文件 request sent to the TCP file server before the file's bytes.
 */
public class SendFileMsg extends RequestMsg {

	private int receiverId;

	private String groupType;

	private int groupId;

	private String fileName;

	/**
	 * A long, so sizes past the int limit of 2147483647 bytes (about 2 GB) still fit.
	 */
	private long fileSize;

	private String fileType;

	private int seconds;

	private String fileCode;

	/**
	 * Takes no arguments, so every instance names the same app and service; the other fields keep
	 * their defaults until set.
	 */
	public SendFileMsg() {
		super("sys", "sendFile");
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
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

	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}
}
