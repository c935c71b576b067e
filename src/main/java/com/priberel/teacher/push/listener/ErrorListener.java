/*
 * Logs each push error message, then stops the push service through quit() for code 500; code 202
 * and every other code are only logged.
 */
package com.priberel.teacher.push.listener;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushErrorListener;
import com.priberel.teacher.util.Utility;

public class ErrorListener extends PushErrorListener {
	public ErrorListener(CoreService core) {
		super(core);
	}

	@Override
	public void onError(int code, String message) {
		Utility.DebugMsg(message);
		if (code == 202) {
			// do nothing
		} else if (code == 500) {
			service.quit();
		}
	}
}
