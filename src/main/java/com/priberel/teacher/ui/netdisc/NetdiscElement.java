/*
 * Holds one netdisc entry, a folder or a file, as a plain bean with one getter and setter per
 * field. Nothing here checks type against the other fields, so a folder may still carry file_code
 * or file_size, and the reader decides which fields apply.
 */
package com.priberel.teacher.ui.netdisc;

import java.util.Date;

/**
 * A folder or file of the netdisc.
 */
public class NetdiscElement {

	private Integer id;

	/**
	 * "folder" or "file".
	 */
	private String type;

	/**
	 * Name of a folder.
	 */
	private String name;

	/**
	 * File code of a file.
	 */
	private String file_code;

	private String file_name;

	/**
	 * Boxed, so it can be null; unboxing a null into a long throws NullPointerException.
	 */
	private Long file_size;

	/**
	 * 0 for a personal file, others for a shared one.
	 */
	private Integer look_auth;

	private Integer creator_id;

	private String creator_name;

	/**
	 * getCreatetime returns the stored Date itself, so a caller that changes it changes this entry
	 * too.
	 */
	private Date createtime;

	/**
	 * 1 while the file is being transferred.
	 */
	private int transferring;

	/**
	 * Primitive, so a new entry starts at 0.0; no range is enforced on it.
	 */
	private double progress;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFile_code() {
		return file_code;
	}

	public void setFile_code(String file_code) {
		this.file_code = file_code;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public Long getFile_size() {
		return file_size;
	}

	public void setFile_size(Long file_size) {
		this.file_size = file_size;
	}

	public Integer getLook_auth() {
		return look_auth;
	}

	public void setLook_auth(Integer look_auth) {
		this.look_auth = look_auth;
	}

	public Integer getCreator_id() {
		return creator_id;
	}

	public void setCreator_id(Integer creator_id) {
		this.creator_id = creator_id;
	}

	public String getCreator_name() {
		return creator_name;
	}

	public void setCreator_name(String creator_name) {
		this.creator_name = creator_name;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public int getTransferring() {
		return transferring;
	}

	/**
	 * Any int is stored; only 1 carries a meaning per the field comment.
	 */
	public void setTransferring(int transferring) {
		this.transferring = transferring;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}
}
