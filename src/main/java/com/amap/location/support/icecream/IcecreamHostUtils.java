package com.amap.location.support.icecream;

/**
 * Hands raw signals (1 fix, 8 GNSS measurements, 16 satellites) to loaded plug-ins. No plug-in
 * subscribes to signals in this build, so there is nobody to hand them to.
 */
public class IcecreamHostUtils {

    public static void sendSignal(long type, Object... args) {
    }
}
