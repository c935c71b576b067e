/*
 * Holds one feed message as Gson-filled data parsed from the "workcircle/getList" rows. It is
 * Serializable so it can be passed between screens. Only discusses has a setter, which is used
 * when a comment returned by the comment screen is appended in place.
 */
package com.priberel.teacher.ui.workcircle;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A work circle message with its pictures, attachments, praises and comments.
 */
public class WorkcircleElement implements Serializable {

    /**
     * Server id of the message.
     */
    private int id;

    /**
     * Id and name of the message's author.
     */
    private Integer user_id;

    private String user_name;

    private String content;

    private Date createtime;

    private String location;

    /**
     * Exposed through the getter gettag.
     */
    private String tag;

    /**
     * Link the message shares, with its title and picture.
     */
    private String article_url;

    private String article_title;

    private String article_image;

    /**
     * Addresses of the message's pictures.
     */
    private List<String> images;

    /**
     * Files attached to the message, one WorkcircleAttachs each.
     */
    private List<WorkcircleAttachs> attachs;

    private List<WorkcirclePraises> praises;

    /**
     * Null when the response omits it, so the feed screens create an empty list before adding a
     * comment.
     */
    private List<WorkcircleDiscuss> discusses;

    public int getId() {
        return id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getContent() {
        return content;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public String getLocation() {
        return location;
    }

    public String gettag() {
        return tag;
    }

    public String getArticle_url() {
        return article_url;
    }

    public String getArticle_title() {
        return article_title;
    }

    public String getArticle_image() {
        return article_image;
    }

    public List<String> getImages() {
        return images;
    }

    public List<WorkcircleAttachs> getAttachs() {
        return attachs;
    }

    public List<WorkcirclePraises> getPraises() {
        return praises;
    }

    public List<WorkcircleDiscuss> getDiscusses() {
        return discusses;
    }

    public void setDiscusses(List<WorkcircleDiscuss> discusses) {
        this.discusses = discusses;
    }
}
