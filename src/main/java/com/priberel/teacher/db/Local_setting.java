/*
 * Holds one setting as a plain value object: a text id, the owning user_id, and the sort, code,
 * name and value strings, with a getter and setter for each. Local_settingDao fills and reads
 * these fields by column position.
 */
package com.priberel.teacher.db;

/**
 * Row of the "local_setting" table: one setting (code and value) of a local user, grouped by sort.
 */
public class Local_setting {

    private String id;
    /**
     * Boxed, so it can be null; unboxing a null getUser_id result into an int throws
     * NullPointerException.
     */
    private Integer user_id;
    private String sort;
    private String code;
    private String name;
    private String value;

    public Local_setting() {
    }

    /**
     * Sets only id and leaves the other five fields null.
     */
    public Local_setting(String id) {
        this.id = id;
    }

    public Local_setting(String id, Integer user_id, String sort, String code, String name, String value) {
        this.id = id;
        this.user_id = user_id;
        this.sort = sort;
        this.code = code;
        this.name = name;
        this.value = value;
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

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
