package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Announces a picture that the phone then sends, named "UpdateImgFromPhone" on the wire.
 */
public class UpdateImgFromPhone extends Request {

	/**
	 * e.g. "welcome".
	 */
	private String imgType;

	private String code;

	/**
	 * A long, so sizes above Integer.MAX_VALUE (2147483647) still fit.
	 */
	private long fileSize;

	/**
	 * Leaves msgType and sn null. Both need setting before sending.
	 */
	public UpdateImgFromPhone() {
	}

	public UpdateImgFromPhone(String sn) {
		super("UpdateImgFromPhone", sn);
	}

	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
