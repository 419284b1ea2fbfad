package com.amap.location.support.gnssblockstate;

/**
 * Whether the current area blocks or disturbs GNSS: 2 means blocked and 3 disturbed, any other
 * value neither. No area recogniser runs in this app, so the state stays 0.
 */
public abstract class GnssBlockState {
    public static int getSubBlockState() {
        return 0;
    }
}
