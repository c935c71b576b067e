package com.priberel.teacher.ui.more;

import android.view.View;

/**
 * An application, or a category of applications, of the application centre.
 */
public class App {

	/**
	 * Id of the entry; for a category, the category id.
	 */
	private int id;

	private int app_id;

	private String app_code;

	private String app_name;

	/**
	 * CategoryAppActivity lists exactly the apps whose category_id equals the category it opens.
	 */
	private int category_id;

	private int parent_id;

	/**
	 * "1" when the category groups its applications on a page of its own.
	 */
	private String group_apps;

	/**
	 * "客户端" for an application built into the client.
	 */
	private String deploy;

	/**
	 * Drawable of a built-in application.
	 */
	private int icon_id;

	private String icon_path;

	/**
	 * A "tel:" url dials; any other url has {appDataId} and {appDataType} removed before it opens.
	 */
	private String url;

	private String detailUrl;

	private String get_badge_service;

	/**
	 * Whether the application's messages are listed as one group.
	 */
	private boolean msgGroup;

	/**
	 * Stays 0 until set.
	 */
	private int unreadCount;

	/**
	 * Action of a built-in entry (not saved with the list).
	 */
	private transient View.OnClickListener onClickListener;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getApp_id() {
		return app_id;
	}

	public void setApp_id(int app_id) {
		this.app_id = app_id;
	}

	public String getApp_code() {
		return app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	public String getGroup_apps() {
		return group_apps;
	}

	public void setGroup_apps(String group_apps) {
		this.group_apps = group_apps;
	}

	public String getDeploy() {
		return deploy;
	}

	public void setDeploy(String deploy) {
		this.deploy = deploy;
	}

	public int getIcon_id() {
		return icon_id;
	}

	public void setIcon_id(int icon_id) {
		this.icon_id = icon_id;
	}

	public String getIcon_path() {
		return icon_path;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public String getGet_badge_service() {
		return get_badge_service;
	}

	public void setGet_badge_service(String get_badge_service) {
		this.get_badge_service = get_badge_service;
	}

	public boolean isMsgGroup() {
		return msgGroup;
	}

	public void setMsgGroup(boolean msgGroup) {
		this.msgGroup = msgGroup;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
}
