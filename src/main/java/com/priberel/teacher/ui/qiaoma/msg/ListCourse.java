/*
 * Request named "GetImgB64" that sends one code string along with the sn passed to the superclass.
 */
package com.priberel.teacher.ui.qiaoma.msg;

public class ListCourse extends Request{

	private String curricula_id;//课程Id
	private int type;//      int          获取内容类型
	private int class_type;
	/**
	 * The no-argument constructor implicitly calls the superclass no-argument constructor, so no
	 * command name is passed, unlike ListCourse(String).
	 */
	public ListCourse(){
		
	}
	public ListCourse(String sn){
		super("ListCourse", sn);
	}
	
	public String getCurricula_id() {
		return curricula_id;
	}
	public void setCurricula_id(String curricula_id) {
		this.curricula_id = curricula_id;
	}
	
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getClass_type() {
		return class_type;
	}
	public void setClass_type(int class_type) {
		this.class_type = class_type;
	}
	
}
