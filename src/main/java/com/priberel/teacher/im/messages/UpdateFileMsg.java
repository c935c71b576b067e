package com.priberel.teacher.im.messages;

/**
 * Request for a new version of a netdisk file, sent before the file's bytes.
 */
public class UpdateFileMsg extends RequestMsg {

	/**
	 * Netdisk id of the file that receives the new version.
	 */
	private int fileId;

	private String fileName;

	private long fileSize;

	/**
	 * The app is always netdisk, and service is passed through unchecked.
	 */
	public UpdateFileMsg(String service) {
		// service is "personal/updateFile" or "public/updateFile".
		super("netdisk", service);
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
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
}
