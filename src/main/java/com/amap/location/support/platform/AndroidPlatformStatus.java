/*
 * Android clocks for IPlatformStatus: elapsed realtime counts from boot including deep sleep,
 * while the wall clock can be changed by the user.
 */
package com.amap.location.support.platform;

import android.os.SystemClock;

public class AndroidPlatformStatus implements IPlatformStatus {

    @Override
    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override
    public long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
