package com.welrarex.middleware.core;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Routes log text to the native library. Nothing is written when the library failed to load.
 */
public class LogcatManager {
    private static LogcatManager logcatManager = null;

    public static LogcatManager getInstance() {
        if (logcatManager == null) {
            logcatManager = new LogcatManager();
        }
        return logcatManager;
    }

    private LogcatManager() {
    }

    private void print(String str) {
        // Null and empty strings are dropped, which also covers an empty list.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        if (OSNN.LOADED) {
            OSNN.NativeLogcat(str);
        }
    }


    private void print(Throwable e) {
        if (e == null) {
            return;
        }
        // Turns the stack trace into one string so it goes through the same native sink.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintStream printStream = new PrintStream(outputStream);
        e.printStackTrace(printStream);
        printLogcat(outputStream.toString());
        printStream.close();
    }

    public static void printLogcat(String str) {
        if (str == null) {
            return;
        }
        getInstance().print(str);
    }

    public static void printLogcat(List list) {
        // Every element, including the last, is followed by " , ". For example, [a, null] becomes
        // "a , null , ". A null list throws.
        StringBuilder content = new StringBuilder();
        for (Object o : list) {
            if (o == null) {
                content.append("null");
            } else {
                content.append(o.toString());
            }
            content.append(" , ");
        }
        getInstance().print(content.toString());
    }

    public static void printLogcat(Throwable e) {
        getInstance().print(e);
    }

    public static void printLogcat(String format, Object... args) {
        printLogcat(String.format(format, args));
    }

    public static void printLogcat(String format, Object[] args, int length) {
        // The whole array becomes a single format argument, so the format should hold one %s.
        printLogcat(String.format(format, arrayToString(args, length)));
    }

    /**
     * Prints at most length elements. For example, [a, b, c] with length 2 gives "[a, b]". A
     * length of 0 or an empty array gives "[]".
     */
    public static String arrayToString(Object[] array, int length) {
        if (array == null) {
            return "null";
        }
        int iMax = Math.min(length, array.length) - 1;
        if (iMax == -1) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; ; i++) {
            b.append(array[i]);
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(", ");
        }
    }
}
