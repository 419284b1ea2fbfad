package com.amap.location.support.cloud;

import org.json.JSONObject;

/**
 * Holds the plugin list of the cloud config, one JSON entry per key ("list_<base>_<version>").
 * Keys it doesn't hold give the caller's default.
 */
public class PluginCloudManager {
    private static final PluginCloudManager INSTANCE = new PluginCloudManager();
    private JSONObject cloud = new JSONObject();

    public static PluginCloudManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces what is held with the entries of a newly received config.
     */
    public synchronized void update(JSONObject config) {
        cloud = config == null ? new JSONObject() : config;
    }

    public synchronized JSONObject getCloud(String key, JSONObject defaultValue) {
        JSONObject value = cloud.optJSONObject(key);
        return value == null ? defaultValue : value;
    }
}
