/*
 * Response holding an image string and its image code, each a plain field read and written through
 * accessors.
 */
package com.priberel.teacher.ui.qiaoma.msg;

public class GetImgB64Ret extends Response{
	private String img;
	private String imgCode;
	
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		this.img = img;
	}
	public String getImgCode() {
		return imgCode;
	}
	public void setImgCode(String imgCode) {
		this.imgCode = imgCode;
	}
	
}
