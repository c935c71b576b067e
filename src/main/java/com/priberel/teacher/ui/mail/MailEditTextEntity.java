/*
 * Mutable record: a name, start and end ints, dirty and selected flags, a drawable and an output
 * key.
 */
package com.priberel.teacher.ui.mail;

public class MailEditTextEntity {
	public String name = null;
	public int start = 0;
	public int end = 0;
	public boolean isDirty = false;
	// 是否被选中
	public boolean isSelected = false;
	public MailEditTextDrawable drawable = null;
	// 输出key
	public String outKey = null;
}
