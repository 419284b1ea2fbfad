package com.amap.location.signal.impl.manu;

import android.Manifest;
import android.os.Build;

import com.amap.location.signal.impl.util.PermissionUtils;

/**
 * Xiaomi hands out GPS fixes with their fine accuracy even when the app holds only approximate
 * ("dim") location, so such fixes get the accuracy of an approximate location instead.
 */
public class XiaomiDimLocator {

    /**
     * Radius the platform blurs approximate locations to.
     */
    static final float DIM_ACCURACY_METERS = 2000f;

    private static volatile boolean dim;

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * Reads the grant again, since the user can switch between precise and approximate at any
     * time.
     */
    public static void init() {
        dim = isDimGranted();
    }

    public static boolean needsAccuracyFix() {
        return dim;
    }

    public static float getAccuracy() {
        return DIM_ACCURACY_METERS;
    }

    static boolean isDimGranted() {
        return !PermissionUtils.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
