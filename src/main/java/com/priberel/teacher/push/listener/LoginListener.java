/*
 * Reacts to the push server's login reply by broadcasting the result and, for certain codes,
 * changing the CoreService status or the current user. Every reply is broadcast on loginRet before
 * the code-specific branch runs.
 */
package com.priberel.teacher.push.listener;

import com.google.gson.Gson;
import com.priberel.teacher.im.messages.LoginRetMsg;
import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

public class LoginListener extends PushMessageListener {
	public LoginListener(CoreService core) {
		super(core);
	}

	@Override
	public void onReceiveMsg(String response) {
		Gson g = Utility.CreateGson(true);
		LoginRetMsg loginRet = g.fromJson(response, LoginRetMsg.class);
		int code = loginRet.getCode();
		Utility.DebugMsg("CoreServer登录结果：" + code);
		// With code 0 and no org in the reply, the broadcast carries the service's cached
		// lastLoginRet as JSON instead of the raw response.
		if(code == 0 && loginRet.getOrg() == null){
			// 登录成功但未返回组织信息时，广播缓存的登录结果。
			BroadcastHelper.getInstance();
			BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.push.loginRet", Utility.CreateGson().toJson(service.lastLoginRet));
		}else{
			BroadcastHelper.getInstance();
			BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.push.loginRet", response);
		}
		if (code == 10) { // Code=10：新版本发布，下载地址为DownAddress
			BroadcastHelper.getInstance();
			BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.push.newVersion", loginRet.getDownAddress());
		} else if (code == 12 || code == 13) {
			service.setStatus(CoreService.STATUS_LOGINFAIL);
			service.setLoginFailReason(loginRet.getMessage());
			Utility.GetApplication(service).setCurrentUser(null);
		} else if (code == 502) { // 已在别处登录
			service.setStatus(CoreService.STATUS_LOGINFAIL);
			service.setLoginFailReason("已在别处登录");
			new LoginOnOtherListener(service).onReceiveMsg("");
		}else if (code == 2017) {// 私有云组织登录
			// The raw reply is kept as the private service setting before onPriLogin and a new
			// login(false) run.
			Utility.GetApplication(service).setPrivateService(response);
			service.setStatus(CoreService.STATUS_NOTLOGIN);
			service.setLoginFailReason("私有云组织登录");
			service.onPriLogin();
			service.login(false);
		}
	}
}
