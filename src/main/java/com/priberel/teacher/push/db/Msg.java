/*
 * Plain entity that MsgDao maps to and from the msg table, one field per column, in the order of
 * the full constructor that readEntity calls with cursor values. Null boxed or Date fields are
 * written as SQL NULL.
 */
package com.priberel.teacher.push.db;

/**
 * Row of the push process's "msg" table: a message as received from the IM server (content holds its JSON), waiting to be handed to the app.
 */
public class Msg {

    /**
     * Must be set before insert: the column is NOT NULL and the database doesn't generate this
     * key, since updateKeyAfterInsert returns it unchanged.
     */
    private String id;
    /**
     * Integer columns are read back through getInt, so values are limited to the int range.
     */
    private Integer server_id;
    private Integer user_id;
    private Integer sender_id;
    private String type;
    private String content;
    /**
     * Stored as epoch milliseconds in an INTEGER column; a Date with getTime() of 1500 reads back
     * as new Date(1500).
     */
    private java.util.Date sendtime;
    private java.util.Date createtime;
    private Integer receive_status;
    private Integer view_status;
    private String group_type;
    private Integer group_id;

    /**
     * Leaves every field null.
     */
    public Msg() {
    }

    /**
     * Key-only constructor; every other field stays null.
     */
    public Msg(String id) {
        this.id = id;
    }

    /**
     * The argument order matches column indices 0 to 11 of MsgDao.Properties, which readEntity
     * relies on.
     */
    public Msg(String id, Integer server_id, Integer user_id, Integer sender_id, String type, String content, java.util.Date sendtime, java.util.Date createtime, Integer receive_status, Integer view_status, String group_type, Integer group_id) {
        this.id = id;
        this.server_id = server_id;
        this.user_id = user_id;
        this.sender_id = sender_id;
        this.type = type;
        this.content = content;
        this.sendtime = sendtime;
        this.createtime = createtime;
        this.receive_status = receive_status;
        this.view_status = view_status;
        this.group_type = group_type;
        this.group_id = group_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public java.util.Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(java.util.Date sendtime) {
        this.sendtime = sendtime;
    }

    public java.util.Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(java.util.Date createtime) {
        this.createtime = createtime;
    }

    public Integer getReceive_status() {
        return receive_status;
    }

    public void setReceive_status(Integer receive_status) {
        this.receive_status = receive_status;
    }

    public Integer getView_status() {
        return view_status;
    }

    public void setView_status(Integer view_status) {
        this.view_status = view_status;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

}
