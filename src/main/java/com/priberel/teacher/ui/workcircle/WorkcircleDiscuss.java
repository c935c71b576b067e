/*
 * Holds one comment as Gson-filled data. It is Serializable so it can travel both as the "data"
 * extra returned under request 1006 and inside a serialized WorkcircleElement.
 */
package com.priberel.teacher.ui.workcircle;

import java.io.Serializable;
import java.util.Date;

/**
 * A comment on a work circle message or a report.
 */
public class WorkcircleDiscuss implements Serializable {

    private String content;

    /**
     * Id of the comment's author; creater_name holds the name shown with it.
     */
    private Integer creater_id;

    private String creater_name;

    /**
     * Filled when the comment is parsed; nothing shown here sets it when a new comment is added
     * locally.
     */
    private Date createtime;

    /**
     * The user the comment answers; null for a comment on the message.
     */
    private Integer to_user_id;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getCreater_id() {
        return creater_id;
    }

    public void setCreater_id(Integer creater_id) {
        this.creater_id = creater_id;
    }

    public String getCreater_name() {
        return creater_name;
    }

    public void setCreater_name(String creater_name) {
        this.creater_name = creater_name;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Integer getTo_user_id() {
        return to_user_id;
    }

    public void setTo_user_id(Integer to_user_id) {
        this.to_user_id = to_user_id;
    }
}
