/*
 * Holds one attachment row as Gson parses it from the server's attachment list, with plain getters
 * and setters and no logic of its own.
 */
package com.priberel.teacher.ui.workcircle;

import java.util.Date;

public class WorkcircleAttachs {
    private String name; //附件名称
    /**
     * Passed along with code when a download is started.
     */
    private Integer id;//ID
    /**
     * Names the attachment's cache folder and identifies it in download broadcasts, so it must
     * match the code the download reports.
     */
    private String code;
    private long size;//大小
    private Date upload_time;//上传时间
    private String type;//类型
    private Integer uploader_id;//上传者id
    private String uploader_name;//上传者名称

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }


    public void setSize(long size){
        this.size =size;
    }
    public long getSize(){
        return size;
    }
    public void setUpload_time(Date upload_time) {
        this.upload_time = upload_time;
    }

    public Date getUpload_time() {
        return upload_time;
    }
    public void setType(String type){
        this.type=type;
    }
    public String getType(){
        return type;
    }
    public void setUploader_id(Integer uploader_id){
        this.uploader_id=uploader_id;
    }
    public Integer getUploader_id(){
        return uploader_id;
    }
    public void setUploader_name(String uploader_name){
        this.uploader_name=uploader_name;
    }
    public String getUploader_name(){
        return uploader_name;
    }
}
