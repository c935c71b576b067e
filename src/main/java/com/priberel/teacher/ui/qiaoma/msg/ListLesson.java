package com.priberel.teacher.ui.qiaoma.msg;

/**
 * Request for the lessons of a course, named "ListLesson" on the wire.
 */
public class ListLesson extends Request {

	private String course_id;

	/**
	 * Kind of content asked for.
	 */
	private int type;

	/**
	 * Leaves msgType and sn null. Both need setting before the request is sent.
	 */
	public ListLesson() {
	}

	public ListLesson(String sn) {
		super("ListLesson", sn);
	}

	public String getCourse_id() {
		return course_id;
	}

	/**
	 * The id of the course whose lessons are asked for.
	 */
	public void setCourse_id(String course_id) {
		this.course_id = course_id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
