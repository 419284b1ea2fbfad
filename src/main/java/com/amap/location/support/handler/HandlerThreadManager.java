package com.amap.location.support.handler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Makes the handlers of the library and owns its one work thread, on which every upstream
 * registration delivers.
 */
public class HandlerThreadManager {

    private volatile AmapLooper workLooper;

    /**
     * A null looper falls back to the work looper, so a caller that names no thread is still
     * served off the main thread.
     */
    public AmapHandler createHandler(AmapLooper looper, Handler.Callback callback) {
        return new AmapHandler(looper != null ? looper : getWorkLooper(), callback);
    }

    public AmapLooper getWorkLooper() {
        if (workLooper == null) {
            synchronized (this) {
                if (workLooper == null) {
                    HandlerThread thread = new HandlerThread("amap_loc_work");
                    thread.start();
                    Looper looper = thread.getLooper();
                    workLooper = new AmapLooper(looper);
                }
            }
        }
        return workLooper;
    }
}
