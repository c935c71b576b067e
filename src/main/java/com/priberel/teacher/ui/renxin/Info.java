package com.priberel.teacher.ui.renxin;

import java.io.Serializable;

/**
 * A file attached to a task message or a mail.
 */
public class Info implements Serializable {

	/**
	 * Kept as given; no check is made on the name.
	 */
	private String name;

	/**
	 * File code of the file.
	 */
	private String code;

	private long size;

	/**
	 * "netdisk" for a file taken from the netdisk.
	 */
	private String source;

	/**
	 * "personal" or "public": the netdisk space the file is in.
	 */
	private String space;

	/**
	 * Boxed so it stays null when not given, unlike size, which reads 0 then.
	 */
	private Integer create_uid;

	/**
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	private String last_update_time;

	/**
	 * Leaves every field null and size 0; the setters fill them in afterwards.
	 */
	public Info() {
	}

	/**
	 * Only name, code and size are set; source, space, create_uid and last_update_time stay null.
	 */
	public Info(String name, String code, long size) {
		this.name = name;
		this.code = code;
		this.size = size;
	}

	public Info(String name, String code, long size, String source, String space, Integer create_uid, String last_update_time) {
		this.name = name;
		this.code = code;
		this.size = size;
		this.source = source;
		this.space = space;
		this.create_uid = create_uid;
		this.last_update_time = last_update_time;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSpace() {
		return space;
	}

	public void setSpace(String space) {
		this.space = space;
	}

	public Integer getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(Integer create_uid) {
		this.create_uid = create_uid;
	}

	public String getLast_update_time() {
		return last_update_time;
	}

	public void setLast_update_time(String last_update_time) {
		this.last_update_time = last_update_time;
	}
}
