package com.priberel.teacher.im.messages;

/**
 * Request to upload a file into a netdisk folder, sent before the file's bytes.
 */
public class UploadFileMsg extends RequestMsg {

	private int folderId;

	private String fileName;

	/**
	 * Number of bytes that follow this request. A long holds sizes above 2147483647.
	 */
	private long fileSize;

	private String fileCode;

	/**
	 * The app is always netdisk, and service is passed through unchecked.
	 */
	public UploadFileMsg(String service) {
		// service is "personal/uploadFile" or "public/uploadFile".
		super("netdisk", service);
	}

	public int getFolderId() {
		return folderId;
	}

	public void setFolderId(int folderId) {
		this.folderId = folderId;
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

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}
}
