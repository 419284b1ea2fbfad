package com.amap.location.support.gnssblockstate;

/**
 * Whether the current area blocks or disturbs GNSS: 2 means blocked and 3 disturbed, any other
 * value neither. The area recogniser sets it.
 */
public abstract class GnssBlockState {
    private static volatile int subBlockState = 0;

    public static int getSubBlockState() {
        return subBlockState;
    }

    public static void setSubBlockState(int state) {
        subBlockState = state;
    }
}
