// Stand-in for xUtils 2's LogUtils: writes a message to android.util.Log, tagged with the calling class.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    public static void v(String content) {
        Log.v(tag(), String.valueOf(content));
    }

    public static void d(String content) {
        Log.d(tag(), String.valueOf(content));
    }

    public static void i(String content) {
        Log.i(tag(), String.valueOf(content));
    }

    public static void w(String content) {
        Log.w(tag(), String.valueOf(content));
    }

    public static void e(String content) {
        Log.e(tag(), String.valueOf(content));
    }

    /**
     * Simple name of the class that called v/d/i/w/e.
     */
    private static String tag() {
        String className = new Throwable().getStackTrace()[2].getClassName();
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
