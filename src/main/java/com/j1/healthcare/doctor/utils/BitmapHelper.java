package com.j1.healthcare.doctor.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * One BitmapUtils shared by the whole app. It is built on the application context, so it keeps no
 * screen alive; callers set its default options again before they use it.
 */
public class BitmapHelper {

    private static BitmapUtils bitmapUtils;

    public static BitmapUtils getBitmapUtils(Context context) {
        // The instance is built on the first call. Later calls return it whatever context they
        // pass.
        if (bitmapUtils == null) {
            bitmapUtils = new BitmapUtils(context.getApplicationContext());
        }
        return bitmapUtils;
    }
}
