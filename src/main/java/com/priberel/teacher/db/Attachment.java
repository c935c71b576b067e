/*
 * Holds one attachment row as plain fields with getters and setters and no logic of its own. There
 * are three constructors: empty, key only, and every field in declaration order. Each field has a
 * reference type, so null can stand for a value that is not set, and each setter stores what it is
 * given as is.
 */
package com.priberel.teacher.db;

/**
 * Row of the "attachment" table: an application's attachment and the state of its transfer.
 */
public class Attachment {

    /**
     * The key is a String, so it must be supplied by the caller rather than generated.
     */
    private String id;
    private Integer user_id;
    private Integer org_id;
    private Integer server_id;
    private String app_code;
    private Integer record_id;
    private String file_path;
    /**
     * Both sizes are Integer, so they hold at most 2147483647, about 2 GB.
     */
    private Integer file_size;
    private Integer file_transferred_size;
    /**
     * Null here means no transfer state has been set, which is distinct from any numeric status.
     */
    private Integer transfer_status;
    private Integer uploader_id;
    /**
     * The setter and the full constructor keep the caller's Date object itself, so later changes
     * to that object show up here.
     */
    private java.util.Date upload_time;

    /**
     * Leaves every field null, for code that fills the object through setters.
     */
    public Attachment() {
    }

    /**
     * Sets only the key; every other field stays null.
     */
    public Attachment(String id) {
        this.id = id;
    }

    /**
     * Arguments follow field order. Several neighbours share the type Integer, so swapping two of
     * them still compiles and only the stored data goes wrong.
     */
    public Attachment(String id, Integer user_id, Integer org_id, Integer server_id, String app_code, Integer record_id, String file_path, Integer file_size, Integer file_transferred_size, Integer transfer_status, Integer uploader_id, java.util.Date upload_time) {
        this.id = id;
        this.user_id = user_id;
        this.org_id = org_id;
        this.server_id = server_id;
        this.app_code = app_code;
        this.record_id = record_id;
        this.file_path = file_path;
        this.file_size = file_size;
        this.file_transferred_size = file_transferred_size;
        this.transfer_status = transfer_status;
        this.uploader_id = uploader_id;
        this.upload_time = upload_time;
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

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public Integer getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Integer record_id) {
        this.record_id = record_id;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Integer getFile_size() {
        return file_size;
    }

    public void setFile_size(Integer file_size) {
        this.file_size = file_size;
    }

    public Integer getFile_transferred_size() {
        return file_transferred_size;
    }

    public void setFile_transferred_size(Integer file_transferred_size) {
        this.file_transferred_size = file_transferred_size;
    }

    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getUploader_id() {
        return uploader_id;
    }

    public void setUploader_id(Integer uploader_id) {
        this.uploader_id = uploader_id;
    }

    public java.util.Date getUpload_time() {
        return upload_time;
    }

    public void setUpload_time(java.util.Date upload_time) {
        this.upload_time = upload_time;
    }

}
