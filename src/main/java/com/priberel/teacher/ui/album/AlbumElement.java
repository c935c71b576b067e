/*
 * Data holder for one entry of the album, used for both folders and photos: type decides which
 * fields carry data, and boxed fields that are never set stay null. Besides the stored data, it
 * carries transfer state in transferring and progress, which is updated while a photo moves.
 */
package com.priberel.teacher.ui.album;

import java.util.Date;

/**
 * A folder or photo of the album.
 */
public class AlbumElement {

	/**
	 * Boxed, so an entry without an id reads as null rather than 0.
	 */
	private Integer id;

	private Integer org_id;

	/**
	 * "folders" for a folder, "photos" for a photo.
	 */
	private String type;

	/**
	 * Name of a folder.
	 */
	private String name;

	/**
	 * Folder a folder is in.
	 */
	private Integer parent_id;

	/**
	 * File code of a folder's cover.
	 */
	private String conver_code;

	/**
	 * File code of a photo.
	 */
	private String file_code;

	private String file_name;

	/**
	 * A Long, so sizes above the int range fit.
	 */
	private Long file_size;

	/**
	 * Folder a photo is in.
	 */
	private Integer folder_id;

	private Integer look_auth;

	private Integer creator_id;

	private String creator_name;

	/**
	 * The Date passed in is kept as is, so later changes to that object show here.
	 */
	private Date createtime;

	/**
	 * 1 while the photo is being transferred.
	 */
	private int transferring;

	/**
	 * Kept as a double and not clamped here; its scale is whatever setProgress is given.
	 */
	private double progress;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}

	/**
	 * For "folders" the data is in name, parent_id and conver_code; for "photos" it is in the file
	 * fields and folder_id.
	 */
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

	public Integer getParent_id() {
		return parent_id;
	}

	public void setParent_id(Integer parent_id) {
		this.parent_id = parent_id;
	}

	public String getConver_code() {
		return conver_code;
	}

	public void setConver_code(String conver_code) {
		this.conver_code = conver_code;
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

	public void setFile_size(Long file_size) {
		this.file_size = file_size;
	}

	public Integer getFolder_id() {
		return folder_id;
	}

	public void setFolder_id(Integer folder_id) {
		this.folder_id = folder_id;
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

	public void setCreator_name(String creator_name) {
		this.creator_name = creator_name;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	/**
	 * Reads 0 until set, since the field is a primitive int.
	 */
	public int getTransferring() {
		return transferring;
	}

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
