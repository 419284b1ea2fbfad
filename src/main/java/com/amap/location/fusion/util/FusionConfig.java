package com.amap.location.fusion.util;

import com.amap.location.support.cloud.AmapCloudManager;
import com.amap.location.support.log.ALLog;

import org.json.JSONObject;

/**
 * The fusion settings from the cloud key "fusion_config", a JSON object. Missing or unreadable
 * settings give an empty object, so every reader falls back to its own default.
 */
public abstract class FusionConfig {
    public static JSONObject getConfig() {
        String text = AmapCloudManager.getInstance().getCloud("fusion_config", "");
        if (text != null && text.length() > 0) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                ALLog.w("FusionConfig", "bad fusion_config", e);
            }
        }
        return new JSONObject();
    }
}
