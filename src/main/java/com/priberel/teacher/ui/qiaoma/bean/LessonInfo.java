package com.priberel.teacher.ui.qiaoma.bean;

/**
 * A lesson of a course on the box.
 */
public class LessonInfo {

    private String id;

    private String name;

    private String desc;

    /**
     * An int, so a missing resource_type reads as 0, not null.
     */
    private int resource_type;

    private String resource_url;

    /**
     * Whether the lesson has been played (not from the box).
     */
    private boolean played;

    /**
     * A local flag like played. It starts false and is kept only on this object.
     */
    private boolean paused;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getResource_type() {
        return resource_type;
    }

    public String getResource_url() {
        return resource_url;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
