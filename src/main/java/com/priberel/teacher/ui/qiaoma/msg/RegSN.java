/*
 * Request named "RegSN" that carries registration details: a school name, a class name, class
 * info, a head count, a teacher id, an image string, a sex and a timestamp. Every value except the
 * timestamp is a String, and each one stays null until its setter is called.
 */
package com.priberel.teacher.ui.qiaoma.msg;

public class RegSN extends Request{
	private String Name;// String        园所名称
	private String ClassName;// String        班级名称
	private String Kinder;// String        上课信息
	private String Percen;// String        上课人数
	private String teacherId;// String        教师Id
	private String imgStr;//img          String       图片
	private String sex;// String       性别
	
	/**
	 * This is a boxed Long, so it reads null rather than 0 when unset, and nothing here fills it
	 * from the clock; callers set it themselves.
	 */
	private Long currentTimeMillis;
	
	public RegSN(){
		
	}
	public RegSN(String sn){
		super("RegSN", sn);
	}
	public String getName() {
		return Name;
	}
	/**
	 * The capitalised fields are assigned without "this." because the lower-case parameter names
	 * already differ from them.
	 */
	public void setName(String name) {
		Name = name;
	}
	public String getClassName() {
		return ClassName;
	}
	public void setClassName(String className) {
		ClassName = className;
	}
	public String getKinder() {
		return Kinder;
	}
	public void setKinder(String kinder) {
		Kinder = kinder;
	}
	public String getPercen() {
		return Percen;
	}
	/**
	 * The head count is kept as text, so a number has to be formatted into a string before it is
	 * set.
	 */
	public void setPercen(String percen) {
		Percen = percen;
	}
	public String getTeacherId() {
		return teacherId;
	}
	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}
	public String getImgStr() {
		return imgStr;
	}
	public void setImgStr(String imgStr) {
		this.imgStr = imgStr;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public Long getCurrentTimeMillis() {
		return currentTimeMillis;
	}
	public void setCurrentTimeMillis(Long currentTimeMillis) {
		this.currentTimeMillis = currentTimeMillis;
	}
	
}
