/*
 * Serializable data holder for one message row, read and written only through plain getters and
 * setters. It carries ids, sender and receiver details, times, status codes, preview text, tag
 * color and media counts. The drafts screen fills a subset of these fields from each saved draft
 * file, and the rest stay null.
 */
package com.priberel.teacher.ui.renxin;

import java.io.Serializable;
import java.util.Date;

public class RenXinElement implements Serializable {
	/**
	 * Numeric fields are boxed Integer, so any field never set reads as null. Code that compares
	 * or unboxes one, as the drafts screen does with template_id, needs it set first.
	 */
	private Integer id;
	private Integer org_id;
	private Integer template_id;
	private Integer self_id;
	/**
	 * Unlike the other ids this one is a String; the drafts screen stores the sender id here in
	 * text form.
	 */
	private String other_id;
	private String sender_name;
	private String other_name;
	/**
	 * The drafts screen parses this from the saved time and sorts its list on it, newest first.
	 */
	private Date sendtime;
	private String title;
	/**
	 * The drafts screen passes this as the template name when opening the template send screen.
	 */
	private String headName;
	/**
	 * Name under which a draft is stored in the drafts cache folder; the drafts screen deletes the
	 * file by this name.
	 */
	private String draftName;
	/**
	 * The drafts screen sets this to -1 for every draft row.
	 */
	private Integer send_status;
	private Integer receive_status;
	private Integer type;
	private Integer allow_flow;
	private Date last_update;
	private Integer tag_id;
	private String last_summary;
	private String tag_color;
	private Integer discuss_count;
	/**
	 * The drafts screen sets the photo and attachment counts to 1 when a matching entry exists and
	 * leaves them null otherwise.
	 */
	private Integer photo_count;
	private Integer attch_count;
	private Integer voice_seconds;
	private Integer receivers_count;
	/**
	 * A primitive, so it starts false; it holds a row's checked state apart from the data fields.
	 */
	private boolean isCheck;

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public Integer getOrg_id() {
		return org_id;
	}

	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}

	public Integer getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(Integer template_id) {
		this.template_id = template_id;
	}

	public Integer getSelf_id() {
		return self_id;
	}

	public void setSelf_id(Integer self_id) {
		this.self_id = self_id;
	}

	public String getOther_id() {
		return other_id;
	}

	public void setOther_id(String other_id) {
		this.other_id = other_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public void setSender_name(String sender_name) {
		this.sender_name = sender_name;
	}

	public String getOther_name() {
		return other_name;
	}

	public void setOther_name(String other_name) {
		this.other_name = other_name;
	}

	public Date getSendtime() {
		return sendtime;
	}

	public void setSendtime(Date sendtime) {
		this.sendtime = sendtime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getSend_status() {
		return send_status;
	}

	public void setSend_status(Integer send_status) {
		this.send_status = send_status;
	}

	public Integer getReceive_status() {
		return receive_status;
	}

	public void setReceive_status(Integer receive_status) {
		this.receive_status = receive_status;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public Integer getAllow_flow() {
		return allow_flow;
	}

	public void setAllow_flow(Integer allow_flow) {
		this.allow_flow = allow_flow;
	}

	public Date getLast_update() {
		return last_update;
	}

	public void setLast_update(Date last_update) {
		this.last_update = last_update;
	}

	public Integer getTag_id() {
		return tag_id;
	}

	public void setTag_id(Integer tag_id) {
		this.tag_id = tag_id;
	}

	public String getLast_summary() {
		return last_summary;
	}

	public void setLast_summary(String last_summary) {
		this.last_summary = last_summary;
	}

	public String getTag_color() {
		return tag_color;
	}

	public void setTag_color(String tag_color) {
		this.tag_color = tag_color;
	}

	public Integer getDiscuss_count() {
		return discuss_count;
	}

	public void setDiscuss_count(Integer discuss_count) {
		this.discuss_count = discuss_count;
	}

	public Integer getPhoto_count() {
		return photo_count;
	}

	public void setPhoto_count(Integer photo_count) {
		this.photo_count = photo_count;
	}

	public Integer getAttch_count() {
		return attch_count;
	}

	public void setAttch_count(Integer attch_count) {
		this.attch_count = attch_count;
	}

	public Integer getVoice_seconds() {
		return voice_seconds;
	}

	public void setVoice_seconds(Integer voice_seconds) {
		this.voice_seconds = voice_seconds;
	}

	public Integer getReceivers_count() {
		return receivers_count;
	}

	public void setReceivers_count(Integer receivers_count) {
		this.receivers_count = receivers_count;
	}

	public String getHeadName() {
		return headName;
	}

	public void setHeadName(String headName) {
		this.headName = headName;
	}

	public String getDraftName() {
		return draftName;
	}

	public void setDraftName(String draftName) {
		this.draftName = draftName;
	}

}
