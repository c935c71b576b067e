/*
 * Response that gathers reply fields: a result code, course info as one string, a teaching-log
 * list, the teacher id returned on binding, a command, a version, a capture interval and a
 * station-logo code. Each is a plain field with a getter and setter, and nothing here links a
 * field to a particular request or checks which fields were filled.
 */
package com.priberel.teacher.ui.qiaoma.msg;

import com.priberel.teacher.ui.qiaoma.bean.TeachLogInfo;

import java.util.List;

public class RetMsg extends Response {
	 private String result;//      String       操作结果代码
	 /**
	  * Course data stays as a single unparsed string, and this class does no parsing of it.
	  */
	 private String curriculas;//        String   课程信息
	 private List<TeachLogInfo> teachLogList;//     TeachLogInfo   教学日志
	 private String teacherId;//     String   绑定时返回
	 private String cmd;//     String       命令
     private String version;//    String       版本号

     /**
      * Because this is a primitive long, a missing value reads as 0 rather than null, and no time
      * unit is fixed here.
      */
     private long duration;//    Number       抓拍间隔
 	private String flashCode;//        台标Code
	/**
	 * @return
	 * 台标Code
	 */
	public String getFlashCode() {
		return flashCode;
	}
	/**
	 * @param flashCode
	 * 台标Code
	 */
	public void setFlashCode(String flashCode) {
		this.flashCode = flashCode;
	}
	/**
	 * @return
	 * 绑定时返回
	 */
	public String getTeacherId() {
		return teacherId;
	}
	/**
	 * @param teacherId
	 * 绑定时返回
	 */
	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}
	public String getCmd() {
		return cmd;
	}
	public void setCmd(String cmd) {
		this.cmd = cmd;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getCurriculas() {
		return curriculas;
	}
	public void setCurriculas(String curriculas) {
		this.curriculas = curriculas;
	}
	
	public List<TeachLogInfo> getTeachLogList() {
		return teachLogList;
	}
	/**
	 * Stores the caller's list reference as is, so later changes to that list show through
	 * getTeachLogList.
	 */
	public void setTeachLogList(List<TeachLogInfo> teachLogList) {
		this.teachLogList = teachLogList;
	}

	
	
	
}
