/*
 * Holds address and port pairs for five endpoints (IM, web, TCP file, HTTP file and RTC), each as
 * Strings with matching get and set methods. It extends no message class and does no parsing or
 * checking.
 */
package com.priberel.teacher.im.messages;

public class PrivateServiceMsg {

	private String im_addr;
	
	/**
	 * Ports are Strings, so callers must parse them before use and handle null or non-numeric
	 * values.
	 */
	private String im_port;
	
	private String web_addr;
	
	private String web_port;
	
	private String tcpfile_addr;
	
	private String tcpfile_port;
	
	private String httpfile_addr;
	
	private String httpfile_port;
	
	private String rtc_addr;
	
	private String rtc_port;

	/**
	 * Accessor names keep the underscores of the fields, such as getIm_addr, so bean introspection
	 * yields property names like im_addr that match the fields.
	 */
	public String getIm_addr() {
		return im_addr;
	}

	public void setIm_addr(String im_addr) {
		this.im_addr = im_addr;
	}

	public String getIm_port() {
		return im_port;
	}

	public void setIm_port(String im_port) {
		this.im_port = im_port;
	}

	public String getWeb_addr() {
		return web_addr;
	}

	public void setWeb_addr(String web_addr) {
		this.web_addr = web_addr;
	}

	public String getWeb_port() {
		return web_port;
	}

	public void setWeb_port(String web_port) {
		this.web_port = web_port;
	}

	public String getTcpfile_addr() {
		return tcpfile_addr;
	}

	public void setTcpfile_addr(String tcpfile_addr) {
		this.tcpfile_addr = tcpfile_addr;
	}

	public String getTcpfile_port() {
		return tcpfile_port;
	}

	public void setTcpfile_port(String tcpfile_port) {
		this.tcpfile_port = tcpfile_port;
	}

	public String getHttpfile_addr() {
		return httpfile_addr;
	}

	public void setHttpfile_addr(String httpfile_addr) {
		this.httpfile_addr = httpfile_addr;
	}

	public String getHttpfile_port() {
		return httpfile_port;
	}

	public void setHttpfile_port(String httpfile_port) {
		this.httpfile_port = httpfile_port;
	}

	public String getRtc_addr() {
		return rtc_addr;
	}

	public void setRtc_addr(String rtc_addr) {
		this.rtc_addr = rtc_addr;
	}

	public String getRtc_port() {
		return rtc_port;
	}

	public void setRtc_port(String rtc_port) {
		this.rtc_port = rtc_port;
	}
	
}
