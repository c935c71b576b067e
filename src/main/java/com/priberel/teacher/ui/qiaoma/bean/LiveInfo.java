/*
 * Holds the announced live's name, stream url and start time, read-only; start_time stays a string
 * that callers must parse.
 */
package com.priberel.teacher.ui.qiaoma.bean;

/**
 * The live broadcast qiaoma qm_live/getLive announces.
 */
public class LiveInfo {

    private String name;

    private String url;

    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String start_time;

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getStart_time() {
        return start_time;
    }
}
