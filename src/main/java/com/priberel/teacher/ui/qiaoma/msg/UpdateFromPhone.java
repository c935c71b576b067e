package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Announces a new version of the box app that the phone then sends, named "UpdateFromPhone" on the wire.
 */
public class UpdateFromPhone extends Request {

	private String version;

	/**
	 * A long, so sizes above Integer.MAX_VALUE (2147483647) still fit.
	 */
	private long apkSize;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public UpdateFromPhone() {
	}

	public UpdateFromPhone(String sn) {
		super("UpdateFromPhone", sn);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getApkSize() {
		return apkSize;
	}

	public void setApkSize(long apkSize) {
		this.apkSize = apkSize;
	}
}
