package com.priberel.teacher.ui.qiaoma.bean;

/**
 * Reply of qiaoma rtc/getRoomToken: what joining the live room takes.
 */
public class RtcBean {

    private String token;

    private String userId;

    private String roomKey;

    /**
     * Read-only: token, userId and roomKey are used as the reply gave them.
     */
    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getRoomKey() {
        return roomKey;
    }
}
