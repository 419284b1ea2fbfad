/*
 * Looks up a plugin entry in cloud config by base name and version and, if its version tag
 * matches, loads the plugin's main class and returns a new instance, or null on any failure.
 */
package com.amap.location.support.icecream;

import com.amap.location.support.cloud.PluginCloudManager;
import com.amap.location.support.log.ALLog;

import org.json.JSONObject;

public class PluginClassLoader {
    public String mBaseName;

    public PluginClassLoader(String baseName) {
        mBaseName = baseName;
    }

    public Object getPluginLoader(String version) {
        try {
            // A missing entry defaults to an empty object whose t reads as empty, so it fails the
            // version test below. Any throwable is logged and yields null.
            JSONObject cloud = PluginCloudManager.getInstance().getCloud("list_" + mBaseName + "_" + version, new JSONObject());
            if (cloud.optString("t", "").equals(version)) {
                return loadPluginLocator(IcecreamInfo.buildIcecream(cloud));
            }
        } catch (Throwable e) {
            ALLog.e("PluginLoader", e);
        }
        return null;
    }

    public final Object loadPluginLocator(IcecreamInfo pluginInfo) {
        try {
            Class<?> pluginClass = IcecreamUtils.loadIceCreamMainClass(pluginInfo);
            if (pluginClass != null) {
                // Needs an accessible no-argument constructor; its exceptions are caught below.
                Object pluginInstance = pluginClass.newInstance();
                if (pluginInstance != null) {
                    ALLog.s("PluginLoader", "loader class " + pluginInstance.getClass().getName());
                    return pluginInstance;
                }
            } else {
                ALLog.s("PluginLoader", "loader class fail:" + pluginInfo.name);
            }
        } catch (Throwable e) {
            ALLog.e("PluginLoader", e);
        }
        return null;
    }
}
