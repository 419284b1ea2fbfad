package com.amap.location.type.gnss;

/**
 * One satellite as the receiver sees it.
 */
public interface Satellite {
    /**
     * Carrier-to-noise density in dB-Hz; 0 or less means not received.
     */
    float getCn0();

    boolean isUsedInFix();

    /**
     * The constellation, as GnssStatus numbers it (5 is BeiDou).
     */
    int getSystemType();
}
