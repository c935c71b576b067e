/*
 * Response carrying a list of Curricula records, where the setter stores the caller's list
 * reference and the getter returns that same reference.
 */
package com.priberel.teacher.ui.qiaoma.msg;

import com.priberel.teacher.ui.qiaoma.bean.Curricula;

import java.util.List;

public class ListCurriculaRet extends Response {
	private List<Curricula> curList;


	public List<Curricula> getCurList() {
		return curList;
	}

	public void setCurList(List<Curricula> curList) {
		this.curList = curList;
	}

}
