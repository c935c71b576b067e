/*
 * Serializable pair of strings: k is read and written through getData/setDara, and v through
 * getNumber/setNumber.
 */
package com.priberel.teacher.ui.workReport;

import java.io.Serializable;

public class ReoprtData implements Serializable{

	String k;
	String v;
	
	
	public String getData() {
		return k;
	}
	public void setDara(String data) {
		this.k = data;
	}
	public String getNumber() {
		return v;
	}
	public void setNumber(String number) {
		this.v = number;
	}

	
	
}
