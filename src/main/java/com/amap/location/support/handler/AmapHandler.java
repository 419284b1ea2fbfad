package com.amap.location.support.handler;

import android.os.Handler;

/**
 * Posts work to one AmapLooper. Each instance owns its posts, so removeCallbacksAndMessages(null)
 * clears only what this handler queued, never the other components sharing the looper.
 */
public class AmapHandler {

    private final Handler handler;

    public AmapHandler(AmapLooper looper, Handler.Callback callback) {
        this.handler = new Handler(looper.getLooper(), callback);
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    public void removeCallbacksAndMessages(Object token) {
        handler.removeCallbacksAndMessages(token);
    }
}
