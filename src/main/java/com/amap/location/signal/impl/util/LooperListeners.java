package com.amap.location.signal.impl.util;

import android.os.Handler;

import com.amap.location.support.handler.AmapLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The listeners of one platform provider, each with the looper it is served on.
 */
public class LooperListeners<T> {

    private final Map<T, Handler> listeners = new LinkedHashMap<T, Handler>();

    /**
     * Adding a listener again keeps it once, served on the looper named last.
     */
    public synchronized void put(T listener, AmapLooper looper) {
        listeners.put(listener, new Handler(ThreadUtils.orMainLooper(ThreadUtils.getAndroidLooper(looper))));
    }

    public synchronized boolean remove(T listener) {
        return listeners.remove(listener) != null;
    }

    public synchronized boolean isEmpty() {
        return listeners.isEmpty();
    }

    public synchronized List<T> snapshot() {
        return new ArrayList<T>(listeners.keySet());
    }

    /**
     * Runs action for every listener on its own looper; a listener removed meanwhile is skipped.
     */
    public void post(final Consumer<T> action) {
        List<Map.Entry<T, Handler>> entries;
        synchronized (this) {
            entries = new ArrayList<Map.Entry<T, Handler>>(listeners.entrySet());
        }
        for (final Map.Entry<T, Handler> entry : entries) {
            entry.getValue().post(new Runnable() {
                @Override
                public void run() {
                    synchronized (LooperListeners.this) {
                        if (!listeners.containsKey(entry.getKey())) {
                            return;
                        }
                    }
                    action.accept(entry.getKey());
                }
            });
        }
    }
}
