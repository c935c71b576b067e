/*
 * Holds one sent message's data: sender, send time, receiver and read, feedback and discussion
 * counts, title and content, attachments and voice, location, receivers, and permission and
 * confirmation fields. It is a Serializable bean with plain getters and setters and no validation
 * or defaults, so every field starts null. Numeric fields are boxed Integers, so null means unset,
 * and unboxing a null into an int throws NullPointerException.
 */
package com.priberel.teacher.ui.renxin;

import java.io.Serializable;
import java.util.Date;

public class SendInfo implements Serializable {
	/**
	 * Boxed so a record without an id stays null instead of 0.
	 */
	private Integer id;
	private Integer template_id;
	private Integer sender_id;
	private String sender_name;
	/**
	 * Date fields are stored and returned as the same object reference, so a caller mutating a
	 * returned Date changes this object.
	 */
	private Date sendtime;
	/**
	 * Holds the number of intended receivers, kept apart from receive_count and read_count below;
	 * no relation between them is enforced here.
	 */
	private Integer receivers_count;
	private Integer receive_count;
	private Integer read_count;
	private Integer feedback_count;
	private Date require_finish_time;
	private Date actual_finish_time;
	/**
	 * Raw status value; this class assigns no meaning to its numbers.
	 */
	private Integer status;
	private String title;
	private String content;
	private Integer attach_count;
	private String voice_code;
	private Integer voice_seconds;
	private Integer photo_count;
	private Integer discuss_count;
	private String barcode;
	/**
	 * Coordinates are kept as Strings, so parsing them into numbers is left to callers.
	 */
	private String location_longitude;
	private String location_latitude;
	private String location_address;
	/**
	 * Receiver names and ids are each a single String rather than a list.
	 */
	private String receivers_name;
	private String receivers_id;
	/**
	 * Flags such as this are Integers, not booleans; their meaning rests with whoever fills them.
	 */
	private Integer allow_reply;// 是否允许回复
	private Integer allow_forward;// 是否允许转发
	private Integer confirm_finish;// 是否确认任务完成
	private Integer confirmer_id;// 确认完成人ID
	private Date confirm_time;// 确认完成时间
	private Integer allow_circulate; // 是否允许转阅
	private Integer allow_assign; // 是否允许转派
	/**
	 * A String, not a boolean, so callers compare its text.
	 */
	private String is_html; // 是否为html

	/**
	 * All accessors below read or write the field directly, with no copying, checks or side
	 * effects.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(Integer template_id) {
		this.template_id = template_id;
	}

	public Integer getSender_id() {
		return sender_id;
	}

	public void setSender_id(Integer sender_id) {
		this.sender_id = sender_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public void setSender_name(String sender_name) {
		this.sender_name = sender_name;
	}

	/**
	 * Returns the stored Date itself, not a copy.
	 */
	public Date getSendtime() {
		return sendtime;
	}

	public void setSendtime(Date sendtime) {
		this.sendtime = sendtime;
	}

	public Integer getReceivers_count() {
		return receivers_count;
	}

	public void setReceivers_count(Integer receivers_count) {
		this.receivers_count = receivers_count;
	}

	public Integer getReceive_count() {
		return receive_count;
	}

	public void setReceive_count(Integer receive_count) {
		this.receive_count = receive_count;
	}

	public Integer getRead_count() {
		return read_count;
	}

	public void setRead_count(Integer read_count) {
		this.read_count = read_count;
	}

	public Integer getFeedback_count() {
		return feedback_count;
	}

	public void setFeedback_count(Integer feedback_count) {
		this.feedback_count = feedback_count;
	}

	/**
	 * The required and actual finish times are independent fields; nothing here checks their
	 * order.
	 */
	public Date getRequire_finish_time() {
		return require_finish_time;
	}

	public void setRequire_finish_time(Date require_finish_time) {
		this.require_finish_time = require_finish_time;
	}

	public Date getActual_finish_time() {
		return actual_finish_time;
	}

	public void setActual_finish_time(Date actual_finish_time) {
		this.actual_finish_time = actual_finish_time;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getAttach_count() {
		return attach_count;
	}

	public void setAttach_count(Integer attach_count) {
		this.attach_count = attach_count;
	}

	/**
	 * The voice code and its length in voice_seconds are set separately and may disagree.
	 */
	public String getVoice_code() {
		return voice_code;
	}

	public void setVoice_code(String voice_code) {
		this.voice_code = voice_code;
	}

	public Integer getVoice_seconds() {
		return voice_seconds;
	}

	public void setVoice_seconds(Integer voice_seconds) {
		this.voice_seconds = voice_seconds;
	}

	public Integer getPhoto_count() {
		return photo_count;
	}

	public void setPhoto_count(Integer photo_count) {
		this.photo_count = photo_count;
	}

	public Integer getDiscuss_count() {
		return discuss_count;
	}

	public void setDiscuss_count(Integer discuss_count) {
		this.discuss_count = discuss_count;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getLocation_longitude() {
		return location_longitude;
	}

	public void setLocation_longitude(String location_longitude) {
		this.location_longitude = location_longitude;
	}

	public String getLocation_latitude() {
		return location_latitude;
	}

	public void setLocation_latitude(String location_latitude) {
		this.location_latitude = location_latitude;
	}

	public String getLocation_address() {
		return location_address;
	}

	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}

	public String getReceivers_name() {
		return receivers_name;
	}

	public void setReceivers_name(String receivers_name) {
		this.receivers_name = receivers_name;
	}

	public String getReceivers_id() {
		return receivers_id;
	}

	public void setReceivers_id(String receivers_id) {
		this.receivers_id = receivers_id;
	}

	public Integer getAllow_reply() {
		return allow_reply;
	}

	public void setAllow_reply(Integer allow_reply) {
		this.allow_reply = allow_reply;
	}

	public Integer getAllow_forward() {
		return allow_forward;
	}

	public void setAllow_forward(Integer allow_forward) {
		this.allow_forward = allow_forward;
	}

	public Integer getConfirm_finish() {
		return confirm_finish;
	}

	public void setConfirm_finish(Integer confirm_finish) {
		this.confirm_finish = confirm_finish;
	}

	public Integer getConfirmer_id() {
		return confirmer_id;
	}

	public void setConfirmer_id(Integer confirmer_id) {
		this.confirmer_id = confirmer_id;
	}

	public Date getConfirm_time() {
		return confirm_time;
	}

	public void setConfirm_time(Date confirm_time) {
		this.confirm_time = confirm_time;
	}

	public Integer getAllow_circulate() {
		return allow_circulate;
	}

	public void setAllow_circulate(Integer allow_circulate) {
		this.allow_circulate = allow_circulate;
	}

	public Integer getAllow_assign() {
		return allow_assign;
	}

	public void setAllow_assign(Integer allow_assign) {
		this.allow_assign = allow_assign;
	}

	/**
	 * Returns the raw text exactly as set, possibly null.
	 */
	public String getIs_html() {
		return is_html;
	}

	public void setIs_html(String is_html) {
		this.is_html = is_html;
	}

}
