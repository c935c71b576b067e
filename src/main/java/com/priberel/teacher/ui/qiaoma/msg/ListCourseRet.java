package com.priberel.teacher.ui.qiaoma.msg;

import com.priberel.teacher.ui.qiaoma.bean.CourseInfo;

import java.util.List;

/**
 * Response holding the course list; the list may be null when absent.
 */
public class ListCourseRet extends Response {

	private List<CourseInfo> courseList;

	/**
	 * The list is returned itself, not a copy. Changes made by the caller show up here.
	 */
	public List<CourseInfo> getCourseList() {
		return courseList;
	}

	public void setCourseList(List<CourseInfo> courseList) {
		this.courseList = courseList;
	}
}
