package com.amap.location.signal.impl.manu;

/**
 * Huawei and Honor mark their fixes' source in the "SourceType" extra, which GnssManagerImpl
 * reads per fix; there is nothing to set up beforehand.
 */
public class HuaweiLocator {

    public static boolean isAvailable() {
        return false;
    }

    public static void init() {
    }
}
