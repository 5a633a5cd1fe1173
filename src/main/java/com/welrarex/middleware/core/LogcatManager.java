/*
 * Routes every log message through one singleton. The static printLogcat overloads turn strings,
 * lists, throwables and arrays into a single string, and the private print sends it to Log.i under
 * the tag "Middleware" and appends it to the file when a writer is open. init must store a Context
 * before setSaveToFile(true) can open the file. FileWriter buffers the text until saveLogcat
 * flushes it or the writer is closed, and every use of the writer synchronizes on the instance.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.welrarex.middlewareInterface.bean.MiddlewareInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.List;

/**
 * Prints log text through android.util.Log and, once setSaveToFile(true) was called after init,
 * also into middleware.log under the app's files dir.
 */
public class LogcatManager {
    private static LogcatManager logcatManager = null;

    public static LogcatManager getInstance() {
        if (logcatManager == null) {
            logcatManager = new LogcatManager();
        }
        return logcatManager;
    }

    private Context context;

    private Writer logFile;

    private LogcatManager() {
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Always closes any open writer first, so calling it with true again reopens the file, and
     * false just stops file output. Without a prior init, true leaves file output off.
     */
    public synchronized void setSaveToFile(boolean saveToFile) {
        if (logFile != null) {
            try {
                logFile.close();
            } catch (IOException e) {
                Log.e("Middleware", "log file", e);
            }
            logFile = null;
        }
        if (saveToFile && context != null) {
            try {
                // The true argument opens the file in append mode, so the log keeps growing from
                // one run to the next.
                logFile = new FileWriter(new File(context.getFilesDir(), "middleware.log"), true);
            } catch (IOException e) {
                Log.e("Middleware", "log file", e);
            }
        }
    }

    public void printMiddlewareInfo(MiddlewareInfo info) {
        printLogcat("ver=%s, sdk=%s, firmware=%s, cpu=%s, serial=%s, expire=%d, features=%s", info.getVer(), info.getSdk(),
                info.getFirmware(), info.getCpuArch(), info.getDeviceSerial(), info.getExpireTime(), info.getFeatureCount());
    }

    /**
     * Writes what the log file holds in memory to the disk.
     */
    public synchronized void saveLogcat() {
        try {
            if (logFile != null) {
                logFile.flush();
            }
        } catch (IOException e) {
            Log.e("Middleware", "log file", e);
        }
    }

    private void print(String str) {
        // Empty and null strings are dropped and reach neither Logcat nor the file.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        Log.i("Middleware", str);
        // The file write holds the lock, so lines from different threads do not mix and
        // setSaveToFile cannot close the writer in the middle of a write.
        synchronized (this) {
            if (logFile != null) {
                try {
                    logFile.write(str + "\n");
                } catch (IOException e) {
                    Log.e("Middleware", "log file", e);
                }
            }
        }
    }


    private void print(Throwable e) {
        if (e == null) {
            return;
        }
        // The stack trace is printed into memory first so that it is logged as one string.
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
        StringBuilder content = new StringBuilder();
        // Every element, the last one included, is followed by " , ", so a list of "a" and null
        // logs "a , null , ".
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
        // The format gets one argument, the bracketed text from arrayToString, so it needs exactly
        // one placeholder.
        printLogcat(String.format(format, arrayToString(args, length)));
    }

    public static String arrayToString(Object[] array, int length) {
        if (array == null) {
            return "null";
        }
        // A length beyond the array is cut to the array size. For example, "a", "b", "c" with
        // length 2 gives "[a, b]", and a length of 0 gives "[]".
        int iMax = Math.min(length, array.length) - 1;
        if (iMax == -1) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0; ; i++) {
            builder.append(array[i]);
            if (i == iMax) {
                return builder.append(']').toString();
            }
            builder.append(", ");
        }
    }
}
