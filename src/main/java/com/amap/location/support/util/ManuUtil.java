package com.amap.location.support.util;

import android.os.Build;

/**
 * Phone maker checks for the vendor location quirks. Brand and manufacturer are both read, since
 * sub-brands (Redmi, iQOO) report the parent maker in only one of them.
 */
public class ManuUtil {

    public static boolean isXiamo() {
        return is("xiaomi") || is("redmi");
    }

    public static boolean isVivo() {
        return is("vivo");
    }

    public static boolean isHuawei() {
        return is("huawei");
    }

    public static boolean isHonor() {
        return is("honor");
    }

    private static boolean is(String maker) {
        return maker.equalsIgnoreCase(Build.MANUFACTURER) || maker.equalsIgnoreCase(Build.BRAND);
    }
}
