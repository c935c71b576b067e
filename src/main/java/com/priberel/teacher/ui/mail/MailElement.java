/*
 * Holds one mail of a folder as plain fields with getters and setters. Nothing is derived or
 * checked, so each value is exactly what the code filling it stored. Because it is Serializable,
 * the whole object can be written as one unit, attachment list included, and that succeeds only if
 * every Attachment in the list is serializable too.
 */
package com.priberel.teacher.ui.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A mail of a folder, as listed and shown.
 */
public class MailElement implements Serializable {

	private long uid;

	private int msgnum;

	/**
	 * Folder the mail is in.
	 */
	private String type;

	private String subject;

	private String from;

	private String to;

	private String cc;

	/**
	 * The getter and setter hand over the same Date object, so changing a returned Date also
	 * changes this mail.
	 */
	private Date sentdata;

	private String content;

	/**
	 * Body, when read from the mail.
	 */
	private String url;

	private String charset;

	private boolean html;

	/**
	 * This list stays null until it is set. haveAttach is a separate flag, and nothing here keeps
	 * it in step with the list.
	 */
	private ArrayList<Attachment> attachments;

	private boolean haveAttach;

	/**
	 * read and checked are plain flags, and setting them changes only this object.
	 */
	private boolean read;

	/**
	 * Whether the mail is selected in the list.
	 */
	private boolean checked;

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public void setMsgnum(int msgnum) {
		this.msgnum = msgnum;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public Date getSentdata() {
		return sentdata;
	}

	public void setSentdata(Date sentdata) {
		this.sentdata = sentdata;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public ArrayList<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(ArrayList<Attachment> attachments) {
		this.attachments = attachments;
	}

	public boolean isHaveAttach() {
		return haveAttach;
	}

	public void setHaveAttach(boolean haveAttach) {
		this.haveAttach = haveAttach;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
