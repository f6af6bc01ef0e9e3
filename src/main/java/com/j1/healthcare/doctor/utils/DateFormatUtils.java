package com.j1.healthcare.doctor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateFormatUtils {

    /**
     * Turns a server date "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-dd HH:mm" for display. null or a
     * date in another form is returned unchanged.
     */
    public static String formatDate(String date) {
        if (date == null) {
            return date;
        }
        try {
            // Fresh formatters are made on each call, since SimpleDateFormat holds state while
            // parsing. Seconds are dropped, not rounded.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date));
        } catch (ParseException e) {
            return date;
        }
    }
}
