/*
 * Carries one sys_org row between the app and Sys_orgDao. The DAO creates it through the
 * six-argument constructor or refills it through the setters, and reads the getters when writing.
 * Fields are nullable and stored without checks.
 */
package com.priberel.teacher.db;

/**
 * Row of the "sys_org" table: an organisation and its structure (JSON) as cached for a user.
 */
public class Sys_org {

    /**
     * Text primary key set by the caller, separate from the Integer server_id.
     */
    private String id;
    private Integer server_id;
    private Integer user_id;
    private String code;
    private String name;
    /**
     * Held as one string; this class does not parse or check it.
     */
    private String struct;

    public Sys_org() {
    }

    public Sys_org(String id) {
        this.id = id;
    }

    /**
     * Parameter order is the column order read by Sys_orgDao.readEntity.
     */
    public Sys_org(String id, Integer server_id, Integer user_id, String code, String name, String struct) {
        this.id = id;
        this.server_id = server_id;
        this.user_id = user_id;
        this.code = code;
        this.name = name;
        this.struct = struct;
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

    public String getStruct() {
        return struct;
    }

    public void setStruct(String struct) {
        this.struct = struct;
    }

}
