/*
 * Converts between JSON and objects through one shared Gson instance. Both fromJson forms return
 * null for null or empty text and for any parsing exception, but only the Class form reports that
 * exception through LogcatManager.
 */
package com.welrarex.middleware.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.welrarex.middleware.core.LogcatManager;

import java.lang.reflect.Type;

public class JsonUtil {
    final static Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return gson.fromJson(json, classOfT);
            } catch (Exception exception) {
                LogcatManager.printLogcat(exception);
            }
        }
        return null;
    }

    public static <T> T fromJson(String json, Type typeOfT) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return gson.fromJson(json, typeOfT);
            } catch (Exception ignore) {

            }
        }
        return null;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
