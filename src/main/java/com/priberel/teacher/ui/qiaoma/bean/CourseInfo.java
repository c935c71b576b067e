/*
 * Carries one course as plain string fields with getters and setters; being Serializable, a course
 * can be put into an Intent or Bundle as a whole. img holds the picture code, and thumbnail stays
 * null until the fetched picture is set on it.
 */
package com.priberel.teacher.ui.qiaoma.bean;

import java.io.Serializable;

/**
 * A course of a curriculum on the box.
 */
public class CourseInfo implements Serializable {

    /**
     * Kept as a String like curricula_id, so ids compare with equals, not ==.
     */
    private String id;

    private String curricula_id;

    private String name;

    private String desc;

    private String goal;

    private String plan;

    private String prepare;

    /**
     * Code of the course's picture on the box.
     */
    private String img;

    /**
     * The picture as base64, once fetched from the box.
     */
    private String thumbnail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCurricula_id() {
        return curricula_id;
    }

    public void setCurricula_id(String curricula_id) {
        this.curricula_id = curricula_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getGoal() {
        return goal;
    }

    public void setGoal(String goal) {
        this.goal = goal;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getPrepare() {
        return prepare;
    }

    public void setPrepare(String prepare) {
        this.prepare = prepare;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Only this field changes when the picture arrives; img keeps the code it was fetched by.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
