/*
 * Holds one file_record row as plain fields with getters and setters. File_recordDao fills it
 * through the thirteen-argument constructor or through setters. checked is not a column: the DAO
 * neither reads nor writes it, so it is false on every freshly loaded row and lasts only as long
 * as the object.
 */
package com.priberel.teacher.db;

/**
 * Row of the "file_record" table: a file that was sent or received in a chat or a task message.
 */
public class File_record {

    /**
     * The key is a String that the caller must set. File_recordDao keeps this value after insert
     * instead of taking a row id.
     */
    private String id;
    private Integer org_id;
    private Integer user_id;
    private Integer other_id;
    private Integer group_id;
    private String group_name;
    private String category;
    private String type;
    private String group_type;
    private String file_name;
    private String file_path;
    /**
     * file_size is a Long, read and bound with getLong and bindLong by the DAO.
     */
    private Long file_size;
    /**
     * The DAO stores this as milliseconds in an INTEGER column and rebuilds a new Date on load.
     */
    private java.util.Date create_time;

    // KEEP FIELDS - put your custom fields here
    /** Whether the row is selected in the list (not a column). */
    private boolean checked;
    // KEEP FIELDS END

    public File_record() {
    }

    /**
     * Sets only the key; every other field stays null and checked stays false.
     */
    public File_record(String id) {
        this.id = id;
    }

    /**
     * Argument order is column order 0 to 12, the order File_recordDao.readEntity passes values
     * in, so reordering parameters breaks loading without a compile error.
     */
    public File_record(String id, Integer org_id, Integer user_id, Integer other_id, Integer group_id, String group_name, String category, String type, String group_type, String file_name, String file_path, Long file_size, java.util.Date create_time) {
        this.id = id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.other_id = other_id;
        this.group_id = group_id;
        this.group_name = group_name;
        this.category = category;
        this.type = type;
        this.group_type = group_type;
        this.file_name = file_name;
        this.file_path = file_path;
        this.file_size = file_size;
        this.create_time = create_time;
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

    public Integer getOther_id() {
        return other_id;
    }

    public void setOther_id(Integer other_id) {
        this.other_id = other_id;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Long getFile_size() {
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public java.util.Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(java.util.Date create_time) {
        this.create_time = create_time;
    }

    // KEEP METHODS - put your custom methods here
    public boolean isChecked() {
        // List selection state only. Saving or reloading the row does not keep it.
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    // KEEP METHODS END

}
