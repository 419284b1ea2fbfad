package com.amap.location.support.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.amap.location.device.ContextHolder;

/**
 * Cloud switches and thresholds of the library. The cloud download keeps the values it received
 * in the preferences file "amap_location_cloud", one entry a key; a key that was never sent, or a
 * value that does not read as the asked type, gives the caller's default.
 */
public class AmapCloudManager {

    public static final String PREFS_NAME = "amap_location_cloud";

    private static final AmapCloudManager instance = new AmapCloudManager();

    public static AmapCloudManager getInstance() {
        return instance;
    }

    public boolean getCloud(String key, boolean def) {
        Object value = read(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                return true;
            }
            if ("false".equalsIgnoreCase(s) || "0".equals(s)) {
                return false;
            }
        }
        return def;
    }

    public int getCloud(String key, int def) {
        return (int) getCloud(key, (long) def);
    }

    public long getCloud(String key, long def) {
        Object value = read(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public String getCloud(String key, String def) {
        Object value = read(key);
        return value == null ? def : String.valueOf(value);
    }

    private Object read(String key) {
        Context context = ContextHolder.getContext();
        if (context == null || key == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getAll().get(key);
    }
}
