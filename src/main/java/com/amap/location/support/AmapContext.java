/*
 * Keeps one lazily created instance of each shared library service in static fields. Each getter
 * is synchronized on the class, so the null check and the construction happen under one lock, and
 * concurrent first callers get the same object; later calls return the stored one. getWorkLooper
 * does not cache a looper but asks the handler-thread manager each time.
 */
package com.amap.location.support;

import com.amap.location.device.KeyValueStorerManagerImpl;
import com.amap.location.device.NetworkLocatorImpl;
import com.amap.location.signal.SignalManagerImpl;
import com.amap.location.signal.impl.SignalProviderImpl;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.handler.HandlerThreadManager;
import com.amap.location.support.nl.INetworkLocator;
import com.amap.location.support.platform.AndroidPlatformStatus;
import com.amap.location.support.platform.IPlatformStatus;
import com.amap.location.support.signal.ISignalManager;
import com.amap.location.support.signal.ISignalProvider;
import com.amap.location.support.storage.KeyValueStorerManager;

/**
 * Process-wide registry of the library's services. Each is built on first use; the Android
 * Context they need comes from com.amap.location.device.ContextHolder, which the caller sets
 * before using the library.
 */
public class AmapContext {

    /**
     * Null until the first getter call; nothing shown resets these fields, so each instance lives
     * as long as the class.
     */
    private static HandlerThreadManager handlerThreadManager;
    private static IPlatformStatus platformStatus;
    private static ISignalProvider signalProvider;
    private static ISignalManager signalManager;
    private static KeyValueStorerManager keyValueStorerManager;
    private static INetworkLocator networkLocator;

    public static synchronized HandlerThreadManager getHandlerThreadManager() {
        if (handlerThreadManager == null) handlerThreadManager = new HandlerThreadManager();
        return handlerThreadManager;
    }

    /**
     * The thread every upstream registration delivers on.
     */
    public static AmapLooper getWorkLooper() {
        // Not synchronized itself; the lock is taken in getHandlerThreadManager, and callers that
        // find no Android looper in the result fall back to the main looper.
        return getHandlerThreadManager().getWorkLooper();
    }

    public static synchronized IPlatformStatus getPlatformStatus() {
        if (platformStatus == null) platformStatus = new AndroidPlatformStatus();
        return platformStatus;
    }

    /**
     * Proxies such as PhoneStatProxy build their providers from the implementation chosen here.
     */
    public static synchronized ISignalProvider getSignalProvider() {
        if (signalProvider == null) signalProvider = new SignalProviderImpl();
        return signalProvider;
    }

    public static synchronized ISignalManager getSignalManager() {
        if (signalManager == null) signalManager = new SignalManagerImpl();
        return signalManager;
    }

    public static synchronized KeyValueStorerManager getKeyValueStorerManager() {
        if (keyValueStorerManager == null) keyValueStorerManager = new KeyValueStorerManagerImpl();
        return keyValueStorerManager;
    }

    public static synchronized INetworkLocator getNetworkLocator() {
        if (networkLocator == null) networkLocator = new NetworkLocatorImpl();
        return networkLocator;
    }
}
