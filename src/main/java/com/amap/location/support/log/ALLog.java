package com.amap.location.support.log;

import android.util.Log;

/**
 * Logging of the location library. Every line goes to logcat under one tag prefix, so the
 * library's output can be filtered as a whole.
 */
public class ALLog {

    private static final String PREFIX = "AmapLoc.";

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    /**
     * Milestones (start, stop, plug-in loads) that should stand out from the routine info lines.
     */
    public static void s(String tag, String msg) {
        Log.i(PREFIX + tag, "[s] " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        Log.w(PREFIX + tag, t);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(PREFIX + tag, String.valueOf(msg), t);
    }

    public static void e(String tag, Throwable t) {
        Log.e(PREFIX + tag, String.valueOf(t), t);
    }

    /**
     * Exceptions that are expected now and then and only matter when debugging.
     */
    public static void d(Throwable t) {
        Log.d(PREFIX + "debug", String.valueOf(t), t);
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
