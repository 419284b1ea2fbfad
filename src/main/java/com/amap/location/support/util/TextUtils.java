package com.amap.location.support.util;

import com.amap.location.support.bean.location.AmapLocation;

public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * One-line summary of a fix for the logs: provider, type, latitude, longitude, accuracy, speed
     * and UTC time.
     */
    public static String getLocationLog(AmapLocation location) {
        if (location == null) {
            return "null";
        }
        return location.getProvider() + "," + location.getType() + ","
                + location.getLatitude() + "," + location.getLongitude() + ","
                + location.getAccuracy() + "," + location.getSpeed() + ","
                + location.getLocationUtcTime();
    }
}
