package com.welrarex.middleware.core;

import android.text.TextUtils;

import java.util.List;

/**
 * 日志打印类
 */
public class LogcatManager {

    private static LogcatManager instance;

    /**
     * Created lazily on the first call; every later call returns the same instance.
     */
    public static LogcatManager getInstance() {

        if (instance == null) {
            instance = new LogcatManager();
        }
        return instance;
    }

    private LogcatManager() {
    }

    /**
     * 打印Logcat.
     *
     * @param str the string
     */
    private void logMessage(String str){
        // Empty strings are dropped here, so the native logger only ever receives non-empty text.
        if (TextUtils.isEmpty(str)) {
            return;
        }

        OSNN_2.NativeLogcat(str);
    }

    /**
     * 打印Logcat.
     *
     * @param th the throwable
     */
    private void logThrowable(Throwable th) {
        if (th == null) {
            return;
        }
        // Throwables bypass the native logger and go to the standard error stack trace output.
        th.printStackTrace();
    }

    /**
     * 打印已经拼接好的字符串
     *
     * @param str the string
     */
    public static void printLogcat(String str) {
        if(str == null){
            return;
        }
        getInstance().logMessage(str);
    }


    /**
     * 打印一个列表
     *
     * @param dataList the data list
     */
    public static void printLogcat(List dataList) {

        // Each element is followed by " , ", including the last. For example, [a, null] gives "a ,
        // null , ". An empty list builds "" and is then dropped by logMessage.
        StringBuilder stringBuilder = new StringBuilder();
        for (Object o : dataList){
            if (o == null) {
                stringBuilder.append("null");
            } else {
                stringBuilder.append(o.toString());
            }
            stringBuilder.append(" , ");
        }

        getInstance().logMessage(stringBuilder.toString());
    }

    /**
     * 打印一个异常
     *
     * @param exception the exception
     */
    public static void printLogcat(Throwable exception) {

        getInstance().logThrowable(exception);
    }

    /**
     * 按格式打印多个参数
     *
     * @param format the format string
     * @param args   the format arguments
     */
    public static void printLogcat(String format, Object... args) {
        // String.format throws if the pattern is null or does not match the arguments. Nothing is
        // logged in that case.
        printLogcat(String.format(format, args));
    }


    /**
     * 按格式打印数组的前len个元素
     *
     * @param format the format string
     * @param array  the array
     * @param len    the number of elements to print
     */
    public static void printLogcat(String format, Object[] array, int len) {
        // The array is wrapped as one argument so its rendered text fills a single format
        // specifier instead of being spread as varargs.
        Object[] arg = new Object[1];
        arg[0] = arrayToString(array, len);

        printLogcat(String.format(format, arg));
    }

    /**
     * 把数组的前len个元素转换成string
     *
     * @param array the array
     * @param len   the number of elements
     * @return the string
     */
    public static String arrayToString(Object[] array, int len) {
        if (array == null)
            return "null";
        // len is clamped to the array length. For ["a","b","c"] with len 2, iMax is 1 and the
        // result is "[a, b]".
        int iMax = Math.min(len, array.length) - 1;
        // A len of 0 or an empty array yields "[]".
        if (iMax == -1)
            return "[]";

        StringBuilder b = new StringBuilder();
        b.append('[');
        // This loop has no exit condition; it ends only through the return when i reaches iMax.
        for (int i = 0;; i++) {
            b.append(array[i]);
            if (i == iMax)
                return b.append(']').toString();
            b.append(", ");
        }
    }
}
