/*
 * Holds one reply of a task message as a plain bean with a getter and setter per field. The fields
 * for text, files, voice and location sit side by side, and nothing checks them against type, so
 * which ones are filled depends on who builds the entry.
 */
package com.priberel.teacher.ui.renxin;

import java.util.Date;

/**
 * A reply (discussion entry) of a task message: text, location, voice, photo or file.
 */
public class Discuss {

	/**
	 * Boxed Integer, so it can be null until set.
	 */
	private Integer id;

	private Integer creater_id;

	private String creater_name;

	private Date createtime;

	/**
	 * text, location, voice, photo, file or html.
	 */
	private String type;

	private String content;

	private String file_code;

	private String file_name;

	/**
	 * Boxed Long, so it can be null; unboxing it into a long throws NullPointerException.
	 */
	private Long file_size;

	/**
	 * Local path of a file sent from this device; empty for files on the server.
	 */
	private String file_path;

	/**
	 * A primitive, so an entry without a voice value reads as 0 seconds.
	 */
	private int voice_seconds;

	private String location_address;

	/**
	 * Both coordinates default to 0.0, so a reply without a location can't be told apart from one
	 * at latitude 0, longitude 0.
	 */
	private double location_latitude;

	private double location_longitude;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getCreater_id() {
		return creater_id;
	}

	public void setCreater_id(Integer creater_id) {
		this.creater_id = creater_id;
	}

	public String getCreater_name() {
		return creater_name;
	}

	public void setCreater_name(String creater_name) {
		this.creater_name = creater_name;
	}

	/**
	 * Returns the stored Date itself, so changes made by a caller show in this entry.
	 */
	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public int getVoice_seconds() {
		return voice_seconds;
	}

	public void setVoice_seconds(int voice_seconds) {
		this.voice_seconds = voice_seconds;
	}

	public String getLocation_address() {
		return location_address;
	}

	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}

	public double getLocation_latitude() {
		return location_latitude;
	}

	public void setLocation_latitude(double location_latitude) {
		this.location_latitude = location_latitude;
	}

	public double getLocation_longitude() {
		return location_longitude;
	}

	public void setLocation_longitude(double location_longitude) {
		this.location_longitude = location_longitude;
	}
}
