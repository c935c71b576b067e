/*
 * Turns a JSON date string into a Date by dropping its first six and last two characters and
 * reading the rest as epoch milliseconds.
 */
package com.priberel.teacher.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * 自定义json格式化日期结构
 */

public class JsonDateDeserializer implements JsonDeserializer<Date> {
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.isJsonNull())
            return null;
        String rdtWithMsTzStr = json.getAsJsonPrimitive().getAsString();
        // A string of eight characters or fewer, or a middle part that is not a plain long, makes
        // this throw instead of returning null.
        String mtStr = rdtWithMsTzStr.substring(6, rdtWithMsTzStr.length() - 2);
        long ms = Long.parseLong(mtStr);
        return new Date(ms);
    }
}
