package com.priberel.teacher.im.messages;

/**
 * Reply of the TCP file server to a download request.
 */
public class ReceiveFileRetMsg extends ResponseMsg {

	/**
	 * Bytes the server sends after the client's go-ahead.
	 */
	private long fileSize;

	/**
	 * Only meaningful when getCode() is 0; otherwise read getMessage().
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
