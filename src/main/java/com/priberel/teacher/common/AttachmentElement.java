package com.priberel.teacher.common;

import java.util.Date;

/**
 * An attachment of an application's data, as app/getAttachList returns it.
 */
public class AttachmentElement {

	/**
	 * Boxed types let a value missing from the response stay null instead of 0.
	 */
	private Integer id;

	/**
	 * File code to download the attachment with.
	 */
	private String code;

	private String name;

	/**
	 * Long, so sizes beyond the int range fit.
	 */
	private Long size;

	private Date upload_time;

	private Integer uploader_id;

	private String uploader_name;

	public Integer getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public Long getSize() {
		return size;
	}

	public Date getUpload_time() {
		return upload_time;
	}

	public Integer getUploader_id() {
		return uploader_id;
	}

	public String getUploader_name() {
		return uploader_name;
	}
}
