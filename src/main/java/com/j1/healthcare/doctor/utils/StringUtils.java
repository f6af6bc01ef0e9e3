package com.j1.healthcare.doctor.utils;

public class StringUtils {

    /**
     * null, "" and text made only of whitespace count as blank.
     */
    public static boolean isBlank(String str) {
        // trim removes only characters up to U+0020, so a full-width space is not blank.
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * 手机号码：11位数字，以1开头，第二位为3-9
     */
    public static boolean isPhoneNumber(String str) {
        // The whole string must match: "13812345678" passes, "12812345678" fails on its second
        // digit.
        return str != null && str.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 手机号码中间四位隐藏，例如 13812345678 显示为 138****5678。
     * null or a number shorter than 11 characters is returned unchanged.
     */
    public static String mobileFormat(String mobile) {
        if (mobile == null || mobile.length() < 11) {
            return mobile;
        }
        // Everything from index 7 is kept. A 12-character input keeps its last 5 characters.
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }
}
