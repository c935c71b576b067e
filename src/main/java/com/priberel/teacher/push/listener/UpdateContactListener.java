/*
 * Relays a contact-update push as a local updateContact broadcast, passing the raw response text
 * through unchanged for receivers to parse.
 */
package com.priberel.teacher.push.listener;

import com.priberel.teacher.push.CoreService;
import com.priberel.teacher.push.PushMessageListener;
import com.priberel.teacher.util.BroadcastHelper;

public class UpdateContactListener extends PushMessageListener {
    public UpdateContactListener(CoreService core) {
        super(core);
    }

    @Override
    public void onReceiveMsg(String response) {
        BroadcastHelper.getInstance();
        BroadcastHelper.sendNativeBroadcast(service, "com.priberel.teacher.updateContact", response);
    }
}
