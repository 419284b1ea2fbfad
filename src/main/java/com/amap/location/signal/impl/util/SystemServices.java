package com.amap.location.signal.impl.util;

import android.content.Context;
import android.location.LocationManager;

import com.amap.location.device.ContextHolder;

/**
 * System services of the application context. A missing context gives null, which the callers
 * meet inside their own try blocks.
 */
public class SystemServices {

    public static LocationManager getLocationManager() {
        return (LocationManager) get(Context.LOCATION_SERVICE);
    }

    public static Object get(String name) {
        Context context = ContextHolder.getContext();
        return context == null ? null : context.getSystemService(name);
    }
}
