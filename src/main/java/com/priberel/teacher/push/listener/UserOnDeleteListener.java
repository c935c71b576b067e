/*
 * Turns a user-deletion push into a local userOnDelete broadcast with a null payload; the response
 * text is ignored.
 */
package com.priberel.teacher.push.listener;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.util.BroadcastHelper;

public class UserOnDeleteListener extends PushMessageListener {
    public UserOnDeleteListener(CoreService core) {
        super(core);
    }

    @Override
    public void onReceiveMsg(String response) {
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.push.userOnDelete", null);
    }
}
