/*
 * Stand-in for the analysis platform's JSON helper, handed on to Gson. Numbers decoded into a Map
 * come back as Double.
 */
package com.kingdee.bos.qing.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtil {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public static String encodeToString(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T decodeFromString(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
