package com.amap.location.support.util;

/**
 * Message arguments are ints, so longs travel as a high and a low half.
 */
public class DataTypeUtils {

    public static int[] parseInt(long value) {
        return new int[]{(int) (value >>> 32), (int) value};
    }

    public static long getLong(int high, int low) {
        return ((long) high << 32) | (low & 0xFFFFFFFFL);
    }
}
