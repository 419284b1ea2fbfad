package com.amap.location.signal.impl.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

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

    /**
     * Receives system broadcasts on handler's looper. Only the system sends these, so the
     * receiver is not exported to other apps.
     */
    public static boolean registerReceiver(BroadcastReceiver receiver, IntentFilter filter, Handler handler) {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler);
        }
        return true;
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = ContextHolder.getContext();
        if (context != null) {
            context.unregisterReceiver(receiver);
        }
    }
}
