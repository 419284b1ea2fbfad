package com.amap.location.a.b;

/**
 * Thresholds of the trace collector, replaced by the collector cloud config: a trace point is kept
 * only after at least a ms and b_3 metres since the last one.
 */
public abstract class c {
    public static long a = 1000;
    public static int b_3 = 5;
}
