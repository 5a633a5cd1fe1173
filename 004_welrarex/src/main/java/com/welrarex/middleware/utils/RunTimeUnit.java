/*
 * Measures elapsed wall-clock milliseconds between named marks kept in one static map, logging
 * each result at error level with the name as tag. endTime logs the interval and removes the mark,
 * printTime logs it and keeps the mark, and the no-argument forms all share the key "NULL". Ending
 * or printing a name that was never marked does nothing.
 */
package com.welrarex.middleware.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class RunTimeUnit {
    private static Map<String, Long> map = new HashMap<>();

    public static void markTime() {
        markTime("NULL");
    }

    public static void markTime(String name) {
        map.put(name, System.currentTimeMillis());
    }

    public static void endTime(String name) {
        Long start = map.remove(name);
        if (start != null) {
            Log.e(name, String.valueOf(System.currentTimeMillis() - start));
        }
    }

    public static void endTime() {
        endTime("NULL");
    }

    public static void printTime(String name) {
        Long start = map.get(name);
        if (start != null) {
            Log.e(name, String.valueOf(System.currentTimeMillis() - start));
        }
    }

    /**
     * Logs the interval since the last default mark, then starts a new one.
     */
    public static void remarkTime() {
        endTime();
        markTime();
    }

    public static void printTime() {
        printTime("NULL");
    }
}
