/*
 * Handles a login-elsewhere event: broadcasts loginOther with no payload, then clears the
 * application's current user. The response text is ignored, which lets LoginListener call it with
 * an empty string.
 */
package com.priberel.teacher.push.listener;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.util.BroadcastHelper;
import com.priberel.teacher.util.Utility;

public class LoginOnOtherListener extends PushMessageListener {
	public LoginOnOtherListener(CoreService core) {
		super(core);
	}

	@Override
	public void onReceiveMsg(String response) {
		Utility.DebugMsg("账号在别处登录");
		BroadcastHelper.getInstance();
		BroadcastHelper.sendNativeBroadcast(service,
				"com.priberel.teacher.push.loginOther", null);
		// A failure while clearing is only logged.
		try {
			Utility.DebugMsg("push service注销" + service.getLoginName());
			Utility.GetApplication(service).setCurrentUser(null);
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}
}
