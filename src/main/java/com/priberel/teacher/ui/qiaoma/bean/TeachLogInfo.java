/*
 * Describes one teaching log entry (teacher id, creation time, video path and play time) and keeps
 * a list of entries in "teachlog.json" in the "qiaoma" folder. load reads the whole list through
 * FileStorage. save reads the stored list, appends the new entries and writes the combined list
 * back. delete removes the file through FileCacheHelper. Each of these methods prints its errors
 * and does not throw them.
 */
package com.priberel.teacher.ui.qiaoma.bean;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.priberel.teacher.util.FileCacheHelper;
import com.priberel.teacher.util.FileStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录授课日志
 */
public class TeachLogInfo {
    private String teacherId;
    private Long createTime;
    private String videoPath;
    private Long playTime;

    public TeachLogInfo() {
    }


    public String getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public Long getPlayTime() {
        return playTime;
    }

    public void setPlayTime(Long playTime) {
        this.playTime = playTime;
    }


    /**
     * Returns whatever FileStorage yields for the stored list, or null if loading throws.
     */
    public static List<TeachLogInfo> load(Context context) {
        List<TeachLogInfo> teachLogInfoList = null;
        try {
            FileStorage storage = new FileStorage("qiaoma", "teachlog.json");
            teachLogInfoList = storage.load(context, new TypeToken<ArrayList<TeachLogInfo>>(){});
            return teachLogInfoList;
        } catch (Exception e) {
            e.printStackTrace();
            teachLogInfoList = null;
        }

        return teachLogInfoList;
    }

    /**
     * 把日志加到本地存储中
     * @param context
     * @param logs
     */
    public static void save(Context context, List<TeachLogInfo> logs) {
        try {
            FileStorage storage = new FileStorage("qiaoma", "teachlog.json");
            // Reads the stored entries before writing, so new logs are appended and do not replace
            // them; for example, 3 stored entries plus 2 passed in leaves 5 written.
            List<TeachLogInfo> teachLogInfoList = storage.load(context, new TypeToken<ArrayList<TeachLogInfo>>(){});
            // A null result from storage is treated as an empty list, so the first save creates
            // the file.
            if(teachLogInfoList == null)
                teachLogInfoList = new ArrayList<TeachLogInfo>();

            // A null or empty logs list still writes the stored list back unchanged.
            if(logs != null && logs.size()>0)
                teachLogInfoList.addAll(logs);

            storage.save(context, teachLogInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(Context context) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            // Uses the same folder and file name that FileStorage is constructed with in load and
            // save.
            helper.delete("qiaoma", "teachlog.json");
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
