package com.priberel.teacher.ui.qiaoma.msg;

public class GetImgB64 extends Request{
	private String code;
	
	public GetImgB64(){
		
	}
	/**
	 * Passes the command name "GetImgB64" with the serial number to Request; the server routes on
	 * that name.
	 */
	public GetImgB64(String sn){
		super("GetImgB64", sn);
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

}
