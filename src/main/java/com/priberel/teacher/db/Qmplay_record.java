/*
 * Carries one qmplay_record row between the app and Qmplay_recordDao. The DAO builds it through
 * the eight-argument constructor when reading, refills it through the setters, and reads the
 * getters when writing. All fields are nullable, and the setters store values without checks.
 */
package com.priberel.teacher.db;

/**
 * Row of the "qmplay_record" table: how far a user has played a lesson, and whether that was uploaded.
 */
public class Qmplay_record {

    private String id;
    private Integer user_id;
    private Integer class_id;
    private Integer course_id;
    private Integer lesson_id;
    /**
     * Stored exactly as given; nothing in this class keeps it within 0 to 100.
     */
    private Integer max_play_percent;
    /**
     * Boxed, so it has three states: null when the column is NULL, otherwise true or false. The
     * DAO stores it as 1 or 0.
     */
    private Boolean is_upload;
    /**
     * Persisted as epoch milliseconds in an INTEGER column.
     */
    private java.util.Date update_time;

    public Qmplay_record() {
    }

    public Qmplay_record(String id) {
        this.id = id;
    }

    /**
     * Argument order matches the column order that Qmplay_recordDao.readEntity reads.
     */
    public Qmplay_record(String id, Integer user_id, Integer class_id, Integer course_id, Integer lesson_id, Integer max_play_percent, Boolean is_upload, java.util.Date update_time) {
        this.id = id;
        this.user_id = user_id;
        this.class_id = class_id;
        this.course_id = course_id;
        this.lesson_id = lesson_id;
        this.max_play_percent = max_play_percent;
        this.is_upload = is_upload;
        this.update_time = update_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getClass_id() {
        return class_id;
    }

    public void setClass_id(Integer class_id) {
        this.class_id = class_id;
    }

    public Integer getCourse_id() {
        return course_id;
    }

    public void setCourse_id(Integer course_id) {
        this.course_id = course_id;
    }

    public Integer getLesson_id() {
        return lesson_id;
    }

    public void setLesson_id(Integer lesson_id) {
        this.lesson_id = lesson_id;
    }

    public Integer getMax_play_percent() {
        return max_play_percent;
    }

    public void setMax_play_percent(Integer max_play_percent) {
        this.max_play_percent = max_play_percent;
    }

    public Boolean getIs_upload() {
        return is_upload;
    }

    public void setIs_upload(Boolean is_upload) {
        this.is_upload = is_upload;
    }

    public java.util.Date getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(java.util.Date update_time) {
        this.update_time = update_time;
    }

}
