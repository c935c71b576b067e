package com.priberel.teacher.im.model;

/**
 * A banner of the application centre.
 */
public class Banner {

	/**
	 * File code of the banner image.
	 */
	private String code;

	private String url;

	/**
	 * With no setters or constructor, both fields stay null unless they are filled by reflection.
	 */
	public String getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}
}
