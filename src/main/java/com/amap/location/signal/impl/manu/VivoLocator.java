package com.amap.location.signal.impl.manu;

import android.os.Build;
import android.os.Bundle;

/**
 * Vivo, like Xiaomi, passes fine fixes to apps holding only approximate location; the blurred
 * radius it means is carried in the fix's extras.
 */
public class VivoLocator {

    private static volatile boolean dim;

    public static boolean isAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static void init() {
        dim = XiaomiDimLocator.isDimGranted();
    }

    public static boolean needsAccuracyFix() {
        return dim;
    }

    /**
     * The "accuracy" extra when the fix has one, otherwise the radius of an approximate location.
     */
    public static float accuracyFromExtras(Bundle extras) {
        if (extras != null) {
            float accuracy = extras.getFloat("accuracy", 0f);
            if (accuracy > 0) {
                return accuracy;
            }
        }
        return XiaomiDimLocator.DIM_ACCURACY_METERS;
    }
}
