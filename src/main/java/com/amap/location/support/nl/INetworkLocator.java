package com.amap.location.support.nl;

import com.amap.location.support.handler.AmapLooper;

/**
 * Delivers network locations to each registered listener on its looper.
 */
public interface INetworkLocator {
    /**
     * Registering a listener again only moves it to the new looper.
     */
    boolean requestUpdates(NetworkLocationListener listener, AmapLooper looper);

    boolean removeUpdates(NetworkLocationListener listener);
}
