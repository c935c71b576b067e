/*
 * Carries one msg_read row between the app and Msg_readDao. The DAO builds instances through the
 * nine-argument constructor when reading a cursor, refills them through the setters, and reads the
 * getters when binding an insert or update. Every field is a boxed or reference type, so null
 * stands for a SQL NULL column, and no setter checks or converts its value.
 */
package com.priberel.teacher.db;

/**
 * Row of the "msg_read" table: a receipt saying that a receiver has read a message.
 */
public class Msg_read {

    /**
     * Primary key, supplied by the caller as text. The DAO's updateKeyAfterInsert returns it
     * unchanged, so it must be set before the entity is inserted.
     */
    private String id;
    private Integer org_id;
    private Integer user_id;
    private Integer msg_id;
    private Integer receiver_id;
    private String type;
    private String content_type;
    /**
     * Kept as a Date here but stored as epoch milliseconds in an INTEGER column.
     */
    private java.util.Date read_time;
    private Integer status;

    public Msg_read() {
    }

    public Msg_read(String id) {
        this.id = id;
    }

    /**
     * Argument order equals the column order the DAO reads in readEntity, so reordering either one
     * breaks the mapping.
     */
    public Msg_read(String id, Integer org_id, Integer user_id, Integer msg_id, Integer receiver_id, String type, String content_type, java.util.Date read_time, Integer status) {
        this.id = id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.msg_id = msg_id;
        this.receiver_id = receiver_id;
        this.type = type;
        this.content_type = content_type;
        this.read_time = read_time;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Integer msg_id) {
        this.msg_id = msg_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public java.util.Date getRead_time() {
        return read_time;
    }

    public void setRead_time(java.util.Date read_time) {
        this.read_time = read_time;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

}
