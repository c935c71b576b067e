/*
 * Collects one outgoing mail through setters only: the subject, the to, cc and bcc addresses, a
 * plain-text body and an HTML body, and attachments as Info entries. It has no getters, so its
 * values can be read only by code that accesses the fields directly.
 */
package com.priberel.teacher.ui.mail;

import com.priberel.teacher.ui.renxin.Info;

import java.util.List;

/**
 * A mail the server sends for the user (mail/send).
 */
public class MailServiceElement {

	private String subject;

	private String to;

	private String cc;

	private String bcc;

	private String text;

	private String html;

	private List<Info> attachments;

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setAttachments(List<Info> attachments) {
		this.attachments = attachments;
	}
}
