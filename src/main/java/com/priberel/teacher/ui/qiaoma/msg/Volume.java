/*
 * Request named "Volume" that carries one direction string for a volume change, with "up" shown as
 * a sample value.
 */
package com.priberel.teacher.ui.qiaoma.msg;

public class Volume extends Request{
	private String direction;//":"up",          //  String       调整方向
	
	public Volume(){
		
	}
	public Volume(String sn){
		super("Volume", sn);
	}
	public String getDirection() {
		return direction;
	}
	public void setDirection(String direction) {
		this.direction = direction;
	}
	
}
