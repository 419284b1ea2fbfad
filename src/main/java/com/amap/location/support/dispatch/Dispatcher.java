package com.amap.location.support.dispatch;

import com.amap.location.support.handler.AmapLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shares one upstream registration among many listeners. Subclasses start or stop it in
 * onListenChanged, which runs after every add and remove; results go out through callback, which
 * posts them to each listener's looper.
 */
public abstract class Dispatcher {

    /**
     * Whether the subclass's upstream registration is active.
     */
    protected boolean mHasStart;

    private final Map<Object, ListenerWrapper> wrappers = new LinkedHashMap<Object, ListenerWrapper>();

    public abstract ListenerWrapper newListenInstance(Object listener, AmapLooper looper);

    public abstract void onListenChanged();

    /**
     * Adding a listener already present keeps its wrapper, and so its delivery state, but still
     * re-evaluates, so a changed interval or mask takes effect.
     */
    public synchronized boolean addListener(Object listener, AmapLooper looper) {
        if (listener == null) {
            return false;
        }
        if (!wrappers.containsKey(listener)) {
            wrappers.put(listener, newListenInstance(listener, looper));
        }
        onListenChanged();
        return true;
    }

    public synchronized boolean removeListener(Object listener) {
        ListenerWrapper wrapper = wrappers.remove(listener);
        if (wrapper == null) {
            return false;
        }
        // Nothing queued for a removed listener may still reach it.
        wrapper.cancel();
        onListenChanged();
        return true;
    }

    protected synchronized int getSize() {
        return wrappers.size();
    }

    /**
     * A copy of the registered listeners (not their wrappers), safe to walk while others add or
     * remove.
     */
    protected synchronized Set getListeners() {
        return new LinkedHashSet<Object>(wrappers.keySet());
    }

    protected void callback(int what, Object obj) {
        callback(what, 0, 0, obj);
    }

    protected void callback(int what, int arg1) {
        callback(what, arg1, 0, null);
    }

    /**
     * Delivery is asynchronous; all listeners get the same obj.
     */
    protected void callback(int what, int arg1, int arg2, Object obj) {
        List<ListenerWrapper> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<ListenerWrapper>(wrappers.values());
        }
        for (ListenerWrapper wrapper : snapshot) {
            wrapper.send(what, arg1, arg2, obj);
        }
    }
}
