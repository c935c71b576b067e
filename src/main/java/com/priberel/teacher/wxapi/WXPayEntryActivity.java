/*
 * Receives the WeChat pay result and rebroadcasts it inside the app. The SDK object made in
 * onCreate parses the launching intent and calls back onResp on this activity, and onNewIntent
 * does the same when the activity is reused. For a pay response, the error code and prepay id are
 * sent as the "com.priberel.teacher.wxresult" broadcast, and then the activity finishes.
 */
package com.priberel.teacher.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, WxConstants.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Utility.DebugMsg("-----------onPayFinish, errCode = " + resp.errCode);
		
		// Responses of other types are neither broadcast nor followed by finish.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			String title = "";
			String prepayid = ((PayResp) resp).prepayId;
			String message;
			
			if(resp.errCode == BaseResp.ErrCode.ERR_OK){//-----支付成功----
				message = title + "支付成功";
			} else if(resp.errCode == BaseResp.ErrCode.ERR_COMM){
				if(!TextUtils.isEmpty(resp.errStr)){
					message = title + resp.errStr;
				} else {
					message = title + "发生了错误,支付失败";
				}
			} else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
				if(!TextUtils.isEmpty(resp.errStr)){
					message = title + resp.errStr;
				} else {
					message = title + "用户取消了支付";
				}
			}
			
			// Names and values are paired by index; the error code is sent as a decimal string.
			String[] stringParams = new String[]{"errCode", "prepayId"};
			String[] stringValues = new String[]{resp.errCode + "", prepayid};
			BroadcastHelper.getInstance().sendNativeBroadcast(this, 
					"com.priberel.teacher.wxresult", stringParams, stringValues);
			
			finish();
		}
	}
}
