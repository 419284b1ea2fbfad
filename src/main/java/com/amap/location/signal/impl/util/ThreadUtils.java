/*
 * Turns the library's looper wrapper into an Android Looper, falling back to the main looper, and
 * hands out one lazily built single-thread executor.
 */
package com.amap.location.signal.impl.util;

import android.os.Looper;

import com.amap.location.support.handler.AmapLooper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {

    private static volatile ExecutorService executor;

    public static Looper getAndroidLooper(AmapLooper looper) {
        return looper == null ? null : looper.getLooper();
    }

    public static Looper orMainLooper(Looper looper) {
        return looper != null ? looper : Looper.getMainLooper();
    }

    /**
     * One shared background thread for platform callbacks that take an Executor instead of a
     * Handler.
     */
    public static Executor getExecutor() {
        // Double-checked creation: the volatile read skips the lock once set, and the second check
        // keeps racing first callers from building two executors.
        if (executor == null) {
            synchronized (ThreadUtils.class) {
                if (executor == null) {
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return executor;
    }
}
