package com.amap.location.support.handler;

import android.os.Looper;

/**
 * Platform-neutral handle of a message loop. The library passes it around wherever a caller names
 * the thread its callbacks should run on; only the Android layer looks inside.
 */
public final class AmapLooper {

    private final Looper looper;

    public AmapLooper(Looper looper) {
        this.looper = looper;
    }

    public Looper getLooper() {
        return looper;
    }
}
