package com.amap.location.signal.impl.manu;

/**
 * Setup for makers without their own branch. The stock platform needs none.
 */
public class GenericLocator {

    public static boolean isSupported() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void apply() {
    }
}
