package com.amap.location.support;

import com.amap.location.signal.SignalManagerImpl;
import com.amap.location.signal.impl.SignalProviderImpl;
import com.amap.location.support.handler.AmapLooper;
import com.amap.location.support.handler.HandlerThreadManager;
import com.amap.location.support.platform.AndroidPlatformStatus;
import com.amap.location.support.platform.IPlatformStatus;
import com.amap.location.support.signal.ISignalManager;
import com.amap.location.support.signal.ISignalProvider;

/**
 * Process-wide registry of the library's services. Each is built on first use; the Android
 * Context they need comes from com.amap.location.device.ContextHolder, which the caller sets
 * before using the library.
 */
public class AmapContext {

    private static volatile HandlerThreadManager handlerThreadManager;
    private static volatile IPlatformStatus platformStatus;
    private static volatile ISignalProvider signalProvider;
    private static volatile ISignalManager signalManager;

    public static HandlerThreadManager getHandlerThreadManager() {
        if (handlerThreadManager == null) {
            synchronized (AmapContext.class) {
                if (handlerThreadManager == null) {
                    handlerThreadManager = new HandlerThreadManager();
                }
            }
        }
        return handlerThreadManager;
    }

    /**
     * The thread every upstream registration delivers on.
     */
    public static AmapLooper getWorkLooper() {
        return getHandlerThreadManager().getWorkLooper();
    }

    public static IPlatformStatus getPlatformStatus() {
        if (platformStatus == null) {
            synchronized (AmapContext.class) {
                if (platformStatus == null) {
                    platformStatus = new AndroidPlatformStatus();
                }
            }
        }
        return platformStatus;
    }

    public static ISignalProvider getSignalProvider() {
        if (signalProvider == null) {
            synchronized (AmapContext.class) {
                if (signalProvider == null) {
                    signalProvider = new SignalProviderImpl();
                }
            }
        }
        return signalProvider;
    }

    public static ISignalManager getSignalManager() {
        if (signalManager == null) {
            synchronized (AmapContext.class) {
                if (signalManager == null) {
                    signalManager = new SignalManagerImpl();
                }
            }
        }
        return signalManager;
    }
}
