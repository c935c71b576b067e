package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Announces new resources that the phone then sends, named "UpdateResFromPhone" on the wire.
 */
public class UpdateResFromPhone extends Request {

	/**
	 * An int here, unlike the string version of UpdateFromPhone and UpdateFromNet.
	 */
	private int version;

	private long fileSize;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public UpdateResFromPhone() {
	}

	public UpdateResFromPhone(String sn) {
		super("UpdateResFromPhone", sn);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
