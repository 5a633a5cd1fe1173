package com.welrarex.middleware.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {

    /**
     * Today's local midnight in milliseconds: the same value all day long.
     */
    public static long getCurrentDateMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A server date "yyyy-MM-dd HH:mm:ss" in milliseconds. Text that does not parse gives
     * Long.MAX_VALUE, later than any clock, so nothing is taken on trust from it.
     */
    public static long toMillis(String serverDate) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(serverDate).getTime();
        } catch (ParseException | NullPointerException e) {
            return Long.MAX_VALUE;
        }
    }

    public static String getTime(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(System.currentTimeMillis());
    }
}
