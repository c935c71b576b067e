/*
 * Holds the arguments of the sys/app/uploadAttach request. The constructor fixes the app and
 * service, and the setters fill the rest before sending. Values are stored without checks: an
 * unset appDataId is 0, strings stay null and onlyOne starts false.
 */
package com.priberel.teacher.im.messages;

/**
 * 上传附件 request sent to the TCP file server before the file's bytes.
 */
public class UploadAttachMsg extends RequestMsg {

	private String appCode;

	private String fileName;

	private String fileCode;

	private long fileSize;

	private int appDataId;

	/**
	 * true replaces the attachments the data already has.
	 */
	private boolean onlyOne;

	/**
	 * Every instance names the same app and service; only the session id and the upload fields
	 * vary.
	 */
	public UploadAttachMsg() {
		super("sys", "app/uploadAttach");
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public boolean getOnlyOne() {
		return onlyOne;
	}

	public void setOnlyOne(boolean onlyOne) {
		this.onlyOne = onlyOne;
	}
}
