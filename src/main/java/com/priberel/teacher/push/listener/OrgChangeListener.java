/*
 * Forwards an organization-structure change push as a local orgStructChange broadcast with no
 * payload; the pushed content itself is not read.
 */
package com.priberel.teacher.push.listener;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.util.BroadcastHelper;

public class OrgChangeListener extends PushMessageListener {
    public OrgChangeListener(CoreService core) {
        super(core);
    }

    @Override
    public void onReceiveMsg(String response) {
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.push.orgStructChange", null);
    }
}
