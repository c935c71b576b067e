/*
 * Request for app "sys" and service "app/downloadAttach". It carries which attachment to fetch
 * (file code or id, plus the app code and data id) and the offset to start from.
 */
package com.priberel.teacher.im.messages;

/**
 * 下载附件信息
 */
public class DownloadAttachMsg extends RequestMsg {
	
	private String fileCode; // 文件guid
	
	private int fileId; // 文件ID
	
	private String appCode; // 应用标识
	
	private int appDataId; // 应用数据Id
	
	/**
	 * A long, unlike the int ids; it reads 0 until set.
	 */
	private long start; // 起始点

	public DownloadAttachMsg() {
		super("sys", "app/downloadAttach");
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public int getAppDataId() {
		return appDataId;
	}

	public void setAppDataId(int appDataId) {
		this.appDataId = appDataId;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}
	
}
