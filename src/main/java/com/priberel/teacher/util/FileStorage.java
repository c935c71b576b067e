/*
 * Persists one string or JSON-serialized object per instance in a file named by a directory and
 * file name, creating a FileCacheHelper from the caller's Context on each call to do the disk
 * work. Typed saves turn the object into JSON with Utility.CreateGson() before the string save,
 * and typed loads read the string back and parse it into a Class or TypeToken type. File errors
 * are printed and swallowed, so a failed save is silent and a failed load returns null. The
 * toObject overloads convert between types through JSON without touching the file.
 */
package com.priberel.teacher.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * 本地序列化对象
 */
public class FileStorage {
    private String fileName;
    private String dirName;

    public FileStorage() {
        //空构造函数
    }

    public FileStorage(String directory, String file) {
        //在实例化的时候设置目录名和文件名
        this.dirName = directory;
        this.fileName = file;
    }

    /**
     * Each call builds a new instance with no directory or file name set; it is not a shared
     * singleton.
     */
    public static final FileStorage getInstance() {
        return new FileStorage();
    }

    public void delete(Context context) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            helper.deletes(dirName, fileName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void save(Context context, String value) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            helper.save(dirName, fileName, value);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null value is ignored, so it never overwrites or clears an existing file.
     */
    public void save(Context context, Object value) {
        if (value != null)
            save(context, Utility.CreateGson().toJson(value));
    }

    public String load(Context context) {
        try {
            FileCacheHelper helper = new FileCacheHelper(context);
            // A missing file returns null instead of an error.
            if (helper.isExist(dirName, fileName)) {
                return helper.get(dirName, fileName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public <T> T load(Context context, Class<T> returnType) {
        String jsonString = load(context);
        // Null or empty content returns null rather than handing Gson an empty string.
        if (!TextUtils.isEmpty(jsonString))
            return Utility.CreateGson().fromJson(jsonString, returnType);
        else
            return null;
    }
    public <T> T load(Context context, TypeToken<T> returnType) {
        String jsonString = load(context);
        if (!TextUtils.isEmpty(jsonString)) {
            return Utility.CreateGson().fromJson(jsonString, returnType.getType());
        } else {
            return null;
        }
    }


    public <T> T toObject(Context context, Class<T> returnType, String value) {
        if (!TextUtils.isEmpty(value)) return Utility.CreateGson().fromJson(value, returnType);
        else return null;
    }

    public <T> T toObject(Context context, TypeToken<T> returnType, String value) {
        if (!TextUtils.isEmpty(value))
            return Utility.CreateGson().fromJson(value, returnType.getType());
        else
            return null;
    }

    /**
     * Converts by round trip: the value becomes JSON through toJson, then is parsed into the
     * requested type.
     */
    public <T> T toObject(Context context, Class<T> returnType, Object value) {
        String jsonString = toJson(context, value);
        if (!TextUtils.isEmpty(jsonString))
            return Utility.CreateGson().fromJson(jsonString, returnType);
        else
            return null;
    }

    public <T> T toObject(Context context, TypeToken<T> returnType, Object value) {
        String jsonString = toJson(context, value);
        if (!TextUtils.isEmpty(jsonString))
            return Utility.CreateGson().fromJson(jsonString, returnType.getType());
        else
            return null;
    }

    public String toJson(Context context, Object value) {
        Gson gson = Utility.CreateGson();
        // Only HashMap and Object[] are serialized with Gson; any other value uses toString(), so
        // a String holding JSON passes through unchanged while a plain object is not turned into
        // JSON.
        if (value instanceof HashMap) {
            return gson.toJson(((HashMap<?, ?>) value));
        } else if (value instanceof Object[]) {
            return gson.toJson(((Object[]) value));
        } else {
            return value.toString();
        }
    }

}
