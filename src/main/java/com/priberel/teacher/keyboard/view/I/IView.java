package com.priberel.teacher.keyboard.view.I;

import com.priberel.teacher.keyboard.bean.EmoticonBean;

/**
 * Events of the emoticon pages.
 */
public interface IView {

	/** An emoticon (or the delete key, see EmoticonBean.getEventType) was tapped. */
	public void onItemClick(EmoticonBean bean);

	/** An emoticon cell was put on a page. */
	public void onItemDisplay(EmoticonBean bean);

	/** The pages moved into another emoticon set; position is the set's index. */
	public void onPageChangeTo(int position);
}
