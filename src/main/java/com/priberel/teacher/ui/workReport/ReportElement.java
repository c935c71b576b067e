package com.priberel.teacher.ui.workReport;

import com.priberel.teacher.ui.workcircle.WorkcircleDiscuss;
import com.priberel.teacher.ui.workcircle.WorkcirclePraises;

import java.util.Date;
import java.util.List;

/**
 * A work report with its pictures, praises and comments.
 */
public class ReportElement {

	private int id;

	/**
	 * Boxed, so a missing value stays null.
	 */
	private Integer user_id;

	private String user_name;

	/**
	 * 1 for a daily report, 2 for a weekly one.
	 */
	private int type;

	/**
	 * The period covered, kept as text. ReportSend sends both dates as yyyy-MM-dd, and they are
	 * equal for a daily report.
	 */
	private String begin_date;

	private String end_date;

	private String content;

	private Date createtime;

	private String location;

	private List<String> images;

	private List<WorkcirclePraises> praises;

	private List<WorkcircleDiscuss> discusses;

	/**
	 * Id of the next report; null for the last one.
	 */
	private Integer nid;

	/**
	 * Id of the previous report; null for the first one.
	 */
	private Integer pid;

	public int getId() {
		return id;
	}

	public Integer getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public int getType() {
		return type;
	}

	public String getBegin_date() {
		return begin_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public String getContent() {
		return content;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public String getLocation() {
		return location;
	}

	public List<String> getImages() {
		return images;
	}

	public List<WorkcirclePraises> getPraises() {
		return praises;
	}

	public List<WorkcircleDiscuss> getDiscusses() {
		return discusses;
	}

	public Integer getNid() {
		return nid;
	}

	public Integer getPid() {
		return pid;
	}
}
