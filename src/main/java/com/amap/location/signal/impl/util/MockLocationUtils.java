/*
 * Tells whether a location came from a mock provider, using isMock from API 31 and the older flag
 * before; null counts as not mock.
 */
package com.amap.location.signal.impl.util;

import android.location.Location;
import android.os.Build;

public class MockLocationUtils {

    public static boolean isMockLocation(Location location) {
        if (location == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock();
        }
        return location.isFromMockProvider();
    }
}
