/*
 * Serializable value holder for one disk entry. It carries id, parent, folder and path, creation
 * and last-update details, size, version and code, transfer progress, a checked flag, and lock,
 * password and authorization fields. It has no logic: each setter stores the value as given, and
 * each getter returns the stored value with no checks or copies.
 */
package com.priberel.teacher.ui.netdisc;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field is a primitive, boxed number, String or Date, all of which are serializable, so the
 * whole object can be written out or put in an Intent extra.
 */
public class NetDiskInfo implements Serializable {
	/**
	 * Boxed fields such as id, parent_id, folder_id and look stay null until set, so a caller that
	 * unboxes them must handle the unset case.
	 */
	private Integer id;
	private String name;
	private Integer create_uid;
	private String creater_name;
	private Date create_time;
	private String category;
	private Integer parent_id;
	private String path;
	private Integer folder_id;
	private String type;
	private Integer last_update_uid;
	private String last_updater_name;
	private Date last_update_time;
	private Long last_size;
	private String last_version;
	private String last_code;
	/**
	 * Unlike the boxed fields, progress, transferring, isChecked, status and lock_status default
	 * to zero or false instead of null.
	 */
	private double progress;
	private int transferring;
	private boolean isChecked;
	private Integer look;
	/**
	 * lastModified is a Long while the other times are Date values; nothing here converts between
	 * the two.
	 */
	private Long lastModified;
	
	private int status;
	private Date auth_create_time;
	private int lock_status;
	private Date lock_time;
	private Integer lock_people;
	private Date pwd_time;
	private Integer pwd_people;
	private String auth;

	/**
	 * Leaves every field at its default, for filling through the setters.
	 */
	public NetDiskInfo(){
		
	}
	
	/**
	 * Sets only id and category; all other fields keep their defaults.
	 */
	public NetDiskInfo(Integer id,String category){
		this.id = id;
		this.category = category;
	}
	/**
	 * Sets the six given fields; parent, path, type, sizes, lock and authorization data stay
	 * unset.
	 */
	public NetDiskInfo(Integer id,String category,String name,Integer look,String creater_name,Date create_time){
		this.id = id;
		this.category = category;
		this.name = name;
		this.look = look;
		this.creater_name = creater_name;
		this.create_time = create_time;
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getCreate_uid() {
		return create_uid;
	}

	public void setCreate_uid(Integer create_uid) {
		this.create_uid = create_uid;
	}

	public String getCreater_name() {
		return creater_name;
	}

	public void setCreater_name(String creater_name) {
		this.creater_name = creater_name;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it changes this object too; the
	 * setter likewise keeps the caller's instance.
	 */
	public Date getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Integer getParent_id() {
		return parent_id;
	}

	public void setParent_id(Integer parent_id) {
		this.parent_id = parent_id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getFolder_id() {
		return folder_id;
	}

	public void setFolder_id(Integer folder_id) {
		this.folder_id = folder_id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getLast_update_uid() {
		return last_update_uid;
	}

	public void setLast_update_uid(Integer last_update_uid) {
		this.last_update_uid = last_update_uid;
	}

	public String getLast_updater_name() {
		return last_updater_name;
	}

	public void setLast_updater_name(String last_updater_name) {
		this.last_updater_name = last_updater_name;
	}

	public Date getLast_update_time() {
		return last_update_time;
	}

	public void setLast_update_time(Date last_update_time) {
		this.last_update_time = last_update_time;
	}

	public Long getLast_size() {
		return last_size;
	}

	public void setLast_size(Long last_size) {
		this.last_size = last_size;
	}

	public String getLast_version() {
		return last_version;
	}

	public void setLast_version(String last_version) {
		this.last_version = last_version;
	}

	public String getLast_code() {
		return last_code;
	}

	public void setLast_code(String last_code) {
		this.last_code = last_code;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

	public int getTransferring() {
		return transferring;
	}

	public void setTransferring(int transferring) {
		this.transferring = transferring;
	}

	/**
	 * The accessor pair for isChecked is getChecked/setChecked, so code reading this flag must
	 * call getChecked.
	 */
	public boolean getChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public Integer getLook() {
		return look;
	}

	public void setLook(Integer look) {
		this.look = look;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getAuth_create_time() {
		return auth_create_time;
	}

	public void setAuth_create_time(Date auth_create_time) {
		this.auth_create_time = auth_create_time;
	}

	public int getLock_status() {
		return lock_status;
	}

	public void setLock_status(int lock_status) {
		this.lock_status = lock_status;
	}

	public Date getLock_time() {
		return lock_time;
	}

	public void setLock_time(Date lock_time) {
		this.lock_time = lock_time;
	}

	public Integer getLock_people() {
		return lock_people;
	}

	public void setLock_people(Integer lock_people) {
		this.lock_people = lock_people;
	}

	public Date getPwd_time() {
		return pwd_time;
	}

	public void setPwd_time(Date pwd_time) {
		this.pwd_time = pwd_time;
	}

	public Integer getPwd_people() {
		return pwd_people;
	}

	public void setPwd_people(Integer pwd_people) {
		this.pwd_people = pwd_people;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
	
}
