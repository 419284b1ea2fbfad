package com.amap.location.a.g.b;

/**
 * Upload policy from the collector cloud config: the peak-time window and the "drt" duration. An
 * empty window and 0 mean no peak-time rule and the default duration.
 */
public abstract class c {
    public static volatile String peakTime = "";
    public static volatile int duration = 0;

    public static void setPeakTime(String peaktime) {
        peakTime = peaktime == null ? "" : peaktime;
    }

    public static void setDuration(int drt) {
        duration = drt;
    }
}
