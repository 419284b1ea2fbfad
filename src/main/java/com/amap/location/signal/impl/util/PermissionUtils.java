/*
 * Checks a runtime permission for this process; with no context set, every permission counts as
 * not granted.
 */
package com.amap.location.signal.impl.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.amap.location.device.ContextHolder;

public class PermissionUtils {

    public static boolean hasPermission(String permission) {
        Context context = ContextHolder.getContext();
        return context != null
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
