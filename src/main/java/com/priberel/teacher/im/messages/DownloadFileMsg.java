/*
 * Request for app "netdisk" whose service name the caller passes in. It carries the file id, the
 * start offset and the creator's user id; unset fields read 0.
 */
package com.priberel.teacher.im.messages;

public class DownloadFileMsg extends RequestMsg {

	private int fileId;
	
	private long start;
	
	private int createUid;
	
	public DownloadFileMsg(String service) {
		super("netdisk", service);
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}
}
