/*
 * Holds one local user as a plain value object. It has two groups of fields: the row fields
 * declared first (profile, login, organisation and display options), and in-memory fields kept
 * beside them (settings and groups maps, cache directory, hashed password, rights, leader and
 * under id lists, clock offset, server address and session). Every method is a bare getter or
 * setter with no checks, conversion or copying, so dates, arrays and maps are shared with the
 * caller. The full constructor fills only the row fields; the in-memory fields keep Java defaults
 * until their setters run.
 */
package com.priberel.teacher.db;

import com.priberel.teacher.im.model.Group;

import java.util.HashMap;

/**
 * Row of the "local_user" table: a user who has logged in on this device, with the settings of the user's organisation.
 */
public class Local_user {

    /**
     * Text id, kept apart from the numeric user_id below; the id-only constructor sets just this
     * one.
     */
    private String id;
    /**
     * Most numeric row fields are boxed Integer and start as null, so a test such as
     * getAutologin() == 1 unboxes and throws NullPointerException until the value is set.
     */
    private Integer user_id;
    private String name;
    private String user_code;
    private String loginname;
    private String password;
    private String mobile;
    private String loginmode;
    private String email;
    private String motto;
    private Integer sex;
    private Integer head_id;
    /**
     * The organisation is held as three independent values; setting one of org_id, org_code or
     * org_name leaves the other two as they were.
     */
    private Integer org_id;
    private String org_code;
    private String org_name;
    private Integer status;
    private Integer autologin;
    /**
     * Both Date fields hold mutable objects that the getters return directly, so changing a
     * returned Date changes this user.
     */
    private java.util.Date lastlogintime;
    private java.util.Date org_lastupdatetime;
    private Integer disable_chat;
    private Integer only_app_center;
    private String logo_image;
    private String launch_image;
    private Integer allow_add_friend;
    private String user_cell_left_info;
    private String user_cell_right_info;
    private String user_cell_bottom_info;
    private Integer show_type_in_role_list;
    private Integer show_description_in_role_list;
    private Integer disable_work_circle;
    private String work_circle_title;
    private Integer disable_address_book;
    private Integer disable_app_center;
    private Integer disable_taskmsg;
    private String app_center_title;
    private String app_center_url;
    /**
     * Colours are kept as text; this class neither parses nor validates them.
     */
    private String client_view_title_bgcolor;
    private String client_button_bgcolor;
    private Integer show_app_center_banner;
    private Integer app_center_banner_height;
    /**
     * A count held as Integer, so it reads null, not 0, before it is set.
     */
    private Integer newTaskMsgCount;
    /**
     * A single string; any structure inside it is left to the code that reads it.
     */
    private String banners;
    private Integer disable_chpwd;
    private Integer hide_about;
    private Integer disable_msg_center;
    private Integer appcenter_netdisk;
    private Integer bottom_mail;

    // KEEP FIELDS - put your custom fields here
    /** The user's local settings by code (not a column). */
    public HashMap<String, Local_setting> settings;
    /** The user's chat groups by id, from the login reply (not a column). */
    public HashMap<String, Group> groups;
    /** Directory of the user's cached files, ending with "/". */
    private String cacheDir;
    /** MD5 of the password, as the IM login and some pages take it. */
    private String encryptPassword;
    // The rights below come with the login reply: 1 allows, 0 denies.
    private int create_group;
    /**
     * The rights fields are plain int, so before their setters run they read 0, the deny value,
     * never null.
     */
    private int look_all;
    private int look_self_bureau;
    private int look_self_dep;
    private int look_leader;
    private int look_under;
    /** Ids of the user's leaders and of the users under the user. */
    private int[] leader;
    /**
     * Like leader, this is null until set, and the setter keeps the caller's array rather than a
     * copy.
     */
    private int[] under;
    /** Server time minus device time, in milliseconds. */
    private long timeDiff;
    /** Set only when the user is handed to a page as JSON. */
    private String serverUrl;
    /**
     * Like serverUrl, this has a setter but no getter in this class.
     */
    private String sessionId;
    // KEEP FIELDS END

    public Local_user() {
    }

    /**
     * Sets only id; every other field keeps its default of null or 0.
     */
    public Local_user(String id) {
        this.id = id;
    }

    public Local_user(String id, Integer user_id, String name, String user_code, String loginname, String password, String mobile, String loginmode, String email, String motto, Integer sex, Integer head_id, Integer org_id, String org_code, String org_name, Integer status, Integer autologin, java.util.Date lastlogintime, java.util.Date org_lastupdatetime, Integer disable_chat, Integer only_app_center, String logo_image, String launch_image, Integer allow_add_friend, String user_cell_left_info, String user_cell_right_info, String user_cell_bottom_info, Integer show_type_in_role_list, Integer show_description_in_role_list, Integer disable_work_circle, String work_circle_title, Integer disable_address_book, Integer disable_app_center, Integer disable_taskmsg, String app_center_title, String app_center_url, String client_view_title_bgcolor, String client_button_bgcolor, Integer show_app_center_banner, Integer app_center_banner_height, Integer newTaskMsgCount, String banners, Integer disable_chpwd, Integer hide_about, Integer disable_msg_center, Integer appcenter_netdisk, Integer bottom_mail) {
        // Arguments follow the declaration order of the row fields. None of the in-memory fields
        // is a parameter, so settings, groups, cacheDir, encryptPassword, leader and under stay
        // null, and the rights and timeDiff stay 0.
        this.id = id;
        this.user_id = user_id;
        this.name = name;
        this.user_code = user_code;
        this.loginname = loginname;
        this.password = password;
        this.mobile = mobile;
        this.loginmode = loginmode;
        this.email = email;
        this.motto = motto;
        this.sex = sex;
        this.head_id = head_id;
        this.org_id = org_id;
        this.org_code = org_code;
        this.org_name = org_name;
        this.status = status;
        this.autologin = autologin;
        this.lastlogintime = lastlogintime;
        this.org_lastupdatetime = org_lastupdatetime;
        this.disable_chat = disable_chat;
        this.only_app_center = only_app_center;
        this.logo_image = logo_image;
        this.launch_image = launch_image;
        this.allow_add_friend = allow_add_friend;
        this.user_cell_left_info = user_cell_left_info;
        this.user_cell_right_info = user_cell_right_info;
        this.user_cell_bottom_info = user_cell_bottom_info;
        this.show_type_in_role_list = show_type_in_role_list;
        this.show_description_in_role_list = show_description_in_role_list;
        this.disable_work_circle = disable_work_circle;
        this.work_circle_title = work_circle_title;
        this.disable_address_book = disable_address_book;
        this.disable_app_center = disable_app_center;
        this.disable_taskmsg = disable_taskmsg;
        this.app_center_title = app_center_title;
        this.app_center_url = app_center_url;
        this.client_view_title_bgcolor = client_view_title_bgcolor;
        this.client_button_bgcolor = client_button_bgcolor;
        this.show_app_center_banner = show_app_center_banner;
        this.app_center_banner_height = app_center_banner_height;
        this.newTaskMsgCount = newTaskMsgCount;
        this.banners = banners;
        this.disable_chpwd = disable_chpwd;
        this.hide_about = hide_about;
        this.disable_msg_center = disable_msg_center;
        this.appcenter_netdisk = appcenter_netdisk;
        this.bottom_mail = bottom_mail;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser_code() {
        return user_code;
    }

    public void setUser_code(String user_code) {
        this.user_code = user_code;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getPassword() {
        // Returns the stored password as given, not the hash held in encryptPassword.
        return password;
    }

    public void setPassword(String password) {
        // Does not touch encryptPassword; when the password changes, both fields must be set for
        // them to stay in step.
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getLoginmode() {
        return loginmode;
    }

    public void setLoginmode(String loginmode) {
        this.loginmode = loginmode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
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

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public String getOrg_code() {
        return org_code;
    }

    public void setOrg_code(String org_code) {
        this.org_code = org_code;
    }

    public String getOrg_name() {
        return org_name;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getAutologin() {
        // May be null when the value was never set; callers that unbox it must check first.
        return autologin;
    }

    public void setAutologin(Integer autologin) {
        // Accepts null, which clears the value.
        this.autologin = autologin;
    }

    public java.util.Date getLastlogintime() {
        // Returns the stored Date itself, not a copy.
        return lastlogintime;
    }

    public void setLastlogintime(java.util.Date lastlogintime) {
        this.lastlogintime = lastlogintime;
    }

    public java.util.Date getOrg_lastupdatetime() {
        return org_lastupdatetime;
    }

    public void setOrg_lastupdatetime(java.util.Date org_lastupdatetime) {
        this.org_lastupdatetime = org_lastupdatetime;
    }

    public Integer getDisable_chat() {
        return disable_chat;
    }

    public void setDisable_chat(Integer disable_chat) {
        this.disable_chat = disable_chat;
    }

    public Integer getOnly_app_center() {
        return only_app_center;
    }

    public void setOnly_app_center(Integer only_app_center) {
        this.only_app_center = only_app_center;
    }

    public String getLogo_image() {
        return logo_image;
    }

    public void setLogo_image(String logo_image) {
        this.logo_image = logo_image;
    }

    public String getLaunch_image() {
        return launch_image;
    }

    public void setLaunch_image(String launch_image) {
        this.launch_image = launch_image;
    }

    public Integer getAllow_add_friend() {
        return allow_add_friend;
    }

    public void setAllow_add_friend(Integer allow_add_friend) {
        this.allow_add_friend = allow_add_friend;
    }

    public String getUser_cell_left_info() {
        return user_cell_left_info;
    }

    public void setUser_cell_left_info(String user_cell_left_info) {
        this.user_cell_left_info = user_cell_left_info;
    }

    public String getUser_cell_right_info() {
        return user_cell_right_info;
    }

    public void setUser_cell_right_info(String user_cell_right_info) {
        this.user_cell_right_info = user_cell_right_info;
    }

    public String getUser_cell_bottom_info() {
        return user_cell_bottom_info;
    }

    public void setUser_cell_bottom_info(String user_cell_bottom_info) {
        this.user_cell_bottom_info = user_cell_bottom_info;
    }

    public Integer getShow_type_in_role_list() {
        return show_type_in_role_list;
    }

    public void setShow_type_in_role_list(Integer show_type_in_role_list) {
        this.show_type_in_role_list = show_type_in_role_list;
    }

    public Integer getShow_description_in_role_list() {
        return show_description_in_role_list;
    }

    public void setShow_description_in_role_list(Integer show_description_in_role_list) {
        this.show_description_in_role_list = show_description_in_role_list;
    }

    public Integer getDisable_work_circle() {
        return disable_work_circle;
    }

    public void setDisable_work_circle(Integer disable_work_circle) {
        this.disable_work_circle = disable_work_circle;
    }

    public String getWork_circle_title() {
        return work_circle_title;
    }

    public void setWork_circle_title(String work_circle_title) {
        this.work_circle_title = work_circle_title;
    }

    public Integer getDisable_address_book() {
        return disable_address_book;
    }

    public void setDisable_address_book(Integer disable_address_book) {
        this.disable_address_book = disable_address_book;
    }

    public Integer getDisable_app_center() {
        return disable_app_center;
    }

    public void setDisable_app_center(Integer disable_app_center) {
        this.disable_app_center = disable_app_center;
    }

    public Integer getDisable_taskmsg() {
        return disable_taskmsg;
    }

    public void setDisable_taskmsg(Integer disable_taskmsg) {
        this.disable_taskmsg = disable_taskmsg;
    }

    public String getApp_center_title() {
        return app_center_title;
    }

    public void setApp_center_title(String app_center_title) {
        this.app_center_title = app_center_title;
    }

    public String getApp_center_url() {
        return app_center_url;
    }

    public void setApp_center_url(String app_center_url) {
        this.app_center_url = app_center_url;
    }

    public String getClient_view_title_bgcolor() {
        return client_view_title_bgcolor;
    }

    public void setClient_view_title_bgcolor(String client_view_title_bgcolor) {
        this.client_view_title_bgcolor = client_view_title_bgcolor;
    }

    public String getClient_button_bgcolor() {
        return client_button_bgcolor;
    }

    public void setClient_button_bgcolor(String client_button_bgcolor) {
        this.client_button_bgcolor = client_button_bgcolor;
    }

    public Integer getShow_app_center_banner() {
        return show_app_center_banner;
    }

    public void setShow_app_center_banner(Integer show_app_center_banner) {
        this.show_app_center_banner = show_app_center_banner;
    }

    public Integer getApp_center_banner_height() {
        return app_center_banner_height;
    }

    public void setApp_center_banner_height(Integer app_center_banner_height) {
        this.app_center_banner_height = app_center_banner_height;
    }

    public Integer getNewTaskMsgCount() {
        // Null until set; a caller adding to it must start from 0 itself.
        return newTaskMsgCount;
    }

    public void setNewTaskMsgCount(Integer newTaskMsgCount) {
        // Replaces the count outright; nothing here adds to or bounds it.
        this.newTaskMsgCount = newTaskMsgCount;
    }

    public String getBanners() {
        return banners;
    }

    public void setBanners(String banners) {
        this.banners = banners;
    }

    public Integer getDisable_chpwd() {
        return disable_chpwd;
    }

    public void setDisable_chpwd(Integer disable_chpwd) {
        this.disable_chpwd = disable_chpwd;
    }

    public Integer getHide_about() {
        return hide_about;
    }

    public void setHide_about(Integer hide_about) {
        this.hide_about = hide_about;
    }

    public Integer getDisable_msg_center() {
        return disable_msg_center;
    }

    public void setDisable_msg_center(Integer disable_msg_center) {
        this.disable_msg_center = disable_msg_center;
    }

    public Integer getAppcenter_netdisk() {
        return appcenter_netdisk;
    }

    public void setAppcenter_netdisk(Integer appcenter_netdisk) {
        this.appcenter_netdisk = appcenter_netdisk;
    }

    public Integer getBottom_mail() {
        return bottom_mail;
    }

    public void setBottom_mail(Integer bottom_mail) {
        this.bottom_mail = bottom_mail;
    }

    // KEEP METHODS - put your custom methods here
    public HashMap<String, Group> getGroups() {
        // Returns the public field itself, null when no map was assigned; changes to the returned
        // map change this user's groups.
        return groups;
    }

    public void setGroups(HashMap<String, Group> groups) {
        // Stores the caller's map without copying, so later changes the caller makes to it show
        // here too.
        this.groups = groups;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    public void setCacheDir(String cacheDir) {
        // No trailing slash is checked or added here, so a value passed without one is stored
        // without one.
        this.cacheDir = cacheDir;
    }

    public String getEncryptPassword() {
        return encryptPassword;
    }

    public void setEncryptPassword(String encryptPassword) {
        // Not derived from password here; the caller supplies the hash.
        this.encryptPassword = encryptPassword;
    }

    public int getCreate_group() {
        // 0 until setCreate_group runs, as with each rights getter below.
        return create_group;
    }

    public void setCreate_group(int create_group) {
        // Accepts any int; only 1 and 0 carry the meanings given on the fields.
        this.create_group = create_group;
    }

    public int getLook_all() {
        // Each look_ getter returns its own flag; no flag here implies or overrides another.
        return look_all;
    }

    public void setLook_all(int look_all) {
        this.look_all = look_all;
    }

    public int getLook_self_bureau() {
        return look_self_bureau;
    }

    public void setLook_self_bureau(int look_self_bureau) {
        this.look_self_bureau = look_self_bureau;
    }

    public int getLook_self_dep() {
        return look_self_dep;
    }

    public void setLook_self_dep(int look_self_dep) {
        this.look_self_dep = look_self_dep;
    }

    public int getLook_leader() {
        return look_leader;
    }

    public void setLook_leader(int look_leader) {
        this.look_leader = look_leader;
    }

    public int getLook_under() {
        return look_under;
    }

    public void setLook_under(int look_under) {
        this.look_under = look_under;
    }

    public int[] getLeader() {
        // Returns the stored array itself, or null if none was set; writes into it change this
        // user's leader list.
        return leader;
    }

    public void setLeader(int[] leader) {
        // Keeps the caller's array; null is accepted.
        this.leader = leader;
    }

    public int[] getUnder() {
        // Same sharing as getLeader: the returned array is the stored one.
        return under;
    }

    public void setUnder(int[] under) {
        this.under = under;
    }

    public long getTimeDiff() {
        // Adding this to a device time gives server time: with timeDiff 5000, device time 10:00:00
        // maps to 10:00:05. It is 0 until set, which means no offset.
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        // A negative value is accepted and means the server clock is behind the device.
        this.timeDiff = timeDiff;
    }

    public void setServerUrl(String serverUrl) {
        // Stores the value only; nothing in this class reads it back.
        this.serverUrl = serverUrl;
    }

    public void setSessionId(String sessionId) {
        // Stores the value only, with no check on its form.
        this.sessionId = sessionId;
    }
    // KEEP METHODS END

}
