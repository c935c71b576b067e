/*
 * Holds an organization's settings: identity (id, code, name), images, and many flags and labels
 * for chat, friends, role lists, the work circle, the address book, the app center, task messages,
 * the message center and mail. Each field has a get/set pair. Some fields are also public, so code
 * can read or write them directly as well as through the accessors. Flags are ints or Integers,
 * and the two kinds behave differently when a value was never set.
 */
package com.priberel.teacher.im.model;

import java.util.Date;

/**
 * No constructor is declared, so the default one builds an Org with every int field 0 and every
 * reference field null.
 */
public class Org {

	/**
	 * Public as well as behind getId and setId; both paths touch the same field.
	 */
	public int id;
	public String code;
	public String name;
	/**
	 * An int flag reads 0 when never set, so a missing value and an explicit 0 look the same.
	 */
	public int disable_chat; // 不允许聊天
	public String logo_image;
	public String launch_image;
	public int only_app_center; // 是否只显示应用中心
	/**
	 * Held by reference; getLastUpdateTime returns this same Date, so changing that object changes
	 * the Org.
	 */
	public Date lastUpdateTime;
	// 允许添加好友
	public Integer allow_add_friend;
	// 用户列表单元格显示信息类型
	private String user_cell_left_info;
	/**
	 * The left, right and bottom cell info values are Strings stored exactly as given.
	 */
	private String user_cell_right_info;
	private String user_cell_bottom_info;
	// 角色列表中显示类型
	public Integer show_type_in_role_list;
	// 角色列表中显示描述
	public Integer show_description_in_role_list;
	// 禁用工作圈
	public Integer disable_work_circle;
	// 禁用通讯录
	private Integer disable_address_book;
	// 应用中心名称
	private String app_center_title;
	// 应用中心网址
	private String app_center_url;
	// 顶部导航背景色
	private String client_view_title_bgcolor;
	// 顶部导航按钮背景色
	private String client_button_bgcolor;
	// 工作圈名称
	private String work_circle_title;
	// 是否显示应用中心顶部广告栏
	private int show_app_center_banner;
	// 应用中心顶部广告栏高度
	private int app_center_banner_height;
	// 禁用应用中心模块
	private Integer disable_app_center;
	// 禁用任务消息模块
	private Integer disable_taskmsg;
	// 不显示关于选项
	private int hide_about;
	// 禁用消息中心
	private int disable_msg_center;
	/**
	 * Like the other int flags, this defaults to 0 rather than null.
	 */
	private int appcenter_netdisk;// 应用中心网盘
	private String box_flash;
	private int bottom_mail;// 底部显示邮箱

	/**
	 * Returns null when the value was never set, so unboxing it, as in int x =
	 * getDisable_app_center(), throws NullPointerException; check for null first.
	 */
	public Integer getDisable_app_center() {
		return disable_app_center;
	}

	public void setDisable_app_center(Integer disable_app_center) {
		this.disable_app_center = disable_app_center;
	}

	/**
	 * The same null rule as getDisable_app_center applies here.
	 */
	public Integer getDisable_taskmsg() {
		return disable_taskmsg;
	}

	public void setDisable_taskmsg(Integer disable_taskmsg) {
		this.disable_taskmsg = disable_taskmsg;
	}

	/**
	 * Primitive getters such as this one cannot return null; they yield 0 for unset fields.
	 */
	public int getHide_about() {
		return hide_about;
	}

	public void setHide_about(int hide_about) {
		this.hide_about = hide_about;
	}

	public int getDisable_msg_center() {
		return disable_msg_center;
	}

	public void setDisable_msg_center(int disable_msg_center) {
		this.disable_msg_center = disable_msg_center;
	}

	public int getAppcenter_netdisk() {
		return appcenter_netdisk;
	}

	public void setAppcenter_netdisk(int appcenter_netdisk) {
		this.appcenter_netdisk = appcenter_netdisk;
	}

	public int getBottom_mail() {
		return bottom_mail;
	}

	public void setBottom_mail(int bottom_mail) {
		this.bottom_mail = bottom_mail;
	}

	public String getBox_flash() {
		return box_flash;
	}

	public void setBox_flash(String box_flash) {
		this.box_flash = box_flash;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDisable_chat() {
		return disable_chat;
	}

	public void setDisable_chat(int disable_chat) {
		this.disable_chat = disable_chat;
	}

	public int getOnly_app_center() {
		return only_app_center;
	}

	public void setOnly_app_center(int only_app_center) {
		this.only_app_center = only_app_center;
	}

	public String getLogo_image() {
		return logo_image;
	}

	public void setLogo_image(String logo_image) {
		this.logo_image = logo_image;
	}

	public String getLaunch_image() {
		return launch_image;
	}

	public void setLaunch_image(String launch_image) {
		this.launch_image = launch_image;
	}

	/**
	 * allow_add_friend is a public Integer, so null tells unset apart from 0, both for code
	 * reading the field and for this getter.
	 */
	public Integer getAllow_add_friend() {
		return allow_add_friend;
	}

	public void setAllow_add_friend(Integer allow_add_friend) {
		this.allow_add_friend = allow_add_friend;
	}

	public String getUser_cell_left_info() {
		return user_cell_left_info;
	}

	public void setUser_cell_left_info(String user_cell_left_info) {
		this.user_cell_left_info = user_cell_left_info;
	}

	public String getUser_cell_right_info() {
		return user_cell_right_info;
	}

	public void setUser_cell_right_info(String user_cell_right_info) {
		this.user_cell_right_info = user_cell_right_info;
	}

	public String getUser_cell_bottom_info() {
		return user_cell_bottom_info;
	}

	public void setUser_cell_bottom_info(String user_cell_bottom_info) {
		this.user_cell_bottom_info = user_cell_bottom_info;
	}

	public Integer getShow_type_in_role_list() {
		return show_type_in_role_list;
	}

	public void setShow_type_in_role_list(Integer show_type_in_role_list) {
		this.show_type_in_role_list = show_type_in_role_list;
	}

	public Integer getShow_description_in_role_list() {
		return show_description_in_role_list;
	}

	/**
	 * Setters store values without any check, so null or any code is kept as given.
	 */
	public void setShow_description_in_role_list(
			Integer show_description_in_role_list) {
		this.show_description_in_role_list = show_description_in_role_list;
	}

	public Integer getDisable_work_circle() {
		return disable_work_circle;
	}

	public void setDisable_work_circle(Integer disable_work_circle) {
		this.disable_work_circle = disable_work_circle;
	}

	/**
	 * disable_address_book is private, unlike disable_work_circle, so it can be reached only
	 * through this pair.
	 */
	public Integer getDisable_address_book() {
		return disable_address_book;
	}

	public void setDisable_address_book(Integer disable_address_book) {
		this.disable_address_book = disable_address_book;
	}

	public String getApp_center_title() {
		return app_center_title;
	}

	public void setApp_center_title(String app_center_title) {
		this.app_center_title = app_center_title;
	}

	public String getApp_center_url() {
		return app_center_url;
	}

	public void setApp_center_url(String app_center_url) {
		this.app_center_url = app_center_url;
	}

	public String getClient_view_title_bgcolor() {
		return client_view_title_bgcolor;
	}

	public void setClient_view_title_bgcolor(String client_view_title_bgcolor) {
		this.client_view_title_bgcolor = client_view_title_bgcolor;
	}

	public String getClient_button_bgcolor() {
		return client_button_bgcolor;
	}

	public void setClient_button_bgcolor(String client_button_bgcolor) {
		this.client_button_bgcolor = client_button_bgcolor;
	}

	public String getWork_circle_title() {
		return work_circle_title;
	}

	public void setWork_circle_title(String work_circle_title) {
		this.work_circle_title = work_circle_title;
	}

	/**
	 * show_app_center_banner and app_center_banner_height are ints and read 0 when unset.
	 */
	public int getShow_app_center_banner() {
		return show_app_center_banner;
	}

	public void setShow_app_center_banner(int show_app_center_banner) {
		this.show_app_center_banner = show_app_center_banner;
	}

	public int getApp_center_banner_height() {
		return app_center_banner_height;
	}

	/**
	 * Any int is accepted, including zero or negative heights; nothing here limits the range.
	 */
	public void setApp_center_banner_height(int app_center_banner_height) {
		this.app_center_banner_height = app_center_banner_height;
	}

}
