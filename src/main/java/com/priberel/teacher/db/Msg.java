/*
 * Holds one message as a plain, serializable value object. It carries ids, sender and receiver
 * data, times, content and content types, file and thumbnail paths with sizes and transfer state,
 * application fields, group data and media dimensions, plus two in-memory fields, group_name and
 * location_addr. Every method is a bare getter or setter with no checks or copying. Because no
 * field is transient, Java serialization writes every field, including the two in-memory ones;
 * each field type (String, Integer, Long, Date) is itself serializable.
 */
package com.priberel.teacher.db;

/**
 * Row of the "msg" table: one chat, file or application message of the current user.
 */
public class Msg implements java.io.Serializable {

    /**
     * Text id, kept apart from the numeric server_id; nothing in this class links the two.
     */
    private String id;
    /**
     * Boxed, so null until set; the same holds for every Integer and Long field here, and unboxing
     * a null getter result throws NullPointerException.
     */
    private Integer server_id;
    private Integer org_id;
    private Integer user_id;
    private String directiond;
    private Integer sender_id;
    private Integer receiver_id;
    /**
     * msg_time and create_time are independent Dates; setting one never changes the other.
     */
    private java.util.Date msg_time;
    private java.util.Date create_time;
    private String type;
    private String content_type;
    private String content;
    private String file_path;
    /**
     * Sizes are Long, so a file larger than Integer.MAX_VALUE (2147483647 bytes) still fits.
     */
    private Long file_size;
    /**
     * Stored apart from file_size with no relation kept between them; a caller working out a
     * fraction such as 512 / 2048 = 0.25 must handle a null or zero file_size itself.
     */
    private Long file_transferred_size;
    /**
     * The thumbnail has its own path, sizes and transfer status, all independent of the file
     * fields above.
     */
    private Integer thumbnail;
    private String thumbnail_path;
    private Long thumbnail_size;
    private Long thumbnail_transferred_size;
    private Integer seconds;
    private Integer transfer_status;
    private Integer thumbnail_transfer_status;
    /**
     * A boxed count; nothing in this class raises or limits it.
     */
    private Integer retry_times;
    private Integer view_status;
    private String app_code;
    private Integer record_id;
    private String app_data_type;
    private String sender_name;
    private Integer sender_sex;
    private Integer sender_head_id;
    private String group_type;
    private Integer group_id;
    private Integer play_status;
    private Integer templateId;
    /**
     * width and height are separate Integers, and either may be null; a caller working out a ratio
     * such as 640 / 480 must check both first.
     */
    private Integer width;
    private Integer height;
    /**
     * Null until set, like the other counts.
     */
    private Integer receivers_count;

    // KEEP FIELDS - put your custom fields here
    /** Name of the group or sender the message is listed under (not a column). */
    private String group_name;
    /** Address of a shared location (not a column). */
    private String location_addr;
    // KEEP FIELDS END

    public Msg() {
    }

    /**
     * Sets only id; all other fields, including the two in-memory ones, stay null.
     */
    public Msg(String id) {
        this.id = id;
    }

    public Msg(String id, Integer server_id, Integer org_id, Integer user_id, String directiond, Integer sender_id, Integer receiver_id, java.util.Date msg_time, java.util.Date create_time, String type, String content_type, String content, String file_path, Long file_size, Long file_transferred_size, Integer thumbnail, String thumbnail_path, Long thumbnail_size, Long thumbnail_transferred_size, Integer seconds, Integer transfer_status, Integer thumbnail_transfer_status, Integer retry_times, Integer view_status, String app_code, Integer record_id, String app_data_type, String sender_name, Integer sender_sex, Integer sender_head_id, String group_type, Integer group_id, Integer play_status, Integer templateId, Integer width, Integer height, Integer receivers_count) {
        // Arguments follow the field declaration order; group_name and location_addr are not
        // parameters and stay null.
        this.id = id;
        this.server_id = server_id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.directiond = directiond;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.msg_time = msg_time;
        this.create_time = create_time;
        this.type = type;
        this.content_type = content_type;
        this.content = content;
        this.file_path = file_path;
        this.file_size = file_size;
        this.file_transferred_size = file_transferred_size;
        this.thumbnail = thumbnail;
        this.thumbnail_path = thumbnail_path;
        this.thumbnail_size = thumbnail_size;
        this.thumbnail_transferred_size = thumbnail_transferred_size;
        this.seconds = seconds;
        this.transfer_status = transfer_status;
        this.thumbnail_transfer_status = thumbnail_transfer_status;
        this.retry_times = retry_times;
        this.view_status = view_status;
        this.app_code = app_code;
        this.record_id = record_id;
        this.app_data_type = app_data_type;
        this.sender_name = sender_name;
        this.sender_sex = sender_sex;
        this.sender_head_id = sender_head_id;
        this.group_type = group_type;
        this.group_id = group_id;
        this.play_status = play_status;
        this.templateId = templateId;
        this.width = width;
        this.height = height;
        this.receivers_count = receivers_count;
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

    public String getDirectiond() {
        return directiond;
    }

    public void setDirectiond(String directiond) {
        this.directiond = directiond;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public java.util.Date getMsg_time() {
        // Returns the stored Date itself, so changing it changes this message.
        return msg_time;
    }

    public void setMsg_time(java.util.Date msg_time) {
        this.msg_time = msg_time;
    }

    public java.util.Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(java.util.Date create_time) {
        this.create_time = create_time;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Long getFile_size() {
        // May be null; a caller dividing by it must check for null and for 0.
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public Long getFile_transferred_size() {
        return file_transferred_size;
    }

    public void setFile_transferred_size(Long file_transferred_size) {
        // Accepts any value, including null or one larger than file_size.
        this.file_transferred_size = file_transferred_size;
    }

    public Integer getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Integer thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public Long getThumbnail_size() {
        return thumbnail_size;
    }

    public void setThumbnail_size(Long thumbnail_size) {
        this.thumbnail_size = thumbnail_size;
    }

    public Long getThumbnail_transferred_size() {
        return thumbnail_transferred_size;
    }

    public void setThumbnail_transferred_size(Long thumbnail_transferred_size) {
        this.thumbnail_transferred_size = thumbnail_transferred_size;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    public Integer getTransfer_status() {
        // Returns the boxed status as stored; no status values are defined in this class.
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getThumbnail_transfer_status() {
        return thumbnail_transfer_status;
    }

    public void setThumbnail_transfer_status(Integer thumbnail_transfer_status) {
        this.thumbnail_transfer_status = thumbnail_transfer_status;
    }

    public Integer getRetry_times() {
        // Null until set, not 0.
        return retry_times;
    }

    public void setRetry_times(Integer retry_times) {
        this.retry_times = retry_times;
    }

    public Integer getView_status() {
        return view_status;
    }

    public void setView_status(Integer view_status) {
        this.view_status = view_status;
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

    public String getApp_data_type() {
        return app_data_type;
    }

    public void setApp_data_type(String app_data_type) {
        this.app_data_type = app_data_type;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public Integer getSender_sex() {
        return sender_sex;
    }

    public void setSender_sex(Integer sender_sex) {
        this.sender_sex = sender_sex;
    }

    public Integer getSender_head_id() {
        return sender_head_id;
    }

    public void setSender_head_id(Integer sender_head_id) {
        this.sender_head_id = sender_head_id;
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

    public Integer getPlay_status() {
        return play_status;
    }

    public void setPlay_status(Integer play_status) {
        this.play_status = play_status;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getReceivers_count() {
        return receivers_count;
    }

    public void setReceivers_count(Integer receivers_count) {
        this.receivers_count = receivers_count;
    }

    // KEEP METHODS - put your custom methods here
    public String getGroup_name() {
        // Null unless setGroup_name ran; the full constructor never sets it.
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getLocation_addr() {
        return location_addr;
    }

    public void setLocation_addr(String location_addr) {
        // Stores the address as given; it is not tied to content or any other field.
        this.location_addr = location_addr;
    }
    // KEEP METHODS END

}
