/*
 * Response carrying a file's id, version, code and creation time as plain properties; the int
 * fields read 0 and the others null until set.
 */
package com.priberel.teacher.im.messages;

import java.util.Date;

public class NetdiskResponseMsg extends ResponseMsg {

	private int fileId;
	
	private int version;
	
	private String fileCode;
	
	/**
	 * Held by reference; getCreatetime hands back this same Date object.
	 */
	private Date createtime;
	
	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
