package com.priberel.teacher.ui.qiaoma.bean;

/**
 * A curriculum on the box.
 */
public class Curricula {

    /**
     * Only thumbnail has a setter. The other fields come from the reply as they are.
     */
    private String id;

    private String name;

    private String desc;

    /**
     * Code of the curriculum's picture on the box.
     */
    private String img;

    /**
     * The picture as base64, once fetched from the box.
     */
    private String thumbnail;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getImg() {
        return img;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Filled after the picture named by img is fetched. Until then it is null.
     */
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
