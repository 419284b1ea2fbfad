/*
 * Reports the feature as enabled on every call, with no state or condition.
 */
package com.amap.location.device;

public abstract class FeatureSwitch {
    public static boolean isEnabled() {
        return true;
    }
}
