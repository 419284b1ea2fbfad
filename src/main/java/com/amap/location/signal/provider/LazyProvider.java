/*
 * Creates a delegate on first use through createProvider, with double-checked locking on a
 * volatile field so concurrent callers share one instance; null results are not cached.
 */
package com.amap.location.signal.provider;

public abstract class LazyProvider {

    public final Object lock = new Object();

    public volatile Object provider;

    public abstract Object createProvider();

    public Object getProvider() {
        if (provider == null) {
            synchronized (lock) {
                if (provider == null) {
                    provider = createProvider();
                }
            }
        }
        return provider;
    }

}
