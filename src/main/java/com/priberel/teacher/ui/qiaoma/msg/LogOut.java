/*
 * Request named "LogOut" that carries no fields beyond the sn.
 */
package com.priberel.teacher.ui.qiaoma.msg;

public class LogOut extends Request{
	public LogOut(){
		
	}
	public LogOut(String sn){
		super("LogOut",sn);
	}
}
