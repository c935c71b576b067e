package com.priberel.teacher.ui.qiaoma.bean;

/**
 * A step of an extension lesson.
 */
public class Step {

    private String name;

    private String desc;

    /**
     * "video", "audio" or "ppt".
     */
    private String action;

    private String url;

    /**
     * Whether the step has been played (not from the lesson data).
     */
    private boolean played;

    /**
     * A local flag like played. It flips each time the playing audio or video step is tapped.
     */
    private boolean paused;

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * ExtensionLessonActivity calls equals on this value, so every step needs an action.
     */
    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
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
