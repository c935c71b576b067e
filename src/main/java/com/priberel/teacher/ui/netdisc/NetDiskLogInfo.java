/*
 * Holds one access-log row: the acting user's id and name, the time, and a text of what was done.
 * It has getters only, so its fields stay null unless something sets them directly.
 */
package com.priberel.teacher.ui.netdisc;

import java.util.Date;

/**
 * An access log entry of a net disk file.
 */
public class NetDiskLogInfo {

	private Integer operate_uid;

	private String operater_name;

	private Date operate_time;

	private String operate_content;

	public Integer getOperate_uid() {
		return operate_uid;
	}

	public String getOperater_name() {
		return operater_name;
	}

	public Date getOperate_time() {
		return operate_time;
	}

	public String getOperate_content() {
		return operate_content;
	}
}
