package com.amap.location.signal;

public abstract class SignalTimestamps {
    /**
     * Shared mutable static. It stays 0 until some code stores a scan time.
     */
    public static long lastScanTime = 0L;
}
