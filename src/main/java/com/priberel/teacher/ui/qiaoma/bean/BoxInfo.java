/*
 * Holds the connection data for a box reached over wifi: its token, IP address, wifi name, the box
 * and resource versions, and the course data as a JSON string. The data is stored as JSON in a
 * single cached file, "box.json", in the "qiaoma" folder, through FileCacheHelper. load returns
 * null when the file is missing or reading it fails. save writes the whole object, and delete
 * removes the file. Each of these three methods prints its errors and does not throw them.
 */
package com.priberel.teacher.ui.qiaoma.bean;

import android.content.Context;

import com.google.gson.Gson;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.Utility;

/**
 * 记录盒子信息
 */
public class BoxInfo {
    private String token; //访问服务器的token
    private String address; //wifi连接的盒子ip
    private String ssid; //wifi名
    private String version; // 盒子版本号
    private String resVersion; // 资源版本号
    private String curriculas; // 课程数据 json

    public BoxInfo() {
    }

    /**
     * This constructor leaves address null; the address is set separately through setAddress.
     */
    public BoxInfo(String token, String ssid, String version, String resVersion, String curriculas) {
        this.token = token;
        this.ssid = ssid;
        this.version = version;
        this.resVersion = resVersion;
        this.curriculas = curriculas;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getResVersion() {
        return resVersion;
    }

    public void setResVersion(String resVersion) {
        this.resVersion = resVersion;
    }

    public String getCurriculas() {
        return curriculas;
    }

    public void setCurriculas(String curriculas) {
        this.curriculas = curriculas;
    }

    public static BoxInfo load(Context context) {
        BoxInfo boxInfo = null;
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            // When no file exists, the null set above is returned and no parse is tried.
            if(helper.isExist("qiaoma", "box.json")) {
                String json = helper.get("qiaoma", "box.json");
                Gson gson = Utility.CreateGson();
                boxInfo = gson.fromJson(json, BoxInfo.class);
            }

            return boxInfo;
        } catch (Exception e) {
            e.printStackTrace();
            boxInfo = null;
        }

        return boxInfo;
    }

    public static void save(Context context, BoxInfo boxInfo) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            Gson gson = Utility.CreateGson();
            // A null boxInfo is written as the JSON literal null, which load then parses back to
            // null.
            String json = gson.toJson(boxInfo);
            helper.save("qiaoma", "box.json", json);
            Utility.DebugMsg(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(Context context) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            // Removes the same folder and file name that load and save use.
            helper.delete("qiaoma", "box.json");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
