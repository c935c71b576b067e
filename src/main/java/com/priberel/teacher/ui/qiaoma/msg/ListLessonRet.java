/*
 * Response carrying a list of LessonInfo records, stored and returned as the caller's own list
 * reference, without copying.
 */
package com.priberel.teacher.ui.qiaoma.msg;

import com.priberel.teacher.ui.qiaoma.bean.LessonInfo;

import java.util.List;

public class ListLessonRet extends Response{
	private List<LessonInfo> lessonList;

	public List<LessonInfo> getLessonList() {
		return lessonList;
	}

	public void setLessonList(List<LessonInfo> lessonList) {
		this.lessonList = lessonList;
	}
}
