/*
 * Deserializes arbitrary JSON into plain Java values by recursion: objects become
 * insertion-ordered LinkedHashMaps, arrays become Object[], strings and booleans stay as they are,
 * and numbers become the narrowest of Integer, Long or Double. Nested values go back through
 * deserialize, so the same rules apply at every depth.
 */
package com.priberel.teacher.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

//定义转换模式，整数转换为int或long，其余数字转换为double
public class NaturalDeserializer implements JsonDeserializer<Object> {
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonNull())
            return null;
        if (json.isJsonPrimitive()) {
            return handlePrimitive(json.getAsJsonPrimitive());
        } else if (json.isJsonArray()) {
            return handleArray(json.getAsJsonArray(), context);
        } else return handleObject(json.getAsJsonObject(), context);
    }

    private Object handlePrimitive(JsonPrimitive json) {
        if (json.isBoolean())
            return json.getAsBoolean();
        else if (json.isString())
            return json.getAsString();
        else {
            // Numbers are tested in order: a value with no fractional part becomes Integer if it
            // fits, else Long, and anything else becomes Double; for example 5 gives Integer 5,
            // 2.0 gives Integer 2, 3000000000 gives Long and 1.5 gives Double.
            BigDecimal bigDec = json.getAsBigDecimal();
            // Find out if it is an int type
            try {
                bigDec.toBigIntegerExact();
                try {
                    return bigDec.intValueExact();
                } catch (ArithmeticException e) {
                }
                return bigDec.longValue();
            } catch (ArithmeticException e) {
            }
            // Just return it as a double
            return bigDec.doubleValue();
        }
    }

    private Object handleArray(JsonArray json, JsonDeserializationContext context) {
        Object[] array = new Object[json.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = deserialize(json.get(i), Object.class, context);
        }
        return array;
    }

    private Object handleObject(JsonObject json, JsonDeserializationContext context) {
        // LinkedHashMap keeps the keys in the order they appear in the JSON.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            map.put(entry.getKey(), deserialize(entry.getValue(), Object.class, context));
        }
        return map;
    }
}
