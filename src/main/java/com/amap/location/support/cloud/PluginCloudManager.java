package com.amap.location.support.cloud;

import android.content.Context;

import com.amap.location.device.ContextHolder;
import com.amap.location.support.log.ALLog;

import org.json.JSONObject;

/**
 * The plugin list of the cloud config. The cloud download keeps each entry
 * ("list_<base>_<version>") as JSON text in the preferences file "amap_location_plugin_cloud"; a
 * key that was never sent, or text that is not a JSON object, gives the caller's default.
 */
public class PluginCloudManager {
    public static final String PREFS_NAME = "amap_location_plugin_cloud";
    private static final PluginCloudManager INSTANCE = new PluginCloudManager();

    public static PluginCloudManager getInstance() {
        return INSTANCE;
    }

    public JSONObject getCloud(String key, JSONObject defaultValue) {
        Context context = ContextHolder.getContext();
        if (context == null || key == null) {
            return defaultValue;
        }
        String text = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
        if (text == null) {
            return defaultValue;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            ALLog.w("PluginCloudManager", "bad entry " + key, e);
            return defaultValue;
        }
    }
}
