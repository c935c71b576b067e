package com.priberel.teacher.wxapi;

/**
 * Account identifiers read when creating the WeChat API and in payment calls.
 */
public class WxConstants {
	
	// APP_ID 替换为你的应用从官方网站申请到的合法appId
	public static final String APP_ID = "YOUR_WX_APP_ID";
	
	//API 密钥，在商户平台设置
	public static final String API_KEY = "YOUR_WX_API_KEY";
	
	//QQ APP_ID 
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	
	//商户号，这里用自己的
	public static final String MCH_ID = "YOUR_WX_MCH_ID"; 
	
}
