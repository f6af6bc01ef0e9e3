package com.j1.healthcare.doctor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度推送工具类. The bind flag and the log text are read from the default SharedPreferences, where
 * a push receiver records them.
 */
public class BaiduPushUtils {

    public static String logStringCache = "";

    /** 推送日志 */
    public static String getLogText(Context context) {
        // This is "" until a receiver has written a log.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
    }

    /** 是否已经绑定推送服务 */
    public static boolean hasBind(Context context) {
        // This is false until a receiver records a bind.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bind_flag", false);
    }

    /**
     * 获取 AndroidManifest 中 application 下的 meta-data 值, or null when it is absent.
     */
    public static String getMetaValue(Context context, String metaKey) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data. getString gives null
            // for a missing key or a value that is not a String.
            if (info.metaData != null) {
                return info.metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package; on failure it is logged and null is
            // returned.
            LogUtils.e("meta-data " + metaKey + " not found");
        }
        return null;
    }

    /** 推送标签列表：the one tag given, here the user id. */
    public static List<String> getTagsList(String tag) {
        // The list is mutable and holds exactly the one tag, null included.
        List<String> tags = new ArrayList<String>();
        tags.add(tag);
        return tags;
    }
}
