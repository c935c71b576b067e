package com.priberel.teacher.ui.netdisc;

import java.util.Date;

/**
 * A version of a net disk file. Also cached locally for a downloaded file, with the modification time of the local copy.
 */
public class NetDiskVersionInfo {

	/**
	 * name, version, code, create_time and lastModified can be set for the local copy; size and
	 * the creator fields have no setters.
	 */
	private String name;

	private String version;

	private String code;

	/**
	 * Boxed, so a size that was never filled in is null, not 0.
	 */
	private Long size;

	private Integer create_uid;

	private String creater_name;

	private Date create_time;

	/**
	 * Modification time of the local copy when it was downloaded, client-side.
	 */
	private Long lastModified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Long getSize() {
		return size;
	}

	public Integer getCreate_uid() {
		return create_uid;
	}

	public String getCreater_name() {
		return creater_name;
	}

	public Date getCreate_time() {
		return create_time;
	}

	public void setCreate_time(Date create_time) {
		this.create_time = create_time;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(Long lastModified) {
		this.lastModified = lastModified;
	}
}
