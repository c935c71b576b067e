/*
 * Holds one user's details as seventeen nullable fields, filled through the seventeen-argument
 * constructor or the setters and read back through the getters. The setters store values as given,
 * without checks or conversion, and the class has no other behaviour.
 */
package com.priberel.teacher.db;

/**
 * Row of the "sys_user" table: the details of a user of the organisation as last fetched from the server.
 */
public class Sys_user {

    /**
     * Text key of the row, kept separate from the Integer server_id.
     */
    private String id;
    private Integer server_id;
    private String code;
    private String name;
    /**
     * Integer code whose values are not defined in this class. Null means the value is absent.
     */
    private Integer sex;
    private Integer head_id;
    /**
     * head_id and dep_id are Integer references. dep_name keeps a name as text next to dep_id, so
     * the two can disagree if only one of them is updated.
     */
    private Integer dep_id;
    private String dep_name;
    private String post;
    private String motto;
    /**
     * Stored as given; no format check is made on the address.
     */
    private String email;
    /**
     * The phone fields are Strings, so leading zeros, plus signs and separators are kept as
     * entered.
     */
    private String mobile;
    private String tel_short;
    private String tel_work;
    private String tel_home;
    private String tel_other;
    /**
     * Kept as a String exactly as given; this class does not check or interpret it.
     */
    private String netstatus;

    /**
     * Empty instance whose fields all start as null until the setters fill them.
     */
    public Sys_user() {
    }

    /**
     * Sets only id and leaves the other sixteen fields null.
     */
    public Sys_user(String id) {
        this.id = id;
    }

    /**
     * Takes every field, in the order the fields are declared.
     */
    public Sys_user(String id, Integer server_id, String code, String name, Integer sex, Integer head_id, Integer dep_id, String dep_name, String post, String motto, String email, String mobile, String tel_short, String tel_work, String tel_home, String tel_other, String netstatus) {
        this.id = id;
        this.server_id = server_id;
        this.code = code;
        this.name = name;
        this.sex = sex;
        this.head_id = head_id;
        this.dep_id = dep_id;
        this.dep_name = dep_name;
        this.post = post;
        this.motto = motto;
        this.email = email;
        this.mobile = mobile;
        this.tel_short = tel_short;
        this.tel_work = tel_work;
        this.tel_home = tel_home;
        this.tel_other = tel_other;
        this.netstatus = netstatus;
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

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public Integer getHead_id() {
        return head_id;
    }

    public void setHead_id(Integer head_id) {
        this.head_id = head_id;
    }

    public Integer getDep_id() {
        return dep_id;
    }

    public void setDep_id(Integer dep_id) {
        this.dep_id = dep_id;
    }

    public String getDep_name() {
        return dep_name;
    }

    public void setDep_name(String dep_name) {
        this.dep_name = dep_name;
    }

    public String getPost() {
        return post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getTel_short() {
        return tel_short;
    }

    public void setTel_short(String tel_short) {
        this.tel_short = tel_short;
    }

    public String getTel_work() {
        return tel_work;
    }

    public void setTel_work(String tel_work) {
        this.tel_work = tel_work;
    }

    public String getTel_home() {
        return tel_home;
    }

    public void setTel_home(String tel_home) {
        this.tel_home = tel_home;
    }

    public String getTel_other() {
        return tel_other;
    }

    public void setTel_other(String tel_other) {
        this.tel_other = tel_other;
    }

    public String getNetstatus() {
        return netstatus;
    }

    public void setNetstatus(String netstatus) {
        this.netstatus = netstatus;
    }

}
