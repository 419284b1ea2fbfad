package com.amap.location.support.dispatch;

import com.amap.location.support.AmapContext;
import com.amap.location.support.handler.AmapHandler;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.log.ALLog;

/**
 * One registered listener and the looper it wants its callbacks on. Messages are handled one at a
 * time on that looper, so the per-listener state of a subclass needs no locking.
 */
public abstract class ListenerWrapper {

    private final Object listener;
    private final AmapHandler handler;
    private volatile boolean cancelled;

    public ListenerWrapper(Object listener, AmapLooper looper) {
        this.listener = listener;
        // A listener naming no looper is served on the work looper.
        this.handler = AmapContext.getHandlerThreadManager().createHandler(looper, null);
    }

    public Object getListener() {
        return listener;
    }

    public abstract void handleMessage(int what, int arg1, int arg2, Object obj);

    final void send(final int what, final int arg1, final int arg2, final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A message already taken off the queue when the listener was removed is dropped.
                if (cancelled) {
                    return;
                }
                try {
                    handleMessage(what, arg1, arg2, obj);
                } catch (Throwable t) {
                    ALLog.w("dispatch", "listener failed", t);
                }
            }
        });
    }

    final void cancel() {
        cancelled = true;
        handler.removeCallbacksAndMessages(null);
    }
}
